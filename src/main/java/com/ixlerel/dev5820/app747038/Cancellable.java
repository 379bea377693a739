/*
 * Contract for a stop request that the running work checks itself.
 */
package com.ixlerel.dev5820.app747038;

/**
 * A piece of work that another thread can ask to stop. The work polls isCancelled and ends early.
 */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
