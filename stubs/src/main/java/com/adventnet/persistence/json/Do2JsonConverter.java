/* Stand-in for the host server's Do2JsonConverter: a DataObject as JSON, one array per table under the table's name in
 * lower case, each row an object of its columns (names in lower case). */
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

public class Do2JsonConverter {

    public static JSONObject getJsonObject(DataObject dataObject) throws DataAccessException {
        JSONObject json = new JSONObject();
        if (dataObject == null) {
            return json;
        }
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            Iterator<Row> iterator = dataObject.getRows(table);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                JSONObject rowJson = new JSONObject();
                for (String column : row.getColumns()) {
                    Object value = row.get(column);
                    rowJson.put(column.toLowerCase(Locale.ROOT), value == null ? JSONObject.NULL : value);
                }
                rows.put(rowJson);
            }
            json.put(table.toLowerCase(Locale.ROOT), rows);
        }
        return json;
    }
}
