/*
 * Turns an uploaded CSV of exclusion rules into EDRExclusionBean objects for one customer. Each
 * row's TYPE is mapped to a code by getExclusionType, its VALUE and allowed paths are checked by
 * patternValidator, and one bean is built per row. The whole list is then checked against the
 * customer's existing rules, and any bad row or duplicate throws, so a partial list is never
 * returned.
 */
package com.me.edr.core.Exclusion;

import com.adventnet.ds.query.QueryConstructionException;
import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRExclusionAllowedPathBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;

public class EDRExclusionCSVHandler {
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    private static EDRExclusionCSVHandler handler;

    /**
     * Builds the shared instance on the first call and returns that same instance afterwards; the
     * class keeps no instance fields.
     */
    public static EDRExclusionCSVHandler getInstance() {
        if (handler == null) {
            handler = new EDRExclusionCSVHandler();
        }
        return handler;
    }

    // Hard coded CSV column headers
    public ArrayList getCSVHeaders() {
        // Returns a new list on each call, in the column order that getChildTableDetailsArray
        // reads by position. That method skips the header row without comparing it to this list.
        ArrayList allowedColList = new ArrayList();
        allowedColList.add("TYPE");
        allowedColList.add("VALUE");
        allowedColList.add("PE_INTERNAL_NAME");
        allowedColList.add("ALLOWED_PATH");
        return allowedColList;

    }

    /**
     * Consumes the reader fully. The result is a raw list of EDRExclusionBean in file order, one
     * per data row.
     */
    public ArrayList getChildTableDetailsArray(BufferedReader reader, ContainerRequestContext requestContext)
            throws APIException, QueryConstructionException   {

        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);

        EDRExclusionConfigHandler exclusionCfgHandler = new EDRExclusionConfigHandler();

        Iterator<String> recordIterator = reader.lines().iterator();
        ArrayList exclusionBeanArray = new ArrayList();

        List exclusion_data;
        List allowed_path;

        // Skip the header part
        if (recordIterator.hasNext()) {
            recordIterator.next();
        }

        while (recordIterator.hasNext() ){
            // This is a plain comma split with no quoting, and String.split drops trailing empty
            // fields. So "SHA256,<hash>,name," gives three fields, and a blank line gives one
            // field and fails the size check.
            List javaList = Arrays.asList(recordIterator.next().split(","));
            if (javaList.size() < 3) {
                throw new EDRAPIException("EDRCOMMON001", "The file format should like TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
            }
            
            // Every field from the fourth on is an allowed path; for example,
            // ExecutablePath,\a.exe,n,\p,\q yields two paths. The copy detaches them from the
            // fixed-size list returned by Arrays.asList.
            exclusion_data = javaList.subList(0, 3);
            allowed_path = new ArrayList(javaList.subList(3, javaList.size()));
            
            // TYPE is lowercased but not trimmed, so a space beside it fails the match; VALUE and
            // PE_INTERNAL_NAME are trimmed.
            Integer exclusionType = getExclusionType(exclusion_data.get(0).toString());
            String  exclusionValue = exclusion_data.get(1).toString().trim();
            String  peInternalName = exclusion_data.get(2).toString().trim();
            if (!patternValidator(exclusionValue, exclusionType)){
                throw new EDRAPIException("EDREX0002", "ExclusionValue(" + exclusionValue + ") doesn't matched with the pattern " + exclusion_data.get(0));
            }

            EDRExclusionBean exclusionBean = new EDRExclusionBean();

            exclusionBean.setExclusion_type(exclusionType);
            exclusionBean.setExclusion_value(exclusionValue);
            exclusionBean.setPe_internal_name(peInternalName);

            List<EDRExclusionAllowedPathBean> allowedPathBeans = new ArrayList<>();
            for (int i=0; i<allowed_path.size(); i++){
                String path = allowed_path.get(i).toString().trim();
                // Every path is checked with the executable-path pattern (code 3), whatever the
                // row's type, and one bad path rejects the upload.
                if(!patternValidator(path, 3)){
                    throw new APIException("GENERIC0005","Uploaded CSV contains some miss-matched allowedPath values", new String[0]);
                }
                EDRExclusionAllowedPathBean allowedPathBean = new EDRExclusionAllowedPathBean();
                allowedPathBean.setIscustomToken(Boolean.TRUE);
                allowedPathBean.setValue(path);

                allowedPathBeans.add(allowedPathBean);
            }
            exclusionBean.setAllowed_path(allowedPathBeans);
            exclusionBeanArray.add(exclusionBean);
        }

        // Runs once over all parsed rows, so a duplicate anywhere rejects the whole file.
        if (exclusionCfgHandler.isDataAlreadyPresent(exclusionBeanArray, customerID, null)) {
            logger.log(Level.SEVERE, "--Rule already added(CSV)--");
            throw new EDRAPIException("EDREX0001", "Rule already added");
        }
        return exclusionBeanArray;
    }

    // validation functions
    private Integer getExclusionType(String typeStr) throws EDRAPIException{
        // Uses a root-locale case fold: SignerCertificate maps to 1, SHA256 to 2 and
        // ExecutablePath to 3.
        typeStr = typeStr.toLowerCase(Locale.ROOT);
        Integer type;
        switch (typeStr) {
            case "signercertificate":
                type = 1;
                break;
            case "sha256":
                type =  2;
                break; 
            case "executablepath":
                type = 3;
                break;
            default:
                logger.log(Level.INFO,"TYPE mis match error. Only SignerCertificate, SHA256, ExecutablePath are allowed");
                logger.log(Level.INFO,"The file format should like TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
                throw new EDRAPIException("EDRCOMMON001", "TYPE mis match error. Only SignerCertificate, SHA256, ExecutablePath are allowed, and the file format should like TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
        }
        return type;
    }

    // Set pattern according to given type
    private boolean patternValidator(String value, Integer type) throws EDRAPIException{
        String pattern;
        if (type == 1) {
            pattern = "^[A-Fa-f0-9]{40}$";
        } else if (type == 2) {
            pattern = "^[A-Fa-f0-9]{64}$";
        } else if (type == 3) {
            // Matches an optional drive letter and colon, one or more backslash-led segments, and
            // an optional dot followed by three or more word characters. The dot is not in the
            // segment set, so it can appear only in that final suffix.
            pattern = "^([A-z]:)?(\\\\[\\w-()!$%^ &@#]+)+(\\.[\\w]{3,})?$";
        } else {
            logger.log(Level.INFO,"Unknown type. Type should like TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
            throw new EDRAPIException("EDRCOMMON001", "Unknown type. Type should like TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
        }
        Boolean result;
        
        // Any exception while compiling or matching is logged and rethrown as EDRCOMMON001, naming
        // the value and the type code.
        try {
            result = Pattern.matches(pattern, value);
        } catch (Exception e) {
            logger.log(Level.INFO,"The given value '{0}' did not matched with the pattern of '{1}'.", new Object[]{value, type});
            throw new EDRAPIException("EDRCOMMON001", "The given value '" + value + "' did not matched with the pattern of '" + type + "'.");
        }
        return result;
    }

    
}
