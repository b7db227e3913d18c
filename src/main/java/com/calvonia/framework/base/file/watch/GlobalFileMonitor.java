/*
 * addWatch runs the caller's config on a new Builder, creates the WatchService and its thread on
 * first use, registers the folder for create and modify events and files the builder under the
 * returned key. run takes each signalled key, resolves every event's name against the key's folder
 * and offers the file to each builder stored under that key. Each builder then applies its own
 * kind and directory filter before calling its listener.
 */
package com.calvonia.framework.base.file.watch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One WatchService on one daemon thread, shared by every watch; reports the events of a folder's
 * direct children.
 */
public class GlobalFileMonitor {
    private final static Logger log = LoggerFactory.getLogger(GlobalFileMonitor.class);
    /**
     * CopyOnWriteArrayList lets run iterate a list while addWatch appends to it.
     */
    private static final Map<WatchKey, List<Builder>> watches = new ConcurrentHashMap<>();
    /**
     * Assigned before the thread starts, so the thread sees the service; later writes happen only
     * under the class lock.
     */
    private static WatchService watchService;

    /**
     * Synchronized so concurrent first calls create only one service and one thread.
     */
    public static synchronized void addWatch(File dir, Consumer<Builder> config) {
        Builder builder = new Builder();
        // Config runs before registration; if it throws, nothing is registered.
        config.accept(builder);
        try {
            if (watchService == null) {
                watchService = FileSystems.getDefault().newWatchService();
                Thread thread = new Thread(GlobalFileMonitor::run, "GlobalFileMonitor");
                thread.setDaemon(true);
                thread.start();
            }
            // 总是注册新增和修改, 各个watch再按自己的种类过滤
            WatchKey key = dir.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            // Registering a folder that is already registered returns its existing key, so a
            // second watch of that folder joins the same list.
            watches.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(builder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void run() {
        while (true) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException e) {
                return;
            }
            Path dir = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                // Overflow events carry no file name, so there is nothing to deliver.
                if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    log.warn("[FileMonitor] 目录[{}]事件溢出, 部分事件丢失", dir);
                    continue;
                }
                // The event context is a name relative to the watched folder.
                File file = dir.resolve((Path) event.context()).toFile();
                // An event can be signalled between register and the put in addWatch; getOrDefault
                // then delivers it to nobody.
                for (Builder builder : watches.getOrDefault(key, Collections.emptyList())) {
                    builder.fire(event.kind(), file);
                }
            }
            // Without reset the key is never signalled again and the folder goes silent.
            key.reset();
        }
    }

    public static class Builder {
        private final Set<WatchEvent.Kind<?>> kinds = new HashSet<>();
        private boolean fileOnly;
        private Consumer<File> listener;

        public Builder fileOnly(boolean fileOnly) {
            this.fileOnly = fileOnly;
            return this;
        }

        public Builder watchCreate() {
            kinds.add(StandardWatchEventKinds.ENTRY_CREATE);
            return this;
        }

        public Builder watchModify() {
            kinds.add(StandardWatchEventKinds.ENTRY_MODIFY);
            return this;
        }

        public Builder onAnyEvent(Consumer<File> listener) {
            this.listener = listener;
            return this;
        }

        private void fire(WatchEvent.Kind<?> kind, File file) {
            // With no kind chosen nothing passes; the directory check looks at the path when the
            // event is delivered, not when it happened.
            if (listener == null || !kinds.contains(kind) || (fileOnly && file.isDirectory())) {
                return;
            }
            listener.accept(file);
        }
    }
}
