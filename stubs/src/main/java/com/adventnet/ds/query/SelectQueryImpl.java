/* Stand-in for the host server's SelectQueryImpl: holds the parts of a select query; QueryWriter turns it into SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl extends FilteredQuery implements SelectQuery {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private GroupByClause groupByClause;
    private boolean distinct;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object column : columns) {
            selectColumns.add((Column) column);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object sortColumn : sortColumns) {
            this.sortColumns.add((SortColumn) sortColumn);
        }
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            if (!tables.contains(join.getBaseTable())) {
                tables.add(join.getBaseTable());
            }
            if (!tables.contains(join.getReferencedTable())) {
                tables.add(join.getReferencedTable());
            }
        }
        return tables;
    }

    @Override
    public Object clone() {
        SelectQueryImpl copy = new SelectQueryImpl(baseTable);
        copy.selectColumns.addAll(selectColumns);
        copy.joins.addAll(joins);
        copy.sortColumns.addAll(sortColumns);
        copy.criteria = criteria;
        copy.groupByClause = groupByClause;
        copy.distinct = distinct;
        copy.range = range;
        return copy;
    }

    @Override
    public String toString() {
        try {
            return QueryWriter.select(this).toString();
        } catch (QueryConstructionException e) {
            return "SelectQuery on " + baseTable + ": " + e.getMessage();
        }
    }
}
