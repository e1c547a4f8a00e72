/*
 * Stores process image details in EDRProcessInfo rows for one customer and returns a map from each
 * stored hash to its PROCESS_ID. The input JSON maps SHA-256 hashes to Base64-encoded protobuf
 * values. addOrUpdateEDRProcessInfo splits the hashes into batches. For each batch, one query
 * fetches the existing rows for those hashes and this customer, missing hashes get new rows,
 * existing rows are refreshed unless already marked successful, and the batch is persisted in one
 * update. The map is an instance field filled after each batch, so it grows across batches and
 * repeated calls.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.InvalidProtocolBufferException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.proto.IocEvent;
import com.me.edr.core.util.EDRDBUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRProcessInfoHandler {
	
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	
	private JSONObject processImageJson = new JSONObject();
	/**
	 * Filled by populateProcessIdMap after every batch and returned to the caller as this same
	 * instance.
	 */
	private HashMap<String, Long> processIdMap = new HashMap<String, Long>();
	private Long customerId;

	public EDRProcessInfoHandler(JSONObject processImageJson, Long customerId) {
		this.processImageJson = processImageJson;
		this.customerId = customerId;
	}
	
	public HashMap<String, Long> addOrUpdateEDRProcessInfo() {
		List<String> sha256Set = new ArrayList<String>();
		// Keys are copied into a list so subList can slice them by index.
		sha256Set.addAll(processImageJson.keySet());
		int size = sha256Set.size();
		// Process the hashes in batches of 50, from the end of the list
		do {
			// With 120 hashes the slices are [70,120), [20,70) and [0,20), and the loop stops once
			// size reaches 0; with no hashes one empty slice is still processed.
			final int startIndex = size - 50;
			final int endIndex = size - 1;
			size = (startIndex >= 0) ? startIndex : 0;
			List<String> subSha256Set = sha256Set.subList(size, endIndex+1);
			addOrUpdateEDRProcessInfoDO(subSha256Set);
		} while (size > 0);
		
		
		return processIdMap;
	}

	private void addOrUpdateEDRProcessInfoDO(List processList) {
		// A failure in one batch is logged and swallowed, so that batch's hashes are missing from
		// the returned map while other batches still commit.
		try {
			DataObject DO = getProcessDO(processList);
			Iterator processItem = processList.iterator();
			while (processItem.hasNext()) {
				String process256Id = (String) processItem.next();
				Row processRow = DO.getRow("EDRProcessInfo",
						getProcessSHA256Criteria(process256Id));

				// A hash with no stored row for this customer gets a new row built from its JSON
				// entry.
				if (processRow == null) {
					processRow = new Row("EDRProcessInfo");
					populateRowFromJSON(process256Id, processRow);
					DO.addRow(processRow);
				} else {
					int status = (int) processRow.get("STATUS");
					// STATUS 1 is written when the agent reported Success, so such rows are left
					// unchanged and only other rows are overwritten with the latest details.
					if (status != 1) {
						populateRowFromJSON(process256Id, processRow);
						DO.updateRow(processRow);
					}
				}
			}
			// Ids are read from the DataObject returned by update rather than from the one built
			// above.
			DO = SyMUtil.getPersistence().update(DO);
			populateProcessIdMap(DO);

		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while adding edr process Info ", e);
		}
	}

	private void populateProcessIdMap(DataObject aDo) {
		try {
			// Every EDRProcessInfo row in the batch is mapped, including fetched rows that were
			// left unchanged.
			Iterator rowItem = aDo.getRows("EDRProcessInfo");
			while (rowItem.hasNext()) {
				Row row = (Row) rowItem.next();
				processIdMap.put((String) row.get("SHA256"), (Long) row.get("PROCESS_ID"));
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, " Exception while populateProcessIdMap ", e);
		}
	}

	private void populateRowFromJSON(String process256Id, Row processRow) throws InvalidProtocolBufferException {
		// A Base64 decode or protobuf parse failure for any hash aborts the whole batch through
		// the caller's catch.
		byte[] processImgStr = Base64.getDecoder().decode(processImageJson.getString(process256Id));
		IocEvent.ProcessImageDetails processImageDetails = IocEvent.ProcessImageDetails.parseFrom(processImgStr);
		processRow.set("PUBLISHER", processImageDetails.getPublisher());
		processRow.set("DIGEST_ALGORITHM", processImageDetails.getDigestAlgorithm());
		processRow.set("PERMISSION", processImageDetails.getPermission());
		processRow.set("COMPANY", processImageDetails.getCompany());
		processRow.set("DESCRIPTION", processImageDetails.getDescription().toStringUtf8());
		processRow.set("PRODUCT", processImageDetails.getProduct().toStringUtf8());
		processRow.set("INTERNAL_NAME", processImageDetails.getInternalName());
		processRow.set("COPY_RIGHTS", processImageDetails.getCopyRights().toStringUtf8());
		processRow.set("ORG_FILE_NAME", processImageDetails.getOrgfilename());
		processRow.set("PRODUCT_VERSION", processImageDetails.getProductVersion());
		processRow.set("FILE_VERSION", processImageDetails.getFileVersion());
		processRow.set("MIME_TYPE", processImageDetails.getMimetype());
		processRow.set("FILE_TYPE_EXT", processImageDetails.getFiletypeext());
		processRow.set("MD5HASH", processImageDetails.getMD5LEBuffer());
		processRow.set("SHA1", processImageDetails.getSHA1Buffer());
		processRow.set("SHA256", processImageDetails.getSHA256Buffer());
		processRow.set("SHA512", processImageDetails.getSHA512Buffer());
		processRow.set("THUMBPRINT", processImageDetails.getThumbprint());
		processRow.set("SIGN_ALGORITHM", processImageDetails.getSignAlg());
		processRow.set("FILE_TYPE", processImageDetails.getFiletype());
		processRow.set("MACHINE_TYPE", processImageDetails.getMachineType());
		processRow.set("BINARY_TYPE", processImageDetails.getBinaryType());
		processRow.set("CUSTOMER_ID", customerId);
		processRow.set("IS_SIGNED", processImageDetails.getSigntype() == 1);
		String status = processImageDetails.getStatus();
		// Matching is case-insensitive, and any Status other than Success stores 2.
		if ("Success".equalsIgnoreCase(status)) {
			processRow.set("STATUS", 1);
		} else {
			processRow.set("STATUS", 2);
		}
	}

	private Criteria getProcessSHA256Criteria(String sha256) {
		return new Criteria(new Column("EDRProcessInfo", "SHA256"), sha256,
				0, false);
	}

	private DataObject getProcessDO(List processList) throws DataAccessException {
		// Combines the hash criteria for the batch with this customer's id, so a single query
		// returns the batch's existing rows.
		Criteria c256 = EDRDBUtil.getInstance().getNestedCriteria(processList,
				"EDRProcessInfo", "SHA256");

		Criteria cCustomerId = new Criteria(new Column("EDRProcessInfo", "CUSTOMER_ID"),
				this.customerId, 0);
		DataObject DO = null;
		try {
			DO = SyMUtil.getPersistence().get("EDRProcessInfo",
					c256.and(cCustomerId));
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, " Exception while getting edr process Info DO ", e);
			// Rethrown so the caller skips the batch instead of working on a null DataObject.
			throw e;
		}
		return DO;
	}
}
