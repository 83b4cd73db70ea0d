/*
 * Counts up from 1 with an AtomicInteger, so callers on different threads never receive the same
 * code.
 */
package com.mivorio.dev614087.app1001809;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents share one.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A request code not handed out before in this process.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
