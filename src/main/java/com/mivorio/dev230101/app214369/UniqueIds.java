package com.mivorio.dev230101.app214369;

import java.util.concurrent.atomic.AtomicInteger;

final class UniqueIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private UniqueIds() {
    }

    /**
     * A number not handed out before in this process, e.g. for PendingIntent request codes.
     */
    static int next() {
        return next.getAndIncrement();
    }
}
