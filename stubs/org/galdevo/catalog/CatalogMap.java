/* Stand-in for the host server's catalog model: named items in insertion order; names match
 * case-insensitively. */
package org.galdevo.catalog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CatalogMap<T extends CatalogType> implements Iterable<T> {
    private final Map<String, T> m_items = new LinkedHashMap<>();

    public T add(T item) {
        m_items.put(item.getTypeName().toUpperCase(Locale.ROOT), item);
        return item;
    }

    public T get(String name) {
        return m_items.get(name.toUpperCase(Locale.ROOT));
    }

    public T delete(String name) {
        return m_items.remove(name.toUpperCase(Locale.ROOT));
    }

    public int size() {
        return m_items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }
}
