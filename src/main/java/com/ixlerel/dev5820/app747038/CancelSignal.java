/*
 * A one-way cancel flag: cancel sets it, isCancelled reads it.
 */
package com.ixlerel.dev5820.app747038;

/**
 * A Cancellable flag: set on one thread (the service's main thread), read on the worker thread.
 */
public class CancelSignal implements Cancellable {

    /**
     * volatile makes the write visible to other threads; nothing clears it again.
     */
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
