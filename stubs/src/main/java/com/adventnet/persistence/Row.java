/* Stand-in for the host server's Row: the values of one row of a table, by column name. A new Row holds placeholders
 * for the table's generated keys and the columns' literal defaults of the schema; values set are converted to the
 * column's Java type (e.g. an Integer set into a BIGINT
 * column is kept as a Long). A row read from the database remembers its read values, so that changes can be written. */
package com.adventnet.persistence;

import com.adventnet.db.api.TableInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Row {

    private final String tableName;
    final TableInfo info;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** Values as read from or last written to the database; null while the row is not stored. */
    Map<String, Object> stored;

    public Row(String tableName) {
        this.tableName = tableName;
        this.info = TableInfo.get(tableName);
        if (info != null) {
            values.putAll(info.defaults);
            for (String column : info.identityColumns) {
                values.put(column, new GeneratedKey(tableName, column));
            }
        }
    }

    static Row fromDatabase(String tableName, Map<String, Object> read) {
        Row row = new Row(tableName);
        row.values.clear();
        row.values.putAll(read);
        row.markStored();
        return row;
    }

    public String getTableName() {
        return tableName;
    }

    /** Upper-case names of the columns this row holds a value for. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public void set(String columnName, Object value) {
        String column = key(columnName);
        if (info != null && !(value instanceof GeneratedKey)) {
            value = TableInfo.convert(value, info.typeOf(column));
        }
        values.put(column, value);
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : Integer.valueOf(TableInfo.toNumber(value).intValue());
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : Long.valueOf(TableInfo.toNumber(value).longValue());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return Boolean.valueOf(value.toString().trim());
    }

    private static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    boolean isStored() {
        return stored != null;
    }

    void markStored() {
        stored = new LinkedHashMap<>(values);
    }

    /** Columns whose value differs from the stored one. */
    Map<String, Object> changes() {
        Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!stored.containsKey(entry.getKey()) || !Objects.equals(stored.get(entry.getKey()), entry.getValue())) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    /** The values that identify the stored row: its primary key, or all stored values when the table has none. */
    Map<String, Object> identity() {
        Map<String, Object> key = new LinkedHashMap<>();
        if (info != null && !info.primaryKey.isEmpty() && stored.keySet().containsAll(info.primaryKey)) {
            for (String column : info.primaryKey) {
                key.put(column, stored.get(column));
            }
            return key;
        }
        key.putAll(stored);
        return key;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
