/*
 * Feeds three events for two files and expects one batch of both, in first-seen order, then one
 * later event as a batch of its own.
 */
package com.calvonia.framework.base.file.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class FileMonitorListenersTest {

    @Test
    void repeatedEventsOfOneFileComeOnceInOneBatch() throws Exception {
        BlockingQueue<Collection<File>> batches = new LinkedBlockingQueue<>();
        // Each finished batch is collected; 300 ms without an event closes a batch.
        Consumer<File> listener = FileMonitorListeners.batchMergedFile("test", BatchStrategy.afterNoEvent(300), batches::add);
        File a = new File("A.class");
        File b = new File("B.class");
        listener.accept(a);
        listener.accept(b);
        // A repeat keeps a single entry and its first position.
        listener.accept(a);

        // Five seconds leaves ample room past the 300 ms quiet period.
        assertEquals(Arrays.asList(a, b), batches.poll(5, TimeUnit.SECONDS));
        // An event after a batch has closed starts a new batch.
        listener.accept(b);
        assertEquals(Arrays.asList(b), batches.poll(5, TimeUnit.SECONDS));
    }
}
