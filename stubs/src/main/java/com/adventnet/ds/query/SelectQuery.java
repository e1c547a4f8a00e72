/* Stand-in for the host server's SelectQuery: a base table, select columns, joins, criteria, sort columns, group-by,
 * distinct and range. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setRange(Range range);

    Range getRange();

    /** The base table followed by the joined tables. */
    List<Table> getTableList();

    Object clone();
}
