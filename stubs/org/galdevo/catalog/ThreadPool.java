/* Stand-in for the host server's catalog model: a named export thread pool and its size. */
package org.galdevo.catalog;

public class ThreadPool extends CatalogType {
    private final int m_size;

    public ThreadPool(String name, int size) {
        super(name);
        m_size = size;
    }

    public int getSize() {
        return m_size;
    }
}
