// Stand-in replacement of the support library's android.support.v4.util.CircularArray, written from its callers.
package android.support.v4.util;

import java.util.ArrayDeque;

/**
 * A double-ended queue that grows as needed.
 */
public final class CircularArray<E> {
    private final ArrayDeque<E> _elements = new ArrayDeque<>();

    /**
     * A null element throws NullPointerException here; the support library stores it.
     */
    public void addFirst(E e) {
        _elements.addFirst(e);
    }

    public E getLast() {
        return _elements.getLast();
    }

    public E popLast() {
        return _elements.removeLast();
    }

    public int size() {
        return _elements.size();
    }
}
