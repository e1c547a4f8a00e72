/* Part of the persistence stand-in: the placeholder a new Row holds for a database-generated key until the row is
 * inserted; then every row of the DataObject that holds this placeholder gets the real key. */
package com.adventnet.persistence;

final class GeneratedKey {

    private final String table;
    private final String column;

    GeneratedKey(String table, String column) {
        this.table = table;
        this.column = column;
    }

    @Override
    public String toString() {
        return "GeneratedKey(" + table + "." + column + "#" + Integer.toHexString(System.identityHashCode(this)) + ")";
    }
}
