/* Stand-in for the host server's DataObject: rows of one or more tables held in memory, filtered by Criteria in memory;
 * Persistence.add/update write its new, changed and deleted rows. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    /** Names of the tables that have rows, in the order they were added. */
    List<String> getTableNames();
}
