/* Stand-in for the host server's catalog model: a user stored procedure. */
package org.galdevo.catalog;

public class Procedure extends CatalogType {
    public Procedure(String name) {
        super(name);
    }
}
