package com.me.edr.core.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.core.configuration.EDRCollectionHandler;
import com.me.edr.core.configuration.EDRDCConfigMetaDataInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The legacy collection files agents read (collection.xml, edr_computer.xml, trash.xml): one XML element per row,
 * named after its table, with the row's columns as attributes.
 */
public class EDRDCConfigMetaData implements EDRDCConfigMetaDataInterface {

    private static Logger logger = Logger.getLogger("EDRExclusionLogger");

    /** On premise a collection is deployed in one folder: client-data/<customer>/edr/collection/<collection>. */
    @Override
    public List getDeployedCollectionFolders(Long collectionID, Long customerID) {
        List<String> folders = new ArrayList<>();
        folders.add(EDRCollectionHandler.getInstance().getCollectionDirPath(customerID) + File.separator + collectionID);
        return folders;
    }

    @Override
    public void generateXML(DataObject dataObject, String filePath) {
        try {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataObject>\n");
            if (dataObject != null && !dataObject.isEmpty()) {
                JSONObject tables = Do2JsonConverter.getJsonObject(dataObject);
                for (String table : tables.keySet()) {
                    Object rows = tables.get(table);
                    JSONArray rowArray = rows instanceof JSONArray ? (JSONArray) rows : new JSONArray().put(rows);
                    for (int i = 0; i < rowArray.length(); i++) {
                        appendRow(xml, table, rowArray.optJSONObject(i));
                    }
                }
            }
            xml.append("</DataObject>\n");
            String parent = new File(filePath).getParent();
            if (parent != null && !ApiFactoryProvider.getFileAccessAPI().isFileExists(parent)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(parent);
            }
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while generating " + filePath, exp);
        }
    }

    private void appendRow(StringBuilder xml, String table, JSONObject row) {
        if (row == null) {
            return;
        }
        xml.append("  <").append(table);
        for (String column : row.keySet()) {
            Object value = row.get(column);
            xml.append(' ').append(column).append("=\"").append(JSONObject.NULL.equals(value) ? "" : escape(String.valueOf(value))).append('"');
        }
        xml.append("/>\n");
    }

    private String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
