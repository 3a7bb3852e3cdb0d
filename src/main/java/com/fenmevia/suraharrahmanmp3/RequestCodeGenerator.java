/*
 * Static-only source of request codes shared by all callers in the process.
 */
package com.fenmevia.suraharrahmanmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Every call gives a different value; the count starts
 * from the clock, so codes from an earlier run of the process are not handed out again at once.
 */
public final class RequestCodeGenerator {

    /**
     * Seconds rather than milliseconds, so the value fits in an int. The AtomicInteger keeps
     * values distinct across threads, and past the int maximum it wraps to negative values.
     */
    private static final AtomicInteger nextCode =
            new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
