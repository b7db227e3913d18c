/*
 * Checks that InstrumentationUtil.init finds an agent jar carrying some other version in the given
 * folder, records its absolute path, and hands back one Instrumentation that can redefine classes.
 */
package com.calvonia.framework;

import com.calvonia.framework.agent.InstrumentationUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstrumentationUtilTest {

    @Test
    void jarInLibPathIsAttachedOnce(@TempDir Path lib) throws Exception {
        Path built = Paths.get(InstrumentationUtil.class.getResource("windforce-agent-1.0.0.jar").toURI());
        // The copy is renamed to another version, so a lookup by the exact bundled name would
        // fail.
        Path jar = Files.copy(built, lib.resolve("windforce-agent-2.1-SNAPSHOT.jar"));
        InstrumentationUtil.init(lib.toString());

        // agentJarPath is private, so reflection reads it.
        Field agentJarPath = InstrumentationUtil.class.getDeclaredField("agentJarPath");
        agentJarPath.setAccessible(true);
        assertEquals(jar.toAbsolutePath().toString(), agentJarPath.get(null));
        Instrumentation instrumentation = InstrumentationUtil.getInstrumentation();
        assertTrue(instrumentation.isRedefineClassesSupported());
        // Repeated calls must return the same instance.
        assertSame(instrumentation, InstrumentationUtil.getInstrumentation());
    }
}
