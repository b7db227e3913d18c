/*
 * Drives ScriptHotLoadWatch end to end. The listeners are registered before start, and the watch
 * is started once for the whole class on a temporary script folder. The first test compiles
 * classes into that folder and waits for the reload callbacks. The calls list records every
 * listener call, so its order shows how listeners run for each class.
 */
package com.calvonia.framework;

import com.calvonia.framework.agent.InstrumentationUtil;
import com.calvonia.framework.agent.ScriptHotLoadWatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptHotLoadWatchTest {
    /**
     * Listeners run on the watch's thread while the test thread reads this list.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();
    @TempDir
    static Path temp;
    static Path scripts;

    @BeforeAll
    static void start() throws Exception {
        // The leading number tells which listener ran.
        ScriptHotLoadWatch.listenReloadClass(c -> calls.add("1 " + c.getSimpleName()));
        ScriptHotLoadWatch.listenReloadClass(c -> calls.add("2 " + c.getSimpleName()));
        // libPath holds no agent jar: init falls back to its package folder in target/classes
        // (no test stands in that package, or test-classes would be found first)
        scripts = temp.resolve("scripts");
        ScriptHotLoadWatch.start(temp.resolve("lib").toString(), scripts.toString());
    }

    @Test
    void changedAndNewClassFilesAreLoadedAndListenersToldInOrder() throws Exception {
        // Greeting is loaded and answers v1 before its new class file reaches the script folder.
        assertEquals("v1", Greeting.hello());
        compileIntoScripts("Greeting", "class Greeting { static String hello() { return \"v2\"; } }");
        compileIntoScripts("NewScript", "public class NewScript { public static String run() { return \"new\"; } }");
        // Not a class file, so it must add no call; the expected list holds only four entries.
        Files.write(scripts.resolve("notes.txt"), "not a class".getBytes());

        // Four calls are two listeners times two classes; this waits up to 15 seconds, checking
        // every 100 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (calls.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("v2", Greeting.hello());
        assertEquals("new", Class.forName("com.calvonia.framework.NewScript").getMethod("run").invoke(null));
        // The two classes may arrive in either order, but for each class listener 1 runs before
        // listener 2, with no other call between them.
        assertTrue(calls.equals(Arrays.asList("1 Greeting", "2 Greeting", "1 NewScript", "2 NewScript"))
                || calls.equals(Arrays.asList("1 NewScript", "2 NewScript", "1 Greeting", "2 Greeting")), calls.toString());
    }

    @Test
    void fileAsScriptFolderIsRejected() throws Exception {
        Path file = Files.createFile(temp.resolve("file.txt"));
        // A regular file given as the script folder is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ScriptHotLoadWatch.start(temp.toString(), file.toString()));
    }

    @Test
    void initFellBackToPackageFolderAndRunsOnce() throws Exception {
        Field agentJarPath = InstrumentationUtil.class.getDeclaredField("agentJarPath");
        agentJarPath.setAccessible(true);
        // An empty resource name resolves to InstrumentationUtil's own package folder.
        Path packageFolder = Paths.get(InstrumentationUtil.class.getResource("").toURI());
        assertEquals(packageFolder.resolve("windforce-agent-1.0.0.jar").toString(), agentJarPath.get(null));
        // start already ran init, so a second init throws.
        assertThrows(IllegalArgumentException.class, () -> InstrumentationUtil.init(temp.toString()));
    }

    /** Compiles a class of this package and puts its class file directly in the script folder. */
    private static void compileIntoScripts(String name, String body) throws Exception {
        Path src = Files.createDirectories(temp.resolve("src")).resolve(name + ".java");
        Files.write(src, ("package com.calvonia.framework; " + body).getBytes());
        Path out = temp.resolve("out");
        // A return of 0 means compilation succeeded; the class file lands under its package path
        // in out.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
        // The class file is put flat in the script folder, not under its package path.
        Files.copy(out.resolve("com/calvonia/framework/" + name + ".class"), scripts.resolve(name + ".class"));
    }
}

/**
 * Package-private class that the first test redefines; v1 is the body the reload must replace.
 */
class Greeting {
    static String hello() {
        return "v1";
    }
}
