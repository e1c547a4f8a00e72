/* Stand-in for the host server's DataSet: a cursor over the result of a select query, values read by position (from 1)
 * or by column alias, converted to the Java types the callers cast to (counts as Integer, BIGINT as Long, ...). */
package com.adventnet.ds.query;

import com.adventnet.db.api.TableInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;
    private final Integer[] types;
    private final String[] labels;

    DataSet(Statement statement, ResultSet resultSet, List<Integer> resultTypes) throws SQLException {
        this.statement = statement;
        this.resultSet = resultSet;
        ResultSetMetaData meta = resultSet.getMetaData();
        int count = meta.getColumnCount();
        types = new Integer[count];
        labels = new String[count];
        boolean useGiven = resultTypes != null && resultTypes.size() == count;
        for (int i = 0; i < count; i++) {
            labels[i] = meta.getColumnLabel(i + 1);
            Integer given = useGiven ? resultTypes.get(i) : null;
            types[i] = given != null ? given : meta.getColumnType(i + 1);
        }
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() {
        return labels.length;
    }

    /** Label (alias or column name) of a result column, from 1. */
    public String getColumnName(int index) {
        return labels[index - 1];
    }

    public Object getValue(int index) throws SQLException {
        return TableInfo.convert(resultSet.getObject(index), types[index - 1]);
    }

    public Object getValue(String alias) throws SQLException {
        return getValue(indexOf(alias));
    }

    /** Position (from 1) of the result column with this alias; a "TABLE.COLUMN" name also matches its column. */
    public int indexOf(String alias) throws SQLException {
        int position = position(Arrays.asList(labels), alias);
        if (position < 0) {
            throw new SQLException("No column " + alias + " in the result");
        }
        return position + 1;
    }

    /** Position (from 0) of the label matching the alias, or of its column part after a dot; -1 when none matches. */
    static int position(List<String> labels, String alias) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(alias)) {
                return i;
            }
        }
        int dot = alias.lastIndexOf('.');
        return dot > 0 ? position(labels, alias.substring(dot + 1)) : -1;
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
