package com.mivorio.dev842139.app994893;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other pending intent of the app uses. */
public class NotificationIds {
    /**
     * Atomic, so concurrent callers never get the same code. The count starts again from 1000 in
     * each process.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
