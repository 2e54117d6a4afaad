package org.galdevo.export;

/**
 * An export generation of the older export modes; the ADVANCED mode has none.
 */
public interface Generation {
}
