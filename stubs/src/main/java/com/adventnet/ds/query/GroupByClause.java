/* Stand-in for the host server's GroupByClause: the columns a query groups by. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {

    private final List<Column> columns = new ArrayList<>();

    public GroupByClause(List columns) {
        for (Object column : columns) {
            this.columns.add((Column) column);
        }
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }
}
