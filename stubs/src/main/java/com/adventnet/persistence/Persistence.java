/* Stand-in for the host server's Persistence: reads DataObjects with select queries and writes them back (inserting
 * parents first and filling generated keys, updating changed rows, deleting removed rows), and runs delete and update
 * queries, all on H2 over JDBC. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QueryWriter;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Persistence {

    private static final Persistence INSTANCE = new Persistence();

    public static Persistence getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Whole rows of one table matching the criteria (all rows when it is null). */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** For each table of the query, its distinct rows (by primary key) holding the selected columns. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, Table> tables = new LinkedHashMap<>();
        for (Table table : query.getTableList()) {
            tables.put(table.getTableAlias().toUpperCase(Locale.ROOT), table);
        }
        Map<String, Set<String>> selected = new LinkedHashMap<>();
        List<Column> columns = query.getSelectColumns();
        if (columns.isEmpty()) {
            columns = new ArrayList<>();
            for (Table table : tables.values()) {
                columns.add(new Column(table.getTableAlias(), "*"));
            }
        }
        for (Column column : columns) {
            if (!column.isPlain() || column.getTableAlias() == null) {
                continue;
            }
            String alias = column.getTableAlias().toUpperCase(Locale.ROOT);
            Set<String> names = selected.computeIfAbsent(alias, key -> new LinkedHashSet<>());
            if ("*".equals(column.getColumnName())) {
                names.addAll(columnsOf(tables.get(alias), column.getTableAlias()));
            } else {
                names.add(column.getColumnName().toUpperCase(Locale.ROOT));
            }
        }
        boolean grouped = query.getGroupByClause() != null || query.isDistinct();
        SelectQuery plain = (SelectQuery) query.clone();
        plain.getSelectColumns().clear();
        List<String[]> positions = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : selected.entrySet()) {
            Table table = tables.get(entry.getKey());
            TableInfo info = table == null || table instanceof DerivedTable ? null : TableInfo.get(table.getTableName());
            if (info != null && !grouped) {
                entry.getValue().addAll(info.primaryKey);
            }
            String alias = table == null ? entry.getKey() : table.getTableAlias();
            for (String name : entry.getValue()) {
                plain.addSelectColumn(new Column(alias, name));
                positions.add(new String[]{entry.getKey(), name});
            }
        }
        WritableDataObject result = new WritableDataObject();
        if (positions.isEmpty()) {
            return result;
        }
        Map<String, Set<Object>> seen = new LinkedHashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = QueryWriter.execute(plain, conn);
            try {
                while (ds.next()) {
                    Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
                    for (int i = 0; i < positions.size(); i++) {
                        byTable.computeIfAbsent(positions.get(i)[0], key -> new LinkedHashMap<>())
                            .put(positions.get(i)[1], ds.getValue(i + 1));
                    }
                    for (Map.Entry<String, Map<String, Object>> entry : byTable.entrySet()) {
                        addReadRow(result, tables.get(entry.getKey()), entry.getKey(), entry.getValue(), seen);
                    }
                }
            } finally {
                ds.close();
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
        return result;
    }

    private void addReadRow(WritableDataObject result, Table table, String alias, Map<String, Object> values,
                            Map<String, Set<Object>> seen) {
        if (values.values().stream().allMatch(value -> value == null)) {
            return;
        }
        String tableName = table == null ? alias : table instanceof DerivedTable ? table.getTableAlias() : table.getTableName();
        TableInfo info = table instanceof DerivedTable ? null : TableInfo.get(tableName);
        Object key;
        if (info != null && !info.primaryKey.isEmpty() && values.keySet().containsAll(info.primaryKey)) {
            List<Object> keyValues = new ArrayList<>();
            for (String column : info.primaryKey) {
                keyValues.add(values.get(column));
            }
            key = keyValues;
        } else {
            key = new ArrayList<>(values.values());
        }
        if (seen.computeIfAbsent(alias, name -> new HashSet<>()).add(key)) {
            result.addRow(Row.fromDatabase(tableName, values));
        }
    }

    /** Upper-case names of all columns of a table of the query (a derived table gives its result columns). */
    private List<String> columnsOf(Table table, String alias) {
        List<String> names = new ArrayList<>();
        if (table instanceof DerivedTable) {
            SelectQuery sub = ((DerivedTable) table).getSubQuery();
            for (Column column : sub.getSelectColumns()) {
                if (column.isPlain() && "*".equals(column.getColumnName())) {
                    TableInfo info = TableInfo.get(column.getTableAlias());
                    if (info != null) {
                        names.addAll(info.columns.keySet());
                    }
                } else if (column.getColumnAlias() != null) {
                    names.add(column.getColumnAlias().toUpperCase(Locale.ROOT));
                }
            }
            return names;
        }
        TableInfo info = TableInfo.get(table == null ? alias : table.getTableName());
        if (info != null) {
            names.addAll(info.columns.keySet());
        }
        return names;
    }

    /** Writes the DataObject: inserts its new rows, updates its changed rows, deletes its removed rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes the DataObject: deletes its removed rows (so a row removed and added again with the same key is replaced),
     * inserts its new rows, updates its changed rows. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject data = (WritableDataObject) dataObject;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.setAutoCommit(false);
            try {
                Writer writer = new Writer(conn, data);
                writer.deleteRemovedRows();
                writer.insertNewRows();
                writer.updateChangedRows();
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        return dataObject;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        try {
            return run(QueryWriter.update(query));
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        try {
            return run(QueryWriter.delete(query));
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private int run(QueryWriter writer) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = writer.prepare(conn)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + writer + ": " + e.getMessage(), e);
        }
    }

    /** Writes the rows of one DataObject on one connection. */
    private static final class Writer {

        private final Connection conn;
        private final WritableDataObject data;

        Writer(Connection conn, WritableDataObject data) {
            this.conn = conn;
            this.data = data;
        }

        /** Tables of the rows ordered parents first (by the foreign keys in the database). */
        private List<String> tableOrder(List<Row> rows) {
            Set<String> present = new LinkedHashSet<>();
            for (Row row : rows) {
                present.add(row.getTableName().toUpperCase(Locale.ROOT));
            }
            List<String> order = new ArrayList<>();
            for (String table : present) {
                visit(table, present, order, new HashSet<>());
            }
            return order;
        }

        private void visit(String table, Set<String> present, List<String> order, Set<String> path) {
            if (order.contains(table) || !path.add(table)) {
                return;
            }
            TableInfo info = TableInfo.get(table);
            if (info != null) {
                for (String parent : info.parents()) {
                    if (present.contains(parent) && !parent.equals(table)) {
                        visit(parent, present, order, path);
                    }
                }
            }
            order.add(table);
        }

        void insertNewRows() throws SQLException {
            List<Row> pending = new ArrayList<>();
            for (Row row : data.allRows()) {
                if (!row.isStored()) {
                    pending.add(row);
                }
            }
            List<String> order = tableOrder(pending);
            while (!pending.isEmpty()) {
                boolean progress = false;
                for (String table : order) {
                    for (Row row : new ArrayList<>(pending)) {
                        if (row.getTableName().equalsIgnoreCase(table) && ready(row)) {
                            insert(row);
                            pending.remove(row);
                            progress = true;
                        }
                    }
                }
                if (!progress) {
                    throw new SQLException("Rows refer to generated keys of rows that are not in the DataObject: " + pending);
                }
            }
        }

        /** A row is ready when it refers to no generated key other than its own. */
        private boolean ready(Row row) {
            for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                if (entry.getValue() instanceof GeneratedKey
                    && (row.info == null || !row.info.identityColumns.contains(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        private void insert(Row row) throws SQLException {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            Map<String, GeneratedKey> generated = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                if (entry.getValue() instanceof GeneratedKey) {
                    generated.put(entry.getKey(), (GeneratedKey) entry.getValue());
                } else {
                    columns.add(entry.getKey());
                    values.add(entry.getValue());
                }
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(QueryWriter.name(row.getTableName()));
            if (columns.isEmpty()) {
                sql.append(" DEFAULT VALUES");
            } else {
                sql.append(" (");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(QueryWriter.name(columns.get(i)));
                }
                sql.append(") VALUES (").append("?, ".repeat(columns.size() - 1)).append("?)");
            }
            String[] keyColumns = generated.keySet().toArray(new String[0]);
            try (PreparedStatement statement = keyColumns.length == 0 ? conn.prepareStatement(sql.toString())
                : conn.prepareStatement(sql.toString(), keyColumns)) {
                for (int i = 0; i < values.size(); i++) {
                    statement.setObject(i + 1, values.get(i));
                }
                statement.executeUpdate();
                if (keyColumns.length > 0) {
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        if (!keys.next()) {
                            throw new SQLException("No generated key returned for " + row.getTableName());
                        }
                        for (int i = 0; i < keyColumns.length; i++) {
                            Object value = TableInfo.convert(keys.getObject(i + 1), row.info.typeOf(keyColumns[i]));
                            replace(generated.get(keyColumns[i]), value);
                        }
                    }
                }
            } catch (SQLException e) {
                throw new SQLException("Insert into " + row.getTableName() + " failed for " + row + ": " + e.getMessage(),
                    e.getSQLState(), e);
            }
            row.markStored();
        }

        /** Puts the real key into every row of the DataObject that holds the placeholder. */
        private void replace(GeneratedKey placeholder, Object value) {
            for (Row row : data.allRows()) {
                for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                    if (entry.getValue() == placeholder) {
                        entry.setValue(value);
                    }
                }
            }
        }

        void updateChangedRows() throws SQLException {
            for (Row row : data.allRows()) {
                Map<String, Object> changes = row.changes();
                if (changes.isEmpty()) {
                    continue;
                }
                StringBuilder sql = new StringBuilder("UPDATE ").append(QueryWriter.name(row.getTableName())).append(" SET ");
                List<Object> parameters = new ArrayList<>();
                String separator = "";
                for (Map.Entry<String, Object> change : changes.entrySet()) {
                    sql.append(separator).append(QueryWriter.name(change.getKey())).append(" = ?");
                    parameters.add(change.getValue());
                    separator = ", ";
                }
                execute(sql, row.identity(), parameters);
                row.markStored();
            }
        }

        void deleteRemovedRows() throws SQLException {
            List<String> order = tableOrder(data.deletedRows);
            for (int i = order.size() - 1; i >= 0; i--) {
                for (Row row : data.deletedRows) {
                    if (row.getTableName().equalsIgnoreCase(order.get(i))) {
                        execute(new StringBuilder("DELETE FROM ").append(QueryWriter.name(row.getTableName())),
                            row.identity(), new ArrayList<>());
                    }
                }
            }
            data.deletedRows.clear();
        }

        /** Runs an UPDATE/DELETE restricted to the row with the given identifying values. */
        private void execute(StringBuilder sql, Map<String, Object> identity, List<Object> parameters) throws SQLException {
            String separator = " WHERE ";
            for (Map.Entry<String, Object> entry : identity.entrySet()) {
                sql.append(separator).append(QueryWriter.name(entry.getKey()));
                if (entry.getValue() == null) {
                    sql.append(" IS NULL");
                } else {
                    sql.append(" = ?");
                    parameters.add(entry.getValue());
                }
                separator = " AND ";
            }
            try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
                for (int i = 0; i < parameters.size(); i++) {
                    statement.setObject(i + 1, parameters.get(i));
                }
                statement.executeUpdate();
            }
        }
    }
}
