/*
 * Turns single file events into deduplicated batches. The returned Consumer only queues each file,
 * so callers may feed it from any thread. A daemon thread takes from that queue, gathers the files
 * into an insertion-ordered set and, once the strategy's quiet period passes with no new file,
 * hands a copy of the set to the consumer.
 */
package com.calvonia.framework.base.file.watch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMonitorListeners {
    private final static Logger log = LoggerFactory.getLogger(FileMonitorListeners.class);

    /**
     * 合并一批事件的文件(每个文件一次), 批次结束时在名为name的线程上交给consumer.
     */
    public static Consumer<File> batchMergedFile(String name, BatchStrategy strategy, Consumer<Collection<File>> consumer) {
        BlockingQueue<File> events = new LinkedBlockingQueue<>();
        Thread thread = new Thread(() -> {
            Set<File> batch = new LinkedHashSet<>();
            while (true) {
                try {
                    // With an empty batch the thread blocks until a first file arrives; after that
                    // each poll waits at most noEventMillis, and null means the quiet period ran
                    // out, e.g. with 300 the batch closes 300 ms after its last file.
                    File file = batch.isEmpty() ? events.take() : events.poll(strategy.getNoEventMillis(), TimeUnit.MILLISECONDS);
                    if (file != null) {
                        batch.add(file);
                        continue;
                    }
                    // Copied before clearing, so the consumer keeps its own list while the set is
                    // reused for the next batch.
                    Collection<File> files = new ArrayList<>(batch);
                    batch.clear();
                    consumer.accept(files);
                } catch (InterruptedException e) {
                    // Interruption is the only way the loop ends.
                    return;
                } catch (RuntimeException e) {
                    // A failing consumer is logged and the loop goes on; that batch is already
                    // cleared and is not retried.
                    log.error("[FileMonitor] {} 处理文件批次失败", name, e);
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return events::add;
    }
}
