package com.calvonia.framework.base.file.watch;

/**
 * When a batch of file events ends.
 */
public class BatchStrategy {
    private final long noEventMillis;

    private BatchStrategy(long noEventMillis) {
        this.noEventMillis = noEventMillis;
    }

    /**
     * The batch ends when millis pass with no new event.
     */
    public static BatchStrategy afterNoEvent(long millis) {
        return new BatchStrategy(millis);
    }

    public long getNoEventMillis() {
        return noEventMillis;
    }
}
