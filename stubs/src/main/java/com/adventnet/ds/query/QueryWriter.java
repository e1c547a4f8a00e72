/* Part of the stand-in for the host server's query layer: writes SelectQuery, DeleteQuery, UpdateQuery and Criteria
 * as H2 SQL with parameters. Identifiers are written double-quoted and upper-cased ("RESOURCE"."NAME"). */
package com.adventnet.ds.query;

import com.adventnet.db.api.TableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class QueryWriter {

    /** SQL operator of each ordering comparator. */
    private static final Map<Integer, String> ORDER_OPERATORS = Map.of(QueryConstants.GREATER_THAN, " > ", QueryConstants.LESS_THAN, " < ");

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parameters = new ArrayList<>();
    /** Upper-case alias -> table, for the tables of the query being written. */
    private final Map<String, Table> tables = new HashMap<>();

    private QueryWriter() {
    }

    public static String name(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    @Override
    public String toString() {
        return sql + " " + parameters;
    }

    public PreparedStatement prepare(Connection conn) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql.toString());
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }
        return statement;
    }

    /** Runs a select query; the returned DataSet owns the statement, the caller closes it. */
    public static DataSet execute(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
        QueryWriter writer = select(query);
        PreparedStatement statement = writer.prepare(conn);
        try {
            ResultSet rs = statement.executeQuery();
            return new DataSet(statement, rs, writer.resultTypes(query));
        } catch (SQLException e) {
            statement.close();
            throw new SQLException(e.getMessage() + " in: " + writer, e.getSQLState(), e);
        }
    }

    public static QueryWriter select(SelectQuery query) throws QueryConstructionException {
        QueryWriter writer = new QueryWriter();
        writer.writeSelect(query);
        return writer;
    }

    public static QueryWriter delete(DeleteQuery query) throws QueryConstructionException {
        QueryWriter writer = new QueryWriter();
        Table table = new Table(query.getTableName());
        writer.sql.append("DELETE FROM ");
        writer.writeTable(table);
        writer.writeRowFilter(table, query.getJoins(), query.getCriteria());
        return writer;
    }

    public static QueryWriter update(UpdateQuery query) throws QueryConstructionException {
        QueryWriter writer = new QueryWriter();
        Table table = new Table(query.getTableName());
        TableInfo info = TableInfo.get(table.getTableName());
        writer.sql.append("UPDATE ");
        writer.writeTable(table);
        writer.sql.append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            writer.sql.append(separator).append(name(entry.getKey())).append(" = ?");
            writer.parameters.add(info == null ? entry.getValue() : TableInfo.convert(entry.getValue(), info.typeOf(entry.getKey())));
            separator = ", ";
        }
        writer.writeRowFilter(table, query.getJoins(), query.getCriteria());
        return writer;
    }

    /** WHERE clause of a delete/update; with joins, the rows are picked by a sub-select on _ROWID_. */
    private void writeRowFilter(Table table, List<Join> joins, Criteria criteria) throws QueryConstructionException {
        if (joins.isEmpty()) {
            writeWhere(criteria);
            return;
        }
        String self = name(table.getTableName());
        sql.append(" WHERE ").append(self).append("._ROWID_ IN (SELECT ").append(self).append("._ROWID_ FROM ").append(self);
        writeJoins(joins);
        writeWhere(criteria);
        sql.append(')');
    }

    private void writeWhere(Criteria criteria) throws QueryConstructionException {
        if (criteria != null) {
            sql.append(" WHERE ");
            writeCriteria(criteria);
        }
    }

    private void writeSelect(SelectQuery query) throws QueryConstructionException {
        List<Table> tableList = query.getTableList();
        Table base = tableList.get(0);
        sql.append("SELECT ");
        List<Column> columns = query.getSelectColumns();
        boolean distinct = query.isDistinct();
        for (Column column : columns) {
            distinct |= "DISTINCT".equals(column.function);
        }
        if (distinct) {
            sql.append("DISTINCT ");
        }
        if (columns.isEmpty()) {
            sql.append(name(base.getTableAlias())).append(".*");
        }
        String separator = "";
        for (Column column : columns) {
            sql.append(separator);
            writeExpression("DISTINCT".equals(column.function) ? column.inner : column);
            String alias = column.givenAlias();
            if (alias != null && (!column.isPlain() || !alias.equalsIgnoreCase(column.getColumnName()))) {
                sql.append(" AS ").append(name(alias));
            }
            separator = ", ";
        }
        sql.append(" FROM ");
        writeTable(base);
        writeJoins(query.getJoins());
        writeWhere(query.getCriteria());
        GroupByClause groupBy = query.getGroupByClause();
        if (groupBy != null && !groupBy.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            separator = "";
            for (Column column : groupBy.getGroupByColumns()) {
                sql.append(separator);
                writeExpression(column);
                separator = ", ";
            }
        }
        if (!query.getSortColumns().isEmpty()) {
            sql.append(" ORDER BY ");
            separator = "";
            for (SortColumn sort : query.getSortColumns()) {
                sql.append(separator);
                Column column = sort.getColumn();
                if (!column.isPlain() && column.givenAlias() != null) {
                    sql.append(name(column.givenAlias()));
                } else {
                    writeExpression(column);
                }
                sql.append(sort.isAscending() ? " ASC" : " DESC");
                separator = ", ";
            }
        }
        Range range = query.getRange();
        if (range != null) {
            sql.append(" OFFSET ").append(Math.max(range.getStartIndex() - 1, 0)).append(" ROWS");
            if (range.getNumberOfObjects() > 0) {
                sql.append(" FETCH NEXT ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
            }
        }
    }

    private void writeTable(Table table) throws QueryConstructionException {
        tables.put(table.getTableAlias().toUpperCase(Locale.ROOT), table);
        if (table instanceof DerivedTable) {
            QueryWriter inner = select(((DerivedTable) table).getSubQuery());
            sql.append('(').append(inner.sql).append(") ").append(name(table.getTableAlias()));
            parameters.addAll(inner.parameters);
            return;
        }
        sql.append(name(table.getTableName()));
        if (!table.getTableName().equalsIgnoreCase(table.getTableAlias())) {
            sql.append(' ').append(name(table.getTableAlias()));
        }
    }

    private void writeJoins(List<Join> joins) throws QueryConstructionException {
        for (Join join : joins) {
            Table first = join.getBaseTable();
            Table second = join.getReferencedTable();
            boolean secondPresent = tables.containsKey(second.getTableAlias().toUpperCase(Locale.ROOT));
            boolean firstPresent = tables.containsKey(first.getTableAlias().toUpperCase(Locale.ROOT));
            Table added = secondPresent && !firstPresent ? first : second;
            sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
            writeTable(added);
            sql.append(" ON ");
            String[] firstColumns = join.getBaseColumns();
            String[] secondColumns = join.getReferencedColumns();
            for (int i = 0; i < firstColumns.length; i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                sql.append(name(first.getTableAlias())).append('.').append(name(firstColumns[i])).append(" = ")
                    .append(name(second.getTableAlias())).append('.').append(name(secondColumns[i]));
            }
        }
    }

    private void writeExpression(Column column) throws QueryConstructionException {
        if (column instanceof CaseExpression) {
            CaseExpression expression = (CaseExpression) column;
            sql.append("CASE");
            for (int i = 0; i < expression.conditions.size(); i++) {
                sql.append(" WHEN ");
                writeCriteria(expression.conditions.get(i));
                sql.append(" THEN ");
                writeLiteral(expression.results.get(i));
            }
            if (expression.elseValue != null) {
                sql.append(" ELSE ");
                writeLiteral(expression.elseValue);
            }
            sql.append(" END");
            return;
        }
        if (column.function != null) {
            if ("DISTINCT".equals(column.function)) {
                sql.append("DISTINCT ");
                writeExpression(column.inner);
                return;
            }
            sql.append(column.function).append('(');
            writeExpression(column.inner);
            sql.append(')');
            return;
        }
        if (column.getTableAlias() != null) {
            sql.append(name(column.getTableAlias())).append('.');
        }
        sql.append("*".equals(column.getColumnName()) ? "*" : name(column.getColumnName()));
    }

    /** Constants of a case expression are written inline, so that H2 knows their type. */
    private void writeLiteral(Object value) throws QueryConstructionException {
        if (value instanceof Column) {
            writeExpression((Column) value);
        } else if (value == null) {
            sql.append("NULL");
        } else if (value instanceof Number || value instanceof Boolean) {
            sql.append(value);
        } else {
            sql.append('\'').append(value.toString().replace("'", "''")).append('\'');
        }
    }

    /** SQL type of a plain column of a real table, or null. */
    private Integer typeOf(Column column) {
        if (column == null || !column.isPlain() || column.getTableAlias() == null) {
            return null;
        }
        Table table = tables.get(column.getTableAlias().toUpperCase(Locale.ROOT));
        String tableName = table == null ? column.getTableAlias() : table.getTableName();
        if (table instanceof DerivedTable) {
            return null;
        }
        TableInfo info = TableInfo.get(tableName);
        return info == null ? null : info.typeOf(column.getColumnName());
    }

    private void writeCriteria(Criteria criteria) throws QueryConstructionException {
        if (criteria.getOperator() != null) {
            sql.append('(');
            writeCriteria(criteria.getLeftCriteria());
            sql.append(' ').append(criteria.getOperator()).append(' ');
            writeCriteria(criteria.getRightCriteria());
            sql.append(')');
            return;
        }
        Column column = criteria.getColumn();
        Object value = criteria.getValue();
        int comparator = criteria.getComparator();
        Integer type = typeOf(column);
        boolean text = type == null || type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB
            || type == Types.LONGVARCHAR || type == Types.NVARCHAR;
        boolean ignoreCase = !criteria.isCaseSensitive() && text;
        List<Object> values = Criteria.asList(value);
        if (values == null && (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN)) {
            values = Collections.singletonList(value);
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                boolean negated = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
                if (values != null) {
                    writeIn(column, values, type, ignoreCase, negated);
                } else if (value == null) {
                    writeExpression(column);
                    sql.append(negated ? " IS NOT NULL" : " IS NULL");
                } else {
                    writeComparison(column, negated ? " <> " : " = ", value, type, ignoreCase);
                }
                return;
            case QueryConstants.LIKE:
                writeLike(column, escapeLike(String.valueOf(value)).replace("*", "%"), !criteria.isCaseSensitive());
                return;
            case QueryConstants.CONTAINS:
                writeLike(column, "%" + escapeLike(String.valueOf(value)) + "%", !criteria.isCaseSensitive());
                return;
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_THAN:
                writeComparison(column, ORDER_OPERATORS.get(comparator), value, type, ignoreCase);
                return;
            default:
                throw new QueryConstructionException("Unsupported comparator " + comparator + " in " + criteria);
        }
    }

    private void writeSide(Column column, boolean ignoreCase) throws QueryConstructionException {
        if (ignoreCase) {
            sql.append("UPPER(");
            writeExpression(column);
            sql.append(')');
        } else {
            writeExpression(column);
        }
    }

    private void writeValue(Object value, Integer type, boolean ignoreCase) throws QueryConstructionException {
        if (value instanceof Column) {
            writeSide((Column) value, ignoreCase);
            return;
        }
        sql.append(ignoreCase ? "UPPER(?)" : "?");
        parameters.add(TableInfo.convert(value, type));
    }

    private void writeComparison(Column column, String operator, Object value, Integer type, boolean ignoreCase)
        throws QueryConstructionException {
        writeSide(column, ignoreCase);
        sql.append(operator);
        writeValue(value, type, ignoreCase);
    }

    private void writeIn(Column column, List<Object> values, Integer type, boolean ignoreCase, boolean negated)
        throws QueryConstructionException {
        if (values.isEmpty()) {
            sql.append(negated ? "1=1" : "1=0");
            return;
        }
        writeSide(column, ignoreCase);
        sql.append(negated ? " NOT IN (" : " IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            writeValue(values.get(i), type, ignoreCase);
        }
        sql.append(')');
    }

    private void writeLike(Column column, String pattern, boolean ignoreCase) throws QueryConstructionException {
        if (ignoreCase) {
            sql.append("UPPER(CAST(");
            writeExpression(column);
            sql.append(" AS VARCHAR)) LIKE UPPER(?) ESCAPE '\\'");
        } else {
            sql.append("CAST(");
            writeExpression(column);
            sql.append(" AS VARCHAR) LIKE ? ESCAPE '\\'");
        }
        parameters.add(pattern);
    }

    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** For each result column of the query, the SQL type its values are converted to (null = as JDBC reads it). */
    List<Integer> resultTypes(SelectQuery query) {
        List<Integer> types = new ArrayList<>();
        if (query.getSelectColumns().isEmpty()) {
            addTableTypes(query.getTableList().get(0), types);
        }
        for (Column column : query.getSelectColumns()) {
            if (column.isPlain() && "*".equals(column.getColumnName())) {
                Table table = tables.get(String.valueOf(column.getTableAlias()).toUpperCase(Locale.ROOT));
                if (table == null) {
                    return null;
                }
                addTableTypes(table, types);
            } else {
                types.add(resultType(column));
            }
        }
        return types;
    }

    private void addTableTypes(Table table, List<Integer> types) {
        if (table instanceof DerivedTable) {
            SelectQuery sub = ((DerivedTable) table).getSubQuery();
            List<Integer> subTypes = resultTypes(sub);
            if (subTypes != null) {
                types.addAll(subTypes);
            }
            return;
        }
        TableInfo info = TableInfo.get(table.getTableName());
        if (info != null) {
            types.addAll(info.columns.values());
        }
    }

    private Integer resultType(Column column) {
        if (column instanceof CaseExpression) {
            return null;
        }
        if (column.function == null) {
            Table table = column.getTableAlias() == null ? null
                : tables.get(column.getTableAlias().toUpperCase(Locale.ROOT));
            if (table instanceof DerivedTable) {
                for (Column item : ((DerivedTable) table).getSubQuery().getSelectColumns()) {
                    String label = item.getColumnAlias();
                    if (label != null && label.equalsIgnoreCase(column.getColumnName())) {
                        return resultType(item);
                    }
                }
                return null;
            }
            return typeOf(column);
        }
        switch (column.function) {
            case "COUNT":
                return Types.INTEGER;
            case "AVG":
                return Types.DOUBLE;
            default:
                return resultType(column.inner);
        }
    }
}
