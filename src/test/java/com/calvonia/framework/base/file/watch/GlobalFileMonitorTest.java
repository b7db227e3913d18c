/*
 * Watches a temp folder for creations of files only, makes a subfolder and a file, and expects to
 * hear about the file alone.
 */
package com.calvonia.framework.base.file.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalFileMonitorTest {

    @Test
    void onlyTheWatchedKindsOfFileEventsAreReported(@TempDir Path dir) throws Exception {
        BlockingQueue<File> events = new LinkedBlockingQueue<>();
        GlobalFileMonitor.addWatch(dir.toFile(), builder -> builder.fileOnly(true).watchCreate().onAnyEvent(events::add));
        // Creating a subfolder is dropped by fileOnly.
        Files.createDirectory(dir.resolve("sub"));
        // Writing may also raise a modify event, which this watch ignores.
        Path file = Files.write(dir.resolve("A.class"), new byte[]{1});

        assertEquals(file.toFile(), events.poll(10, TimeUnit.SECONDS));
        // No second event may follow within one second.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
