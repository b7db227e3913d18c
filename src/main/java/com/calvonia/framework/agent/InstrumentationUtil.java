/*
 * Locates an agent jar and loads it into the running JVM to get an Instrumentation instance. init
 * must run once first: it searches the given lib directory for a file whose name matches the jar
 * pattern. If none is found, it falls back to this class's package location, extracting the jar
 * into libPath/temp when that location is inside a jar, and records the absolute path.
 * getInstrumentation then attaches to the current process and loads that jar as an agent. It reads
 * the Instrumentation the agent class stored in a static field and caches it for later calls.
 */
package com.calvonia.framework.agent;

import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationUtil {
    private final static Logger log = LoggerFactory.getLogger(InstrumentationUtil.class);
    /**
     * The pattern is anchored at both ends, so the whole file name must be the agent jar name with
     * an optional numeric version and an optional -SNAPSHOT suffix.
     */
    private static final Pattern AGENT_JAR_NAME_PATTERN = Pattern.compile("^windforce-agent-[0-9.]*(-SNAPSHOT)?.jar$");

    /**
     * Assigned only at the end of a successful init, so it stays null after a failed search and
     * isInit keeps returning false.
     */
    private static String agentJarPath;
    /**
     * Set by the first successful getInstrumentation and returned unchanged afterwards.
     */
    private static Instrumentation instrumentation;

    public static void init(String libPathName) throws Exception {
        // A second call throws IllegalArgumentException even with the same path, because the path
        // from the first call is never cleared.
        Validate.isTrue(agentJarPath == null, "repeated call InstrumentationUtil#init");

        Path libPath = Paths.get(libPathName);

        Optional<Path> jarPath = getJarPath(libPath);

        if (!jarPath.isPresent()) {
            // The empty resource name gives the URL of this class's package location, which has a
            // jar: scheme when the class is loaded from a packaged jar.
            URL resource = InstrumentationUtil.class.getResource("");
            log.info("[agent] 在libPath[{}]下无法找到[{}]，开始寻找备用路径[{}]", libPath.toAbsolutePath(), AGENT_JAR_NAME_PATTERN, resource);
            assert resource != null;
            if ("jar".equals(resource.toURI().getScheme())) {
                // jar包在jar包里面，所以需要解压后才能获取到agent的jar包
                try (FileSystem jarFileSystem = FileSystems.newFileSystem(resource.toURI(), new HashMap<>())) {
                    // The zip file system must be open for Paths.get on a jar URI to resolve
                    // inside it, and the copy has to finish before the try block closes it.
                    Optional<Path> path = getJarPath(Paths.get(resource.toURI()));

                    if (path.isPresent()) {
                        Path fileInJarPath = path.get();
                        // For example, libPathName "lib" and a matching entry gives the absolute
                        // form of lib/temp/ followed by that entry's file name.
                        Path tempPath = Paths.get(libPathName, "temp", fileInJarPath.getFileName().toString()).toAbsolutePath();
                        log.info("[agent] 备用路径下  agentJar 在Jar包里面, 尝试解压到临时目录 {}", tempPath);
                        Files.deleteIfExists(tempPath);
                        Files.createDirectories(tempPath.getParent());
                        Files.copy(fileInJarPath, tempPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                        Files.write(tempPath, Files.readAllBytes(fileInJarPath));
                        jarPath = Optional.of(tempPath);
                    } else {
                        log.warn("[agent] 备用路径下 [{}] 没有找到agentJar", resource);
                    }
                }
            } else {
                jarPath = getJarPath(Paths.get(resource.toURI()));
            }
        }
        if (!jarPath.isPresent()) {
            // Reached when neither the lib directory nor the fallback location holds a matching
            // file.
            throw new NullPointerException(String.format("[agent] 无法在libPath[%s]下找到[%s]%n", libPath.toAbsolutePath(), AGENT_JAR_NAME_PATTERN));
        }
        agentJarPath = jarPath.get().toAbsolutePath().toString();
    }

    /**
     * A missing directory yields empty rather than an exception; depth 1 checks only direct
     * children, and with several matches findAny may return any of them.
     */
    private static Optional<Path> getJarPath(Path libPath) throws IOException {
        if (!Files.exists(libPath)) {
            return Optional.empty();
        }
        try(Stream<Path> pathStream = Files.find(libPath, 1, (path, basicFileAttributes) -> {
            String fileName = path.getFileName().toString();
            return AGENT_JAR_NAME_PATTERN.matcher(fileName).find();
        })) {
            return pathStream.findAny();
        }
    }

    /**
     * 只会attach一次, 之后返回缓存的instrumentation
     */
    public synchronized static Instrumentation getInstrumentation() throws Exception {
        if (instrumentation == null) {
            VirtualMachine vm = null;
            try {
                // RuntimeMXBean的名称形如 pid@hostname
                String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
                vm = VirtualMachine.attach(pid);
                // agentJarPath comes from init, so init must have succeeded before the first call
                // here.
                vm.loadAgent(agentJarPath, null);
                // Works only if loading the agent stored its Instrumentation in the agent class's
                // static field before this point.
                instrumentation = doGetInstrumentation();
                Validate.notNull(instrumentation, "doGetInstrumentation 未获取到 instrumentation");
            } finally {
                // Detaching in finally releases the attach connection even when loading or the
                // lookup fails; a detach error is only logged, so the original exception or the
                // result still propagates.
                if (vm != null) {
                    try {
                        vm.detach();
                    } catch (IOException e) {
                        log.error("", e);
                    }
                }
            }
        }
        return instrumentation;
    }

    /**
     * 通过反射读取MyAgent中保存的instrumentation
     */
    private static Instrumentation doGetInstrumentation() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Class<?> agentClazz = Class.forName("com.calvonia.framework.agent.MyAgent");
        Field instField = agentClazz.getDeclaredField("inst");
        // The null target reads a static field, and without setAccessible the field must be
        // accessible from this package.
        return (Instrumentation) instField.get(null);
    }

    public static boolean isInit() {
        return agentJarPath != null;
    }
}
