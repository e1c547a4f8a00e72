/*
 * Keeps a per-customer set of dynamic agent files in step with a signed remote manifest.
 * readFromServer fetches the manifest through verifyandsign, which returns the unsigned payload
 * only when the certificate thumbprint check passes, and the JSON array "edr_dynamic_files" in
 * that payload drives the rest. Before the per-entry loop, failDownload retries a manifest fetch
 * that an earlier run recorded as failed in EDRFILEDOWNLOAD. For each entry, getUrlFromDB
 * downloads the file with SHA-256 checksum validation and records the outcome in an EDRDOWNLOADURL
 * row inside one shared DataObject, which readFromServer persists at the end. Each successful file
 * download also upserts an EDRDYNAMICFILES row and rewrites the edr-dynamicfiles.json meta file.
 */
package com.me.edr.core.filedownload;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.certificate.verifier.CRTThumbPrintVerifier;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.httpclient.DMHttpClient;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRFileDownload {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    /**
     * The shared instance, created by the first call to getInstance.
     */
    private static EDRFileDownload downloadfile = null;

    public static EDRFileDownload getInstance() {
        if (downloadfile == null) {
            downloadfile = new EDRFileDownload();
        }
        return downloadfile;
    }

    /**
     * Logs any exception from readFromServer and does not rethrow it, so callers of this entry
     * point never see a failure.
     */
    public void downloadBehaviourDataFromDNS() {
        try {
            readFromServer();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while populate Behaviour Data", exp);
        }
    }

    /**
     * alreadyDownloaded makes sure the manifest copy is fetched at most once per call. The two
     * other flags record whether any file row changed, which decides whether the meta data is
     * regenerated.
     */
    public void readFromServer() throws Exception{
        String url = EDRApiFactoryProvider.getEDRFileDownloadAPI().getEDRFileDownloadURL();
        boolean alreadyDownloaded = false;
        boolean isNewFileDownloaded = false;
        boolean isRetryDownloaded = false;
        byte[] unSignedContent = null;
        try {
            // A null result (fetch or signature check failed) skips everything below, and no
            // failure row is written, because no exception is thrown.
            unSignedContent = verifyandsign(url);
            if (unSignedContent != null) {
                JSONObject json = new JSONObject(new String(unSignedContent, StandardCharsets.UTF_8));
                // If "edr_dynamic_files" is missing, get throws, and the catch block below records
                // a failed manifest download.
                JSONArray jsonArray = (JSONArray) json.get("edr_dynamic_files");
                Criteria criteria = null;
                // A null criteria loads every EDRFILEDOWNLOAD row. This DataObject is the working
                // set that the later steps add rows to and that the update call below persists.
                DataObject d = SyMUtil.getPersistence().get("EDRFILEDOWNLOAD", criteria);
                // failDownload returns true only when it re-fetched a previously failed manifest
                // and already handled every entry itself. In that case the loop here is skipped,
                // but d is still saved below.
                if (!failDownload(d)) {
                    // Rows with STATUS 0 (failed downloads) are merged in, so that retryDownload
                    // and the file_key lookups below can find them in d.
                    DataObject urlData = SyMUtil.getPersistence().get("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "STATUS"), 0, QueryConstants.EQUAL));
                    d.merge(urlData);
                    Iterator<Object> iterator = jsonArray.iterator();
                    while (iterator.hasNext()) {
                        JSONObject fileObject = (JSONObject) iterator.next();
                        Criteria fileKey = new Criteria(new Column("EDRDOWNLOADURL", "FILE_KEY"), fileObject.optString("file_key"), QueryConstants.EQUAL);
                        Criteria modifiedTime = new Criteria(new Column("EDRDOWNLOADURL", "MODIFIED_TIME"), Long.valueOf(fileObject.optLong("modified_time")), QueryConstants.NOT_EQUAL);
                        // key is any merged row with this file_key. time is that row only when its
                        // stored MODIFIED_TIME differs from the manifest's. For example, a stored
                        // value of 100 and a manifest value of 100 give time == null, so download
                        // is called.
                        Row key = d.getRow("EDRDOWNLOADURL", fileKey);
                        Row time = d.getRow("EDRDOWNLOADURL", fileKey.and(modifiedTime));
                        if (key == null || time == null) {
                            if (!alreadyDownloaded) {
                                alreadyDownloaded = download(url, d, unSignedContent);
                            }
                        }
                        // The call sits to the left of the || so that it runs on every iteration.
                        // With the operands swapped, short-circuiting would skip it once the flag
                        // is true.
                        isRetryDownloaded = retryDownload(d, fileObject) || isRetryDownloaded;
                        // Runs after retryDownload for the same download_path. A successful retry
                        // has already set the row in d to STATUS 1 with the manifest's modified
                        // time, so this call normally finds nothing left to do.
                        isNewFileDownloaded = getUrlFromDB(fileObject.optString("download_path"), fileObject, d) || isNewFileDownloaded;
                    }
                    Long customer_id = CustomerInfoUtil.getInstance().getCustomerId();
                    // The meta file is regenerated only when at least one file row was added or
                    // re-attempted, in this loop or in a retry.
                    if(isNewFileDownloaded || isRetryDownloaded){
                        EDRMetaDataUtil.getInstance().updateAndGenerateEDRCoreMetaData("EdrDynamicFiles",getEDRMetaFileDownaloadPath(customer_id),"edr-dynamicfiles.json",customer_id);
                    }
                    // The IOA refresh runs on every successful pass, even when no file changed.
                    EDRBehaviorHandler.getInstance().addOrUpdateIOA(Boolean.TRUE);
                }
                // Persists the merged and added rows in d, including any that failDownload or
                // getUrlFromDB placed there.
                SyMUtil.getPersistence().update(d);
            }
        } catch (Exception e) {
            // Any exception in the block above is turned into a new EDRFILEDOWNLOAD row with
            // status 0. getFailureStatus finds that row on the next run, so failDownload retries
            // the manifest. A new row is added each time; no existing row is updated.
            DataObject d = new WritableDataObject();
            Row row = new Row("EDRFILEDOWNLOAD");
            row.set("JSON_DOWNLOAD_STATUS", 0);
            row.set("DOWNLOAD_PATH_JSON", url);
            row.set("MODIFIED_TIME",SyMUtil.getCurrentTime());
            logger.log(Level.SEVERE, "[DOWNLOAD] EDRFileDownload.json Download Failed");
            d.addRow(row);
            SyMUtil.getPersistence().add(d);
        }
    }

    /**
     * Walks the manifest entries and queries the database for an EDRDOWNLOADURL row matching both
     * the file_key and the modified_time. At the first entry without such a row, it saves the
     * manifest from url and returns: true on success, false on failure. It returns true without
     * downloading when every entry matches or when the content is null.
     */
    public boolean download(String url, DataObject d, byte[] unSignedContent) throws DataAccessException {
        if (unSignedContent != null) {
            JSONObject json = new JSONObject(new String(unSignedContent, StandardCharsets.UTF_8));
            JSONArray jsonArray = (JSONArray) json.get("edr_dynamic_files");
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                JSONObject fileObject = (JSONObject) iterator.next();
                DataObject dataObject = SyMUtil.getPersistence().get("EDRDOWNLOADURL", 
                        new Criteria(new Column("EDRDOWNLOADURL", "MODIFIED_TIME"), Long.valueOf(fileObject.optLong("modified_time")), QueryConstants.EQUAL)
                        .and(new Criteria(new Column("EDRDOWNLOADURL", "FILE_KEY"), fileObject.optString("file_key"), QueryConstants.EQUAL)));
                if (dataObject.isEmpty()) {
                    String destinationPath = getEdrJsonfileDestinationPath();
                    DownloadStatus status = FileDownload(destinationPath, url);
                    int downloadStatus = status.getStatus();
                    // Status 0 from DownloadManager is treated as success here and in
                    // getUrlFromDB.
                    if (downloadStatus == 0) {
                        // The success row only goes into d, so it is stored when the caller
                        // persists d.
                        addOrUpdateEDRFileDownload(d, url);
                        logger.log(Level.SEVERE, "EDRFileDownload.json Download Success");
                        return true;
                    } else if (downloadStatus != 0) {
                        logger.log(Level.SEVERE, "EDRFileDownload.json Download Failed");
                        // The failure row is added to the database directly, not through d, so it
                        // is kept even if the caller later fails before saving d.
                        DataObject failedDO = new WritableDataObject();
                        Row row = new Row("EDRFILEDOWNLOAD");
                        row.set("JSON_DOWNLOAD_STATUS", 0);
                        row.set("DOWNLOAD_PATH_JSON", url);
                        row.set("MODIFIED_TIME",SyMUtil.getCurrentTime());
                        failedDO.addRow(row);
                        SyMUtil.getPersistence().add(failedDO);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * getFailureStatus returns the manifest URL only when a status-0 EDRFILEDOWNLOAD row exists,
     * and otherwise returns an empty string, which skips everything. If the re-fetched manifest
     * verifies, every entry is processed, all status-0 rows are deleted, IOA is refreshed, and the
     * method returns true. If verification fails again, the failure row's time is refreshed and
     * the method returns false.
     */
    public boolean failDownload(DataObject d) throws Exception{
        String Download_url = getFailureStatus();
        boolean alreadyDownloaded = false;
        if (!Download_url.isEmpty()) {
            byte[] unSignedContent = verifyandsign(Download_url);
            if (unSignedContent != null) {
                JSONObject json = new JSONObject(new String(unSignedContent, StandardCharsets.UTF_8));
                JSONArray jsonArray = (JSONArray) json.get("edr_dynamic_files");
                Iterator<Object> iterator = jsonArray.iterator();
                while (iterator.hasNext()) {
                    JSONObject edrFileDownloadJson = (JSONObject) iterator.next();
                    if (!alreadyDownloaded) {
                        alreadyDownloaded = download(Download_url, d, unSignedContent);
                    }
                    // The return value is ignored. getUrlFromDB still refreshes the meta file on
                    // its own after each successful file download.
                    getUrlFromDB(edrFileDownloadJson.optString("download_path"), edrFileDownloadJson, d);
                }
                deleteFromEDRFileDownload();
                EDRBehaviorHandler.getInstance().addOrUpdateIOA(Boolean.TRUE);
                return true;
            } else {
                // Updates the failure row to status 0 and the current time, or adds such a row if
                // none has this URL. It is written at once, not left for the caller's save.
                DataObject updatedDO = updateDownloadFailue(d, Download_url);
                SyMUtil.getPersistence().update(updatedDO);
            }
        }
        return false;

    }

    /**
     * Matches on DOWNLOAD_PATH_JSON only, whatever the status. It mutates the given d and returns
     * it, so the caller must persist the result.
     */
    public DataObject updateDownloadFailue(DataObject d, String download_url) throws DataAccessException {
        Row row = d.getRow("EDRFILEDOWNLOAD", new Criteria(new Column("EDRFILEDOWNLOAD", "DOWNLOAD_PATH_JSON"), download_url, QueryConstants.EQUAL));
        if (row == null) {
            Row newrow = new Row("EDRFILEDOWNLOAD");
            newrow.set("JSON_DOWNLOAD_STATUS", 0);
            newrow.set("DOWNLOAD_PATH_JSON", download_url);
            newrow.set("MODIFIED_TIME",SyMUtil.getCurrentTime());
            d.addRow(newrow);
        } else {
            row.set("JSON_DOWNLOAD_STATUS", 0);
            row.set("DOWNLOAD_PATH_JSON", download_url);
            row.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
            d.updateRow(row);
        }
        return d;
    }

    /**
     * Only an existing row with this URL and status 1 is reused. A status-0 row with the same URL
     * is left as it is, and a separate status-1 row is added to d.
     */
    public void addOrUpdateEDRFileDownload(DataObject d, String url) throws DataAccessException {
        Row row = d.getRow("EDRFILEDOWNLOAD", new Criteria(new Column("EDRFILEDOWNLOAD", "DOWNLOAD_PATH_JSON"), url, QueryConstants.EQUAL)
                .and(new Criteria(new Column("EDRFILEDOWNLOAD", "JSON_DOWNLOAD_STATUS"), 1, QueryConstants.EQUAL)));
        if (row == null) {
            Row newrow = new Row("EDRFILEDOWNLOAD");
            newrow.set("JSON_DOWNLOAD_STATUS", 1);
            newrow.set("DOWNLOAD_PATH_JSON", url);
            newrow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
            d.addRow(newrow);
        } else {
            row.set("JSON_DOWNLOAD_STATUS", 1);
            row.set("DOWNLOAD_PATH_JSON", url);
            row.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
            d.updateRow(row);
        }
    }

    /**
     * Removes every failed (status 0) manifest row, whatever its URL, directly in the database.
     */
    public void deleteFromEDRFileDownload() throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRFILEDOWNLOAD");
        Column status = new Column("EDRFILEDOWNLOAD", "JSON_DOWNLOAD_STATUS");
        Criteria failedDownload = new Criteria(status, 0, QueryConstants.EQUAL);
        deleteQuery.setCriteria(failedDownload);
        SyMUtil.getPersistenceLite().delete(deleteQuery);
    }

    /**
     * Absolute path where the manifest copy is saved: the customer's client data parent directory,
     * then edr, then EDRFileDownload.json.
     */
    public String getEdrJsonfileDestinationPath() {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(CustomerInfoUtil.getInstance().getCustomerId()) + File.separator + "edr" + File.separator + "EDRFileDownload.json";
    }

    /**
     * Chooses the local save path by arch. "x86" and "x64" get their own subfolder, and any other
     * value, including a missing one (optString gives ""), places the file directly under
     * agent_files. For example, arch x64 and file_key k give <parent>/edr/agent_files/x64/k.
     */
    public String getEDRFileDownaloadPath(JSONObject object) {
       if("x86".equals(object.optString("arch"))){
            return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(CustomerInfoUtil.getInstance().getCustomerId())+ File.separator + "edr" + File.separator + "agent_files" + File.separator + "x86" + File.separator + object.optString("file_key");
        }
       else if ("x64".equals(object.optString("arch"))){
            return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(CustomerInfoUtil.getInstance().getCustomerId())+ File.separator + "edr" + File.separator + "agent_files" + File.separator + "x64" + File.separator + object.optString("file_key");
        }else {
            return  EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(CustomerInfoUtil.getInstance().getCustomerId())+ File.separator + "edr" + File.separator + "agent_files" + File.separator + object.optString("file_key");
        }
    }

    /**
     * Relative form of the same layout, stored in the database and the meta file. For example,
     * customer 5, arch x86 and file_key k give client-data/5/edr/agent_files/x86/k, using the
     * platform separator.
     */
    public String getEDRFileDBDownaloadPath(JSONObject object, Long customer_id) {
        if("x86".equals(object.optString("arch"))){
            return  "client-data" + File.separator + customer_id + File.separator + "edr" + File.separator + "agent_files" + File.separator + "x86" + File.separator + object.optString("file_key");
        }
        else if("x64".equals(object.optString("arch"))){
            return  "client-data" + File.separator + customer_id + File.separator + "edr" + File.separator + "agent_files" + File.separator + "x64" + File.separator + object.optString("file_key");
        }else {
            return  "client-data" + File.separator + customer_id + File.separator + "edr" + File.separator + "agent_files" + File.separator + object.optString("file_key");
        }
    }

    public DownloadStatus FileDownload(String destinationPath, String url) {
        // An empty SSLValidationType array is passed, so no validation type is named for this
        // download.
        DownloadStatus status = DownloadManager.getInstance().downloadFile(url, destinationPath, new SSLValidationType[0]);
        return status;
    }

    /**
     * Returns true when it added or re-attempted a row, even if that download failed, and false
     * when the stored row is current. The three cases are: no row for the URL (download and add a
     * new row); a row with STATUS 0 or with a MODIFIED_TIME that differs from the manifest's
     * (download again and update the row); otherwise nothing. An exception marks the URL as failed
     * in d and returns false.
     */
    public boolean getUrlFromDB(String url, JSONObject object, DataObject d) throws DataAccessException {
        DataObject Data = SyMUtil.getPersistence().get("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"), url, QueryConstants.EQUAL));
        // Merging makes the row visible to later lookups on d, and any changes are saved when the
        // caller persists d.
        d.merge(Data);
        Long customer_id = CustomerInfoUtil.getInstance().getCustomerId(); 
        try {
            if (Data.getRow("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"), url, QueryConstants.EQUAL)) == null) {
                Row newrow = new Row("EDRDOWNLOADURL");
                newrow.set("DOWNLOAD_URL", url);
                // Validates the downloaded file against the manifest's SHA-256 checksum_value
                // before the status is reported.
                DownloadStatus status = DownloadManager.getInstance().downloadSHA256FileWithCheckSumValidation(url, getEDRFileDownaloadPath(object), object.optString("checksum_value"), null, null, null);
                int downloadStatus = status.getStatus();
                if (downloadStatus == 0) {
                    logger.log(Level.SEVERE, "EDR {0} file download success", new Object[]{object.optString("file_key")});
                    newrow.set("STATUS", 1);
                    // EDRDYNAMICFILES and the meta file are touched only on a successful download.
                    updateAndGenerateEdrMetaFileDownload(object,getEDRFileDBDownaloadPath(object,customer_id),customer_id); 
                } else if (downloadStatus != 0) {
                    newrow.set("STATUS", 0);
                    logger.log(Level.SEVERE, "EDR {0} File Download Failed due to {1}", new Object[]{object.optString("file_key"), status.getErrorMessage()});
                }
                newrow.set("FILE_KEY", object.optString("file_key"));
                newrow.set("SAVED_PATH", getEDRFileDownaloadPath(object));
                // Stores the manifest's modified_time, not the current time, so the next run can
                // detect a change. For example, stored 100 and manifest 200 lead to a new download
                // in the branch below.
                newrow.set("MODIFIED_TIME", object.optLong("modified_time"));
                newrow.set("ARCH", object.optString("arch"));
                d.addRow(newrow);
                return true;
            } else if (!Data.isEmpty() && d.getRow("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"), url, QueryConstants.EQUAL)).getInt("STATUS") == 0
                            || (!Data.isEmpty() && d.getRow("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"), url, QueryConstants.EQUAL)).getLong("MODIFIED_TIME") != object.optLong("modified_time")) ) {
                // Download again when the earlier attempt failed or the file has changed
                Row existingRow = Data.getRow("EDRDOWNLOADURL");
                DownloadStatus status = DownloadManager.getInstance().downloadSHA256FileWithCheckSumValidation(url, getEDRFileDownaloadPath(object), object.optString("checksum_value"), null, null, null);
                int downloadStatus = status.getStatus();
                if (downloadStatus == 0) {
                    logger.log(Level.SEVERE, "EDR {0} file download success", new Object[]{object.optString("file_key")});
                    existingRow.set("STATUS", 1);
                    updateAndGenerateEdrMetaFileDownload(object,getEDRFileDBDownaloadPath(object,customer_id),customer_id); 
                } else if (downloadStatus != 0) {
                    existingRow.set("STATUS", 0);
                    logger.log(Level.SEVERE, "EDR {0} File Download Failed due to {1}", new Object[]{object.optString("file_key"), status.getErrorMessage()});
                }
                // The manifest time is stored even when the download fails. The retry then depends
                // on STATUS being 0, not on a time mismatch.
                existingRow.set("MODIFIED_TIME", object.optLong("modified_time"));
                existingRow.set("FILE_KEY", object.optString("file_key"));
                existingRow.set("ARCH", object.optString("arch"));
                d.updateRow(existingRow);               
                return true;
            }
            return false;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in getUrlFromDB",exp);
            // Forces a STATUS 0 row for the URL in d, so the next run's failed-row merge and
            // retryDownload pick it up again.
            addOrUpdateEDRDownloadUrl(url, object, d);
            return false;
        }
    }

    
    /**
     * Upserts the row in d by DOWNLOAD_URL, always with STATUS 0 and the entry's fields. The
     * caller is responsible for persisting d.
     */
    public void addOrUpdateEDRDownloadUrl(String url, JSONObject object, DataObject d) throws DataAccessException
    {
        Row row = d.getRow("EDRDOWNLOADURL", new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"), url, QueryConstants.EQUAL));
        if (row == null) {
            Row newrow = new Row("EDRDOWNLOADURL");
            newrow.set("DOWNLOAD_URL", url);
            newrow.set("STATUS", 0);
            newrow.set("FILE_KEY", object.optString("file_key"));
            newrow.set("SAVED_PATH", getEDRFileDownaloadPath(object));
            newrow.set("MODIFIED_TIME", object.optLong("modified_time"));
            newrow.set("ARCH", object.optString("arch"));
            d.addRow(newrow);
        } else {
            row.set("DOWNLOAD_URL", url);
            row.set("STATUS", 0);
            row.set("FILE_KEY", object.optString("file_key"));
            row.set("SAVED_PATH", getEDRFileDownaloadPath(object));
            row.set("MODIFIED_TIME", object.optLong("modified_time"));
            row.set("ARCH", object.optString("arch"));
            d.updateRow(row);
        }
    }

    /**
     * Failures in either step are logged and not propagated, so the file download still counts as
     * a success for the caller.
     */
    public void updateAndGenerateEdrMetaFileDownload(JSONObject object,String filePath,Long customer_id){
        try {
            addOrUpdateEdrDynamicFileDownload(object,filePath,customer_id);
            generateEDRCoreClientMeta(customer_id);
            
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in updateAndGenerateEdrMetaFileDownload",exp);
        }
   }

    /**
     * Looks up the EDRDYNAMICFILES row by file_key and FILE_PATH, then adds it or updates it.
     * Unlike EDRDOWNLOADURL, MODIFIED_TIME here is the current time. Missing numeric fields such
     * as version become 0 through optLong.
     */
    public void addOrUpdateEdrDynamicFileDownload(JSONObject object,String filePath,Long customer_id){
        try {
            DataObject resultDO = getEDRCoreMetaData(object,filePath);
            if(resultDO.isEmpty()){
                Row metaDataRow = new Row("EDRDYNAMICFILES");
                metaDataRow.set("CHECKSUM_VALUE", object.optString("checksum_value"));
                metaDataRow.set("FILE_KEY", object.optString("file_key"));
                // Recomputes the relative path from the entry and the customer, matching the
                // filePath that callers pass in for the lookup.
                metaDataRow.set("FILE_PATH", getEDRFileDBDownaloadPath(object,customer_id));
                metaDataRow.set("VERSION", object.optLong("version"));
                metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis());
                metaDataRow.set("ARCH", object.optString("arch"));
                metaDataRow.set("MIN_VERSION", object.optLong("min_version"));
                metaDataRow.set("MAX_VERSION", object.optLong("max_version"));
                resultDO.addRow(metaDataRow);
                EDRDBUtil.getPersistenceLite().add(resultDO);
            } else {
                Row metaDataRow = resultDO.getRow("EDRDYNAMICFILES");
                metaDataRow.set("CHECKSUM_VALUE", object.optString("checksum_value"));
                metaDataRow.set("FILE_KEY", object.optString("file_key"));
                metaDataRow.set("FILE_PATH", getEDRFileDBDownaloadPath(object,customer_id));
                metaDataRow.set("VERSION", object.optLong("version"));
                metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis());
                metaDataRow.set("ARCH", object.optString("arch"));
                metaDataRow.set("MIN_VERSION", object.optLong("min_version"));
                metaDataRow.set("MAX_VERSION", object.optLong("max_version"));
                resultDO.updateRow(metaDataRow);
                EDRDBUtil.getPersistenceLite().update(resultDO);
            }
            
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in addOrUpdateEdrMetaFileDownload while updating MetaData",exp);
        }

    }

    /**
     * Reads every EDRDYNAMICFILES row, converts them to JSON and overwrites the meta file at the
     * absolute path. The file is therefore always rebuilt from the whole table, not appended to.
     */
    public void generateEDRCoreClientMeta(Long customer_id)
    {
      try {
        Criteria criteria = null;
        DataObject dataObject = EDRDBUtil.getPersistenceLite().get("EDRDYNAMICFILES", criteria);
        if(dataObject != null)
        {
            String filePath = getEDRMetaFileDBDownloadPath(customer_id);
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(dataObject);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,metaDataJSON.toString().getBytes());
        }
      } catch (Exception exp) {
        logger.log(Level.SEVERE, "Exception occurred in generateEDRCoreClientMeta",exp);
      }
    }

    /**
     * Absolute path of the meta file. getEDRMetaFileDownaloadPath gives the relative client-data
     * form of the same file.
     */
    public String getEDRMetaFileDBDownloadPath(Long customer_id) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customer_id) + File.separator + "edr" + File.separator + "edr-dynamicfiles.json";
    }

    /**
     * Returns null when the query throws, since the exception is only logged.
     */
    private DataObject getEDRCoreMetaData(JSONObject object,String filePath){
        DataObject dataObject = null;
        try {
            Criteria filePathCriteria = new Criteria(Column.getColumn("EDRDYNAMICFILES", "FILE_PATH"),filePath,QueryConstants.EQUAL,false);
            Criteria fileKeyCriteria = new Criteria(Column.getColumn("EDRDYNAMICFILES", "FILE_KEY"),object.optString("file_key"),QueryConstants.EQUAL,false);
            dataObject = EDRDBUtil.getPersistenceLite().get("EDRDYNAMICFILES", fileKeyCriteria.and(filePathCriteria));
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in getEDRCoreMetaData",exp);
        }
        return dataObject;
    }

    public String getEDRMetaFileDownaloadPath(Long customer_id) {
        return"client-data"+File.separator+customer_id +File.separator+"edr"+File.separator+ "edr-dynamicfiles.json";
    }

    /**
     * Acts only when d already holds a row for this entry's download_path, either from the STATUS
     * 0 merge or from an earlier call in the same run. It then hands that row's URL to
     * getUrlFromDB and returns its result.
     */
    public boolean retryDownload(DataObject d,JSONObject obj1) throws DataAccessException{
        Row UrlIteratorRow = d.getRow("EDRDOWNLOADURL",new Criteria(new Column("EDRDOWNLOADURL", "DOWNLOAD_URL"),obj1.optString("download_path"), QueryConstants.EQUAL));
        boolean isChanged = false;
        if(UrlIteratorRow!=null)
        {
            String url = (String) UrlIteratorRow.get("DOWNLOAD_URL");
            isChanged = getUrlFromDB(url,obj1,d);
            return isChanged;
        }
        return false;
    }

    /**
     * Selects the failed (status 0) manifest rows. If at least one exists, it returns the
     * currently configured manifest URL, read again from the API, not the stored
     * DOWNLOAD_PATH_JSON. Otherwise it returns "".
     */
    public String getFailureStatus() throws Exception {
        String str = "";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRFILEDOWNLOAD"));
        Column download_id = new Column("EDRFILEDOWNLOAD", "DOWNLOAD_ID");
        Column download_path = new Column("EDRFILEDOWNLOAD", "DOWNLOAD_PATH_JSON");
        Column status = new Column("EDRFILEDOWNLOAD", "JSON_DOWNLOAD_STATUS");
        sq.addSelectColumn(download_id);
        sq.addSelectColumn(download_path);
        sq.addSelectColumn(status);
        Criteria failedDownload = new Criteria(status, 0, QueryConstants.EQUAL);
        sq.setCriteria(failedDownload);
        DataObject downloadDO = SyMUtil.getPersistence().get(sq);
        if (!downloadDO.isEmpty()) {
            Iterator urlIt = downloadDO.getRows("EDRFILEDOWNLOAD");
            if (urlIt.hasNext()) {
                Row UrlIteratorRow = (Row) urlIt.next();
                String url = EDRApiFactoryProvider.getEDRFileDownloadAPI().getEDRFileDownloadURL();
                return url;
            }
        }
        return str;
    }
    
    
    /**
     * Fetches the bytes at url and checks them against a fixed certificate thumbprint. Only when
     * that check passes is the unsigned payload returned. A failed check, null content or any
     * exception all give null.
     */
    public byte[] verifyandsign(String url) {
        byte[] signedContent = null;
        try {
            signedContent = FileReadAndByteArray(url);
            if (signedContent != null) {
                // A second verifier instance extracts the unsigned content after the first one has
                // confirmed the signature.
                if (new CRTThumbPrintVerifier().verify(signedContent, "9d4b262c221ea23ad8e66c912b58c43156ec255cd3d2e05e0117883f46d8e40d")) {
                    logger.log(Level.INFO, "File verified with MEMeta crt tp");
                    return new CRTThumbPrintVerifier().getUNSignedContent(signedContent);
                } else {
                    logger.log(Level.INFO, "File verify failed with MEMeta crt tp");
                }
            } else
                logger.log(Level.INFO, "File content available to verify with MEMeta crt tp.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while unsigning file with MEMeta crt tp", e);
        }
        return null;
    }


    /**
     * Executes an HTTP request for the given URL with DMHttpClient and returns the whole response
     * body. On an exception it returns an empty array rather than null, so verifyandsign then runs
     * the check on empty content.
     */
    public static byte[] FileReadAndByteArray(String filePath) {
        byte[] data = null;
        
        String urlAddress = filePath;
        try {
            DMHttpClient object = new DMHttpClient();
            DMHttpRequest request = new DMHttpRequest();
            request.url = urlAddress;
            DMHttpResponse res = object.execute(request);
            return getFileAsByteArray(res.responseBodyAsStream);
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while FileReadAndByteArray", e);
            data = new byte[0];
        }
        return data;
    }
    
    /**
     * Copies the stream in 4096-byte chunks until read returns -1. For example, a 10,000-byte body
     * is read as 4096, 4096 and 1808 bytes.
     */
    private static byte[] getFileAsByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; 
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }

        return byteArrayOutputStream.toByteArray();
    }


}
