/*
 * Hot-reloads classes from a watched directory. start initialises the agent locator if needed,
 * takes the cached Instrumentation and registers a watch on the script directory. The watch
 * collects created or modified files and hands them over in merged batches after a quiet period of
 * 3000. Each batch is parsed with ASM to learn class names. Classes not yet loaded are first
 * defined in the context class loader. All classes are then redefined in one call, and the
 * registered reload listeners receive each redefined class.
 */
package com.calvonia.framework.agent;

import com.calvonia.framework.base.file.watch.BatchStrategy;
import com.calvonia.framework.base.file.watch.FileMonitorListeners;
import com.calvonia.framework.base.file.watch.GlobalFileMonitor;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class redefine: watches a script directory and hot-swaps the bytecode of .class files that are
 * created or modified there.
 */
public class ScriptHotLoadWatch {
    private final static Logger log = LoggerFactory.getLogger(ScriptHotLoadWatch.class);
    private final Instrumentation instrumentation;
    /**
     * Shared by all instances and extended by andThen, so listeners run in registration order; a
     * listener registered twice runs twice per class.
     */
    private static Consumer<Class<?>> reloadClassListener;

    private ScriptHotLoadWatch(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public static void listenReloadClass(Consumer<Class<?>> listener) {
        if (reloadClassListener == null) {
            reloadClassListener = listener;
        } else {
            reloadClassListener = reloadClassListener.andThen(listener);
        }
    }

    /**
     * 监控指定目录, 目录下的class文件新增或修改时热更新对应的类.
     */
    public static void start(String libPathName, String scriptPath) throws Exception {
        if (!InstrumentationUtil.isInit()) {
            InstrumentationUtil.init(libPathName);
        }
        // The first call performs the attach; later calls return the cached instance.
        Instrumentation instrumentation = InstrumentationUtil.getInstrumentation();
        ScriptHotLoadWatch watch = new ScriptHotLoadWatch(instrumentation);
        watch.startWatch(scriptPath);
    }

    private void startWatch(String scriptPath) throws IllegalArgumentException {
        File dir = new File(scriptPath);
        // A missing directory is created, so this fails only when mkdirs cannot create it.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalArgumentException("[HotLoad] 热更新没有找到文件夹！" + dir.getAbsolutePath());
        }
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("[HotLoad] 传入的热更新目录不是一个文件夹！" + dir.getAbsolutePath());
        }
        GlobalFileMonitor.addWatch(dir, dirBuilder -> {
            // Only file create and modify events are watched, so deleting a class file triggers
            // nothing.
            dirBuilder.fileOnly(true)
                    .watchCreate()
                    .watchModify()
                    .onAnyEvent(FileMonitorListeners.batchMergedFile("HotSwapFileListener", BatchStrategy.afterNoEvent(3000), this::redefineClasses))
            ;
        });
        log.info("开始监听热加载目录：{}", dir.getAbsolutePath());
    }

    private void redefineClasses(Collection<File> files) {
        try {
            Map<String, byte[]> classContentMap = new HashMap<>();
            for (File file : files) {
                if (!file.getName().endsWith(".class")) {
                    continue;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                ClassReader classReader = new ClassReader(bytes);
                // The name comes from the bytecode rather than the file name, converting the
                // internal form, for example a/b/C to a.b.C.
                String className = classReader.getClassName().replace('/', '.');
                // Keyed by class name, so if two files in one batch hold the same class, the one
                // read last wins.
                classContentMap.put(className, bytes);
            }
            ClassDefinition[] classDefinitions = new ClassDefinition[classContentMap.size()];

            int i = 0;
            for (Map.Entry<String, byte[]> entry : classContentMap.entrySet()) {
                classDefinitions[i++] = newClassDefinition(entry.getKey(), entry.getValue());
            }
            // All definitions go in one call, so a failure in any of them skips the success logs
            // and listeners for the whole batch; a batch without class files passes an empty
            // array.
            instrumentation.redefineClasses(classDefinitions);
            for (ClassDefinition classDefinition : classDefinitions) {
                log.info("热更成功: {}.class", classDefinition.getDefinitionClass().getName());
            }
            log.info("热更class完成!");
            if (reloadClassListener != null) {
                for (ClassDefinition classDefinition : classDefinitions) {
                    reloadClassListener.accept(classDefinition.getDefinitionClass());
                }
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps a bad file from propagating out of the watcher callback;
            // the error is only logged.
            log.error("热更class失败!", throwable);
        }
    }

    private ClassDefinition newClassDefinition(String className, byte[] bytes) throws Exception {
        Class<?> clazz;
        try {
            // Lookup uses this class's loader, while new classes are defined in the thread's
            // context loader.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            clazz = defineNewClass(className, bytes);
        }
        // For a class just defined from these bytes, the redefinition supplies the same bytes
        // again.
        return new ClassDefinition(clazz, bytes);
    }

    /**
     * 确保该类没有加载过
     */
    private Class<?> defineNewClass(String name, byte[] bytes) throws Exception {
        final ClassLoader appClassLoader = Thread.currentThread().getContextClassLoader(); // 获取应用类加载器
        log.info("开始新增类: {}", name);
        log.info("使用类加载器: {}", appClassLoader);
        try {
            // defineClass is protected on ClassLoader, so it is reached reflectively and made
            // accessible before being invoked on the context loader.
            Method defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            defineClassMethod.setAccessible(true);
            defineClassMethod.invoke(appClassLoader, name, bytes, 0, bytes.length);

            Class<?> clazz = Class.forName(name);
            log.info("完成新增类: {}", name);
            return clazz;
        } catch (Exception e) {
            log.error("新增类失败: {}", name);
            // Rethrown after logging the name, so redefineClasses' catch records the cause and
            // abandons the batch.
            throw e;
        }
    }

}
