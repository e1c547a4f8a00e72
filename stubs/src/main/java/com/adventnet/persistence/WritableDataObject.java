/* Stand-in for the host server's WritableDataObject: the DataObject implementation (see DataObject). Table names are
 * matched without regard to case; rows are kept in the order they were added. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class WritableDataObject implements DataObject {

    /** Upper-case table name -> rows. */
    final Map<String, List<Row>> tables = new LinkedHashMap<>();
    /** Stored rows removed from this object; Persistence.update deletes them from the database. */
    final List<Row> deletedRows = new ArrayList<>();

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
        return rows == null ? new ArrayList<>() : rows;
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(column -> row.get(column.getColumnName()))) {
                found.add(row);
            }
        }
        return found;
    }

    /** All rows of all tables. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    private Row sameStoredRow(Row row) {
        if (!row.isStored()) {
            return null;
        }
        for (Row candidate : rows(row.getTableName())) {
            if (candidate == row || (candidate.isStored() && Objects.equals(candidate.identity(), row.identity()))) {
                return candidate;
            }
        }
        return null;
    }

    private Row storedRowWithKeyOf(Row row) {
        if (row.info == null || row.info.primaryKey.isEmpty() || !row.values.keySet().containsAll(row.info.primaryKey)) {
            return null;
        }
        for (Row candidate : rows(row.getTableName())) {
            if (candidate.isStored() && row.info.primaryKey.stream().allMatch(column -> Objects.equals(candidate.stored.get(column), row.values.get(column)))) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void addRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), name -> new ArrayList<>());
        for (Row existing : rows) {
            if (existing == row) {
                return;
            }
        }
        rows.add(row);
    }

    /** Takes the row's values; a row not held yet (by identity or stored key) is added. A new Row that carries the
     * primary key of a held stored row updates that row (the host matches rows by primary key). */
    @Override
    public void updateRow(Row row) {
        Row existing = sameStoredRow(row);
        if (existing == null) {
            existing = storedRowWithKeyOf(row);
        }
        if (existing == null) {
            addRow(row);
        } else if (existing != row) {
            existing.values.putAll(row.values);
        }
    }

    @Override
    public void deleteRow(Row row) {
        Row existing = sameStoredRow(row);
        Row target = existing != null ? existing : row;
        List<Row> rows = rows(row.getTableName());
        rows.removeIf(candidate -> candidate == target);
        if (rows.isEmpty()) {
            tables.remove(row.getTableName().toUpperCase(Locale.ROOT));
        }
        if (target.isStored()) {
            deletedRows.add(target);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> rows = matching(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName + " in the DataObject");
        }
        return row;
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject part = new WritableDataObject();
        for (Row row : matching(tableName, criteria)) {
            part.addRow(row);
        }
        return part;
    }

    @Override
    public void merge(DataObject other) {
        if (other == null) {
            return;
        }
        WritableDataObject source = (WritableDataObject) other;
        for (Row row : source.allRows()) {
            if (sameStoredRow(row) != null) {
                updateRow(row);
            } else {
                addRow(row);
            }
        }
        deletedRows.addAll(source.deletedRows);
    }

    @Override
    public boolean isEmpty() {
        return tables.isEmpty();
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return "DataObject" + tables;
    }
}
