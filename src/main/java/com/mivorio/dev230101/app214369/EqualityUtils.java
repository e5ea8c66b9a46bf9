package com.mivorio.dev230101.app214369;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
