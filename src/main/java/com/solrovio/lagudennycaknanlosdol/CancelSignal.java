/*
 * A cancellation flag for save work; volatile, so a cancel() on one thread is seen by
 * isCancelled() on another.
 */
package com.solrovio.lagudennycaknanlosdol;

public class CancelSignal implements SaveTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
