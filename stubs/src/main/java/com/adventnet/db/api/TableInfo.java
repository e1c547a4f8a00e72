/* Stand-in helper of the host's persistence layer: the metadata of one table (columns and their SQL types, primary key,
 * identity columns, foreign keys) read once from JDBC DatabaseMetaData and cached, plus the value conversion to the
 * Java types the callers read (BIGINT -> Long, INTEGER -> Integer, BOOLEAN -> Boolean, VARCHAR -> String, DOUBLE -> Double). */
package com.adventnet.db.api;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {

    private static final Map<String, TableInfo> CACHE = new ConcurrentHashMap<>();

    /** Upper-case table name as stored in the database. */
    public final String name;
    /** Upper-case column name -> java.sql.Types value, in table order. */
    public final Map<String, Integer> columns = new LinkedHashMap<>();
    public final List<String> primaryKey = new ArrayList<>();
    public final Set<String> identityColumns = new LinkedHashSet<>();
    /** Upper-case column name -> its literal default (number, TRUE/FALSE, 'text'), converted to the column's Java type. */
    public final Map<String, Object> defaults = new LinkedHashMap<>();
    /** Upper-case names of the tables this table's foreign keys refer to. */
    private final Set<String> parents = new LinkedHashSet<>();

    private TableInfo(String name) {
        this.name = name;
    }

    /** The metadata of a table, or null when the database has no such table. */
    public static TableInfo get(String table) {
        if (table == null) {
            return null;
        }
        String key = table.toUpperCase(Locale.ROOT);
        TableInfo info = CACHE.get(key);
        if (info != null) {
            return info;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            info = read(conn, key);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read metadata of table " + table, e);
        }
        if (info != null) {
            CACHE.put(key, info);
        }
        return info;
    }

    private static TableInfo read(Connection conn, String table) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        String schema = conn.getSchema();
        TableInfo info = new TableInfo(table);
        try (ResultSet rs = meta.getColumns(null, schema, table, null)) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                info.columns.put(column, rs.getInt("DATA_TYPE"));
                Object literal = literal(rs.getString("COLUMN_DEF"));
                if (literal != null) {
                    info.defaults.put(column, convert(literal, rs.getInt("DATA_TYPE")));
                }
                if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                    info.identityColumns.add(column);
                }
            }
        }
        if (info.columns.isEmpty()) {
            return null;
        }
        Map<Integer, String> keyColumns = new java.util.TreeMap<>();
        try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) {
                keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        info.primaryKey.addAll(keyColumns.values());
        try (ResultSet rs = meta.getImportedKeys(null, schema, table)) {
            while (rs.next()) {
                info.parents.add(rs.getString("PKTABLE_NAME"));
            }
        }
        return info;
    }

    /** A literal column default as a value; null for none or for an expression. */
    private static Object literal(String text) {
        String value = text == null ? "" : text.trim();
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value);
        }
        if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(value);
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return null;
    }

    /** Forgets the cached metadata (after a script changed the schema). */
    static void clear() {
        CACHE.clear();
    }

    /** SQL type of a column, or null when unknown. */
    public Integer typeOf(String column) {
        return column == null ? null : columns.get(column.toUpperCase(Locale.ROOT));
    }

    /** Tables this table refers to through its foreign keys. */
    public Set<String> parents() {
        return Collections.unmodifiableSet(parents);
    }

    /** Converts a value to the Java type that callers use for the given SQL type; other types pass unchanged. */
    public static Object convert(Object value, Integer sqlType) {
        if (value == null || sqlType == null) {
            return value;
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    return value instanceof Long ? value : Long.valueOf(toNumber(value).longValue());
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Integer ? value : Integer.valueOf(toNumber(value).intValue());
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return value instanceof Double ? value : Double.valueOf(toNumber(value).doubleValue());
                case Types.BOOLEAN:
                case Types.BIT:
                    return toBoolean(value);
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    if (value instanceof Clob) {
                        Clob clob = (Clob) value;
                        return clob.getSubString(1, (int) clob.length());
                    }
                    return value instanceof String ? value : String.valueOf(value);
                default:
                    return value;
            }
        } catch (RuntimeException | SQLException e) {
            return value;
        }
    }

    /** A number, a Boolean (1/0) or the text of a number as a Number. */
    public static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Object toBoolean(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        return value;
    }
}
