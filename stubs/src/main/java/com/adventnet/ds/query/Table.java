/* Stand-in for the host server's query Table: a table name and the alias it has in a query. */
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Table
            && tableAlias.equalsIgnoreCase(((Table) other).tableAlias)
            && String.valueOf(tableName).equalsIgnoreCase(String.valueOf(((Table) other).tableName));
    }

    @Override
    public int hashCode() {
        return tableAlias.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
