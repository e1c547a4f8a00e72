/* Stand-in for the host server's query Column: a table column ("T","*" = all of T), optionally wrapped in DISTINCT or an
 * aggregate function (count/maximum/minimum/summation/average), with an alias. Rendered to SQL by QueryWriter. */
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    /** COUNT, MAX, MIN, SUM, AVG or DISTINCT; null for a plain column. */
    final String function;
    /** The column (or case expression) the function applies to. */
    final Column inner;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null, null, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName, columnAlias, null, null);
    }

    Column(String tableAlias, String columnName, String columnAlias, String function, Column inner) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.function = function;
        this.inner = inner;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private Column wrap(String name) {
        return new Column(tableAlias, columnName, null, name, this);
    }

    public Column count() {
        return wrap("COUNT");
    }

    public Column distinct() {
        return wrap("DISTINCT");
    }

    public Column maximum() {
        return wrap("MAX");
    }

    public Column minimum() {
        return wrap("MIN");
    }

    public Column summation() {
        return wrap("SUM");
    }

    public Column average() {
        return wrap("AVG");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The alias given, else the column name for a plain column (null for a function without alias). */
    public String getColumnAlias() {
        if (columnAlias != null) {
            return columnAlias;
        }
        return function == null ? columnName : null;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** True for a plain table column (no function, no expression). */
    public boolean isPlain() {
        return function == null && !(this instanceof CaseExpression);
    }

    String givenAlias() {
        return columnAlias;
    }

    @Override
    public String toString() {
        return (function == null ? "" : function + ":") + tableAlias + "." + columnName
            + (columnAlias == null ? "" : " AS " + columnAlias);
    }
}
