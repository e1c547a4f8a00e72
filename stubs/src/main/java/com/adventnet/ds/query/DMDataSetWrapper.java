/* Stand-in for the host server's DMDataSetWrapper: runs a select query on its own connection, keeps the rows in memory
 * and offers them as a cursor read by column alias or position (from 1). */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DMDataSetWrapper {

    private final List<String> labels = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int position = -1;

    private DMDataSetWrapper() {
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        DMDataSetWrapper wrapper = new DMDataSetWrapper();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = QueryWriter.execute(query, conn);
            try {
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    wrapper.labels.add(ds.getColumnName(i));
                }
                while (ds.next()) {
                    Object[] row = new Object[wrapper.labels.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = ds.getValue(i + 1);
                    }
                    wrapper.rows.add(row);
                }
            } finally {
                ds.close();
            }
        }
        return wrapper;
    }

    public boolean next() {
        if (position + 1 >= rows.size()) {
            position = rows.size();
            return false;
        }
        position++;
        return true;
    }

    public Object getValue(int index) {
        return rows.get(position)[index - 1];
    }

    public Object getValue(String alias) {
        int index = DataSet.position(labels, alias);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + alias + " in the result");
        }
        return rows.get(position)[index];
    }
}
