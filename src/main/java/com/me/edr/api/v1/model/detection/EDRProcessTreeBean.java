/*
 * Carries the data for one process event: its own numeric ids and its parent's event id, the
 * image's file attributes, hashes and signature data, the command line, and behaviour, MITRE
 * technique, file-operation and alert details. All fields are boxed or object types, so null means
 * a value was never set. Apart from plain accessors, getData copies a fixed subset of the fields
 * into a new HashMap keyed by field name.
 */
package com.me.edr.api.v1.model.detection;

import java.util.ArrayList;
import java.util.HashMap;

public class EDRProcessTreeBean {

    /**
     * Three separate Long ids are kept here: process_event_id, parent_process_event_id and
     * process_id. None is derived from another, and each setter changes only its own field.
     */
    private Long process_event_id;
    private String command_line;
    private String company;
    private String copy_rights;
    private String created_time_str;
    private String description;
    private String digest_algorithm;
    private String file_type_ext;
    private String file_version;
    private String image_path;
    private String internal_name;
    /**
     * This is a boxed Boolean, so a caller that unboxes getIs_signed() into a boolean throws
     * NullPointerException when the value was never set.
     */
    private Boolean is_signed;
    /**
     * The field is named md5Hash in camel case, unlike most fields here, and getData uses the same
     * spelling as its map key, so consumers must look up md5Hash, not md5_hash.
     */
    private String md5Hash;
    private String mime_type;
    private String org_file_name;
    private Long parent_process_event_id;
    private String process_uuid;
    private String product;
    private String product_version;
    private String publisher;
    private String sha1;
    private String sha256;
    private String sha512;
    private String sign_algorithm;
    private Long status;
    private String thumbprint;
    /**
     * susp_reason is a free-form string and is the first entry that getData writes.
     */
    private String susp_reason;
    private Long process_id;
    /**
     * getData reads none of the fields from here down to behaviourInfo; they reach callers only
     * through their own getters.
     */
    private Long behaviourType;
    private Long mitreId;
    /**
     * techniqueId, techniqueName, behaviourDescription and several fields below have no access
     * modifier, so classes in this package can bypass the accessors; the remaining fields are
     * private.
     */
    String techniqueId;
    String techniqueName;
    private String behaviourName;
    String behaviourDescription;
    private Long processBehaviourId;
    private Boolean isMainProcessEvent;
    private Long behaviourEventType;
    Long fileOperation;
    String filePath;
    String completePath;
    Long notifyClass;
    /**
     * mitreTechniqueId and mitreTechniqueName are stored apart from techniqueId and techniqueName,
     * and setting one pair leaves the other pair unchanged.
     */
    String mitreTechniqueId;
    String mitreTechniqueName;
    private String alertType;
    /**
     * This is a raw ArrayList, so the element type is not checked at compile time and callers must
     * cast elements themselves.
     */
    private ArrayList behaviourInfo;

    /**
     * Returns the stored list itself, so changes the caller makes to it are seen through this
     * bean.
     */
    public ArrayList getBehaviourInfo() {
        return behaviourInfo;
    }

    /**
     * Stores the given list reference as it is; null is accepted and later returned by
     * getBehaviourInfo.
     */
    public void setBehaviourInfo(ArrayList behaviourInfo) {
        this.behaviourInfo = behaviourInfo;
    }

    public  Long getBehaviourEventType(){
        return behaviourEventType;
    }

    public String getMitreTechniqueId() {
        return mitreTechniqueId;
    }

    public String getFilePath() {
            return filePath;
        }

    public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

    public String getCompletePath() {
        return completePath;
    }

    public void setCompletePath(String completePath) {
        this.completePath = completePath;
    }

    public Long getFileOperation() {
            return fileOperation;
        }

    public void setFileOperation(Long fileOperation) {
            this.fileOperation = fileOperation;
        }

    public Long getNotifyClass() {
        return notifyClass;
    }

    public void setNotifyClass(Long notifyClass) {
        this.notifyClass = notifyClass;
    }

    public void setMitreTechniqueId(String mitreTechniqueId) {
        this.mitreTechniqueId = mitreTechniqueId;
    }

    public String getMitreTechniqueName() {
        return mitreTechniqueName;
    }

    public void setMitreTechniqueName(String mitreTechniqueName) {
        this.mitreTechniqueName = mitreTechniqueName;
    }

    public String getBehaviourDescription() {
            return behaviourDescription;
        }

    public void setBehaviourDescription(String behaviourDescription) {
            this.behaviourDescription = behaviourDescription;
        }

    public void setBehaviourEventType(Long behaviourEventType) {
        this.behaviourEventType = behaviourEventType;
    }

    public Long getBehaviourType() {
            return behaviourType;
        }

    public String getTechniqueId() {
        return techniqueId;
    }

    public void setTechniqueId(String techniqueId) {
        this.techniqueId = techniqueId;
    }

    public String getTechniqueName() {
        return techniqueName;
    }

    public void setTechniqueName(String techniqueName) {
        this.techniqueName = techniqueName;
    }

    public Long getMitreId() {
            return mitreId;
        }

    public void setMitreId(Long mitreId) {
            this.mitreId = mitreId;
        }

    public void setBehaviourType(Long behaviourType) {
            this.behaviourType = behaviourType;
        }

    public String getBehaviourName() {
            return behaviourName;
        }

    public void setBehaviourName(String behaviourName) {
            this.behaviourName = behaviourName;
        }

    public String getSusp_reason() {
        return susp_reason;
    }

    public void setSusp_reason(String susp_reason) {
        this.susp_reason = susp_reason;
    }

    public Long getProcessBehaviourId() {
        return processBehaviourId;
    }

    public void setProcessBehaviourId(Long processBehaviourId) {
        this.processBehaviourId = processBehaviourId;
    }

    /**
     * Returns the Boolean field as it is, so the result is null when the value was never set.
     */
    public Boolean getIsMainProcessEvent() {
        return isMainProcessEvent;
    }

    public void setIsMainProcessEvent(Boolean isMainProcessEvent) {
        this.isMainProcessEvent = isMainProcessEvent;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    /**
     * Builds a new HashMap on each call, so edits to the returned map do not affect the bean. It
     * copies 17 fields, each under its field name as key: susp_reason, process_id, command_line,
     * created_time_str, description, digest_algorithm, file_type_ext, file_version, image_path,
     * internal_name, is_signed, md5Hash, org_file_name, parent_process_event_id, product,
     * product_version and sha256. HashMap allows null values, so unset fields are stored as null
     * and containsKey is true for all 17 keys.
     */
    public HashMap getData(){
        // This is a raw HashMap, so values keep their boxed types (Long, Boolean or String) and
        // callers must cast them on read.
        HashMap process_bean_map = new HashMap();
        process_bean_map.put("susp_reason",susp_reason);
        process_bean_map.put("process_id",process_id);
        process_bean_map.put("command_line",command_line);
        process_bean_map.put("created_time_str",created_time_str);
        process_bean_map.put("description",description);
        process_bean_map.put("digest_algorithm",digest_algorithm);
        process_bean_map.put("file_type_ext",file_type_ext);
        process_bean_map.put("file_version",file_version);
        process_bean_map.put("image_path",image_path);
        process_bean_map.put("internal_name",internal_name);
        process_bean_map.put("is_signed",is_signed);
        process_bean_map.put("md5Hash",md5Hash);
        process_bean_map.put("org_file_name",org_file_name);
        // The parent's event id is included but process_event_id is not, so a consumer of this map
        // alone cannot see this event's own event id.
        process_bean_map.put("parent_process_event_id",parent_process_event_id);
        process_bean_map.put("product",product);
        process_bean_map.put("product_version",product_version);
        // sha256 is the only hash besides md5Hash that the map carries. sha1, sha512 and
        // thumbprint stay out of the map, as do company, publisher, mime_type and status.
        process_bean_map.put("sha256",sha256);
        return process_bean_map;
    }

    public Long getProcess_id() {
        return process_id;
    }

    public void setProcess_id(Long process_id) {
        this.process_id = process_id;
    }

    public String getCommand_line() {
        return command_line;
    }

    public void setCommand_line(String command_line) {
        this.command_line = command_line;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
    
    public String getCopy_rights() {
		return copy_rights;
	}

	public void setCopy_rights(String copy_rights) {
		this.copy_rights = copy_rights;
	}

	public String getCreated_time_str() {
        return created_time_str;
    }

    public void setCreated_time_str(String created_time_str) {
        this.created_time_str = created_time_str;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDigest_algorithm() {
        return digest_algorithm;
    }

    public void setDigest_algorithm(String digest_algorithm) {
        this.digest_algorithm = digest_algorithm;
    }

    public String getFile_type_ext() {
        return file_type_ext;
    }

    public void setFile_type_ext(String file_type_ext) {
        this.file_type_ext = file_type_ext;
    }

    public String getFile_version() {
        return file_version;
    }

    public void setFile_version(String file_version) {
        this.file_version = file_version;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getInternal_name() {
        return internal_name;
    }

    public void setInternal_name(String internal_name) {
        this.internal_name = internal_name;
    }

    public Boolean getIs_signed() {
        return is_signed;
    }

    public void setIs_signed(Boolean is_signed) {
        this.is_signed = is_signed;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getOrg_file_name() {
        return org_file_name;
    }

    public void setOrg_file_name(String org_file_name) {
        this.org_file_name = org_file_name;
    }

    public Long getParent_process_event_id() {
        return parent_process_event_id;
    }

    public Long getProcess_event_id() {
        return process_event_id;
    }

    public void setParent_process_event_id(Long parent_process_event_id) {
        this.parent_process_event_id = parent_process_event_id;
    }

    public void setProcess_event_id(Long process_event_id) {
        this.process_event_id = process_event_id;
    }

    /**
     * process_uuid is a string id kept apart from the numeric ids, and getData does not include
     * it.
     */
    public String getProcess_uuid() {
        return process_uuid;
    }

    public void setProcess_uuid(String process_uuid) {
        this.process_uuid = process_uuid;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct_version() {
        return product_version;
    }

    public void setProduct_version(String product_version) {
        this.product_version = product_version;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getSha512() {
        return sha512;
    }

    public void setSha512(String sha512) {
        this.sha512 = sha512;
    }

    public String getSign_algorithm() {
        return sign_algorithm;
    }

    public void setSign_algorithm(String sign_algorithm) {
        this.sign_algorithm = sign_algorithm;
    }

    /**
     * Returns the boxed status, which is null until setStatus is called.
     */
    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }
}
