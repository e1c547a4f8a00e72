/* Stand-in for the host server's DBUtil: record counts, distinct column values and column values of rows, on the
 * persistence stand-in (H2 over JDBC). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    /**
     * The count a query gives: the value of its count column when it selects one aggregate without grouping,
     * else the number of rows it returns.
     */
    public static int getRecordCount(SelectQuery query) throws DataAccessException {
        List<Column> columns = query.getSelectColumns();
        SelectQuery counting = query;
        if (columns.size() != 1 || columns.get(0).isPlain() || query.getGroupByClause() != null) {
            counting = new SelectQueryImpl(new DerivedTable("RECORDS", query));
            counting.addSelectColumn(new Column(null, "*").count());
        }
        return count(counting);
    }

    /** Number of rows of the table whose column is not null and that match the criteria (all rows if it is null). */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, columnName).count());
        query.setCriteria(criteria);
        return count(query);
    }

    /** The distinct non-null values of a column among the rows matching the criteria, in ascending order. */
    public static List getDistinctColumnValue(String tableName, String columnName, Criteria criteria)
        throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, columnName));
        query.setDistinct(true);
        Criteria notNull = new Criteria(new Column(tableName, columnName), null, QueryConstants.NOT_EQUAL);
        query.setCriteria(criteria == null ? notNull : criteria.and(notNull));
        query.addSortColumn(new SortColumn(tableName, columnName, true));
        List values = new ArrayList();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            try {
                while (ds.next()) {
                    values.add(ds.getValue(1));
                }
            } finally {
                ds.close();
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Cannot read values of " + tableName + "." + columnName, e);
        }
        return values;
    }

    /** The value of the column in each of the rows. */
    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** The number in the first column of the query's first row (0 when there is none). */
    private static int count(SelectQuery query) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            try {
                Object value = ds.next() ? ds.getValue(1) : null;
                return value == null ? 0 : ((Number) value).intValue();
            } finally {
                ds.close();
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Count query failed: " + e.getMessage(), e);
        }
    }
}
