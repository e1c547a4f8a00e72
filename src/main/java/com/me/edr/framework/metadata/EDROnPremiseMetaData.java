package com.me.edr.framework.metadata;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * EDR_DC_META_DATA_API on premise: the meta files endpoint agents poll under client-data.
 * Customer meta: client-data/<customer>/edr-customer-meta.json lists each EDR meta file by key (client-data/<customer>/<key>.json)
 * with its path, modified time and SHA-256. Master meta: client-data/edr-master-meta.json lists each customer meta the same way.
 */
public class EDROnPremiseMetaData implements EDRDCMetaDataInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    public static final String CUSTOMER_META_FILE = "edr-customer-meta.json";
    public static final String MASTER_META_FILE = "edr-master-meta.json";

    @Override
    public void updateAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception {
        JSONObject customerMeta = readJSON(getCustomerMetaPath(customerId));
        String relativePath = getClientDataRelativePath(customerId) + File.separator + fileKey + ".json";
        customerMeta.put(fileKey, describeFile(relativePath));
        writeJSON(getCustomerMetaPath(customerId), customerMeta);
        updateAndGenerateMasterMeta(customerId);
    }

    @Override
    public void removeAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception {
        JSONObject customerMeta = readJSON(getCustomerMetaPath(customerId));
        if (customerMeta.remove(fileKey) != null) {
            writeJSON(getCustomerMetaPath(customerId), customerMeta);
            updateAndGenerateMasterMeta(customerId);
        }
    }

    @Override
    public void updateAndGenerateMasterAndCustomerMeta(String metaKey, Long customerID) throws Exception {
        updateAndGenerateCustomerMeta(metaKey, customerID);
    }

    @Override
    public void updateAndGenerateMasterMeta(Long customerId) throws Exception {
        addOrUpdateMasterRepository(customerId);
    }

    /** Refreshes the customer's entry (checksum of its customer meta) in the master meta. */
    @Override
    public void addOrUpdateMasterRepository(Long customerId) throws Exception {
        String masterPath = getMasterMetaPath();
        JSONObject masterMeta = readJSON(masterPath);
        masterMeta.put(String.valueOf(customerId), describeFile(getClientDataRelativePath(customerId) + File.separator + CUSTOMER_META_FILE));
        writeJSON(masterPath, masterMeta);
    }

    /** Rewrites the customer's meta with fresh checksums of every file it lists, then its master entry. */
    @Override
    public void generateMasterMeta(Long customerID) throws Exception {
        JSONObject customerMeta = readJSON(getCustomerMetaPath(customerID));
        for (String key : customerMeta.keySet()) {
            customerMeta.put(key, describeFile(customerMeta.getJSONObject(key).getString("path")));
        }
        writeJSON(getCustomerMetaPath(customerID), customerMeta);
        addOrUpdateMasterRepository(customerID);
    }

    private JSONObject describeFile(String relativePath) throws Exception {
        String absolutePath = EDRMetaDataUtil.getInstance().getDCWebAppParentDir() + File.separator + relativePath;
        JSONObject entry = new JSONObject().put("path", relativePath).put("modifiedTime", SyMUtil.getCurrentTime());
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(absolutePath)) {
            byte[] content = ApiFactoryProvider.getFileAccessAPI().readFileIntoString(absolutePath).getBytes(StandardCharsets.UTF_8);
            entry.put("checksum", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)));
        } else {
            logger.log(Level.WARNING, "Meta file {0} does not exist yet", absolutePath);
        }
        return entry;
    }

    private String getClientDataRelativePath(Long customerId) {
        return EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + customerId;
    }

    private String getCustomerMetaPath(Long customerId) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerId) + File.separator + CUSTOMER_META_FILE;
    }

    private String getMasterMetaPath() {
        return EDRMetaDataUtil.getInstance().getDCWebAppParentDir() + File.separator + EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + MASTER_META_FILE;
    }

    private JSONObject readJSON(String path) throws Exception {
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(path)) {
            return new JSONObject();
        }
        return new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(path));
    }

    private void writeJSON(String path, JSONObject json) throws Exception {
        String parent = new File(path).getParent();
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(parent)) {
            ApiFactoryProvider.getFileAccessAPI().createDirectory(parent);
        }
        ApiFactoryProvider.getFileAccessAPI().writeFile(path, json.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
