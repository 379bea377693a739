/*
 * Gives out increasing int codes from one counter shared by the whole process.
 */
package com.ixlerel.dev5820.app747038;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, for PendingIntents that must not replace
 * one another.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        // The increment is atomic, so two threads never get the same value; the first call returns
        // 1001 and the next 1002.
        return lastCode.incrementAndGet();
    }
}
