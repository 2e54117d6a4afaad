/* Stand-in for the host server's core library: an immutable pair of values. */
package org.voltcore.utils;

import java.util.Objects;

public class Pair<T, U> {
    private final T m_first;
    private final U m_second;

    public Pair(T first, U second) {
        m_first = first;
        m_second = second;
    }

    public T getFirst() {
        return m_first;
    }

    public U getSecond() {
        return m_second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(m_first, ((Pair<?, ?>) o).m_first)
                && Objects.equals(m_second, ((Pair<?, ?>) o).m_second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_first, m_second);
    }

    @Override
    public String toString() {
        return "(" + m_first + ", " + m_second + ")";
    }
}
