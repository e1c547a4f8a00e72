/* Stand-in for the host server's DataAccess: static access to generated keys and deletes. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryWriter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DataAccess {

    /** Last key handed out per "TABLE.COLUMN", so that two calls never give the same key. */
    private static final Map<String, Long> RESERVED = new HashMap<>();

    /**
     * Replaces the row's generated-key placeholders with real keys now, before the row is written: the key is taken
     * past the identity column's next value and the largest stored key, and the identity column is moved past it.
     */
    public static synchronized void generateValues(Row row) throws DataAccessException {
        if (row.info == null) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String column : row.info.identityColumns) {
                if (!(row.get(column) instanceof GeneratedKey)) {
                    continue;
                }
                String table = QueryWriter.name(row.info.name);
                String name = QueryWriter.name(column);
                long next = 1;
                try (ResultSet rs = st.executeQuery("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = '" + row.info.name
                    + "' AND COLUMN_NAME = '" + column + "'")) {
                    if (rs.next() && rs.getObject(1) != null) {
                        next = rs.getLong(1);
                    }
                }
                try (ResultSet rs = st.executeQuery("SELECT MAX(" + name + ") FROM " + table)) {
                    if (rs.next() && rs.getObject(1) != null) {
                        next = Math.max(next, rs.getLong(1) + 1);
                    }
                }
                String reservedKey = row.info.name + "." + column;
                if (RESERVED.containsKey(reservedKey)) {
                    next = Math.max(next, RESERVED.get(reservedKey) + 1);
                }
                st.execute("ALTER TABLE " + table + " ALTER COLUMN " + name + " RESTART WITH " + (next + 1));
                RESERVED.put(reservedKey, next);
                Object key = TableInfo.convert(next, row.info.typeOf(column));
                row.values.put(column, key);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot generate keys for " + row.getTableName() + ": " + e.getMessage(), e);
        }
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return Persistence.getInstance().delete(query);
    }
}
