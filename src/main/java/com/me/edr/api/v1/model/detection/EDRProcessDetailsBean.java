package com.me.edr.api.v1.model.detection;

import com.me.edr.api.v1.model.BehaviourBean;

// The process event (EDRProcessEventDetailsBean) with its image details (the EDRProcessInfo columns), child count and MITRE info
public class EDRProcessDetailsBean extends EDRProcessEventDetailsBean {
    String product;
    String publisher;
    String company;
    String description;
    String internal_name;
    String copy_rights;
    String org_file_name;
    String product_version;
    String mime_type;
    String file_version;
    String permission;
    String digest_algorithm;
    String md5_hash;
    String sha1;
    String sha256;
    String sha512;
    String thumb_print;
    Boolean is_signed;
    String sign_algorithm;
    String file_type_ext;
    String file_type;
    Integer binary_type;
    Integer machine_type;
    Long customer_id;
    Integer status;
    int childEventsCount;
    BehaviourBean mitreInfo;

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInternal_name() {
        return internal_name;
    }

    public void setInternal_name(String internal_name) {
        this.internal_name = internal_name;
    }

    public String getCopy_rights() {
        return copy_rights;
    }

    public void setCopy_rights(String copy_rights) {
        this.copy_rights = copy_rights;
    }

    public String getOrg_file_name() {
        return org_file_name;
    }

    public void setOrg_file_name(String org_file_name) {
        this.org_file_name = org_file_name;
    }

    public String getProduct_version() {
        return product_version;
    }

    public void setProduct_version(String product_version) {
        this.product_version = product_version;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getFile_version() {
        return file_version;
    }

    public void setFile_version(String file_version) {
        this.file_version = file_version;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDigest_algorithm() {
        return digest_algorithm;
    }

    public void setDigest_algorithm(String digest_algorithm) {
        this.digest_algorithm = digest_algorithm;
    }

    public String getMd5_hash() {
        return md5_hash;
    }

    public void setMd5_hash(String md5_hash) {
        this.md5_hash = md5_hash;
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

    public String getThumb_print() {
        return thumb_print;
    }

    public void setThumb_print(String thumb_print) {
        this.thumb_print = thumb_print;
    }

    public Boolean getIs_signed() {
        return is_signed;
    }

    public void setIs_signed(Boolean is_signed) {
        this.is_signed = is_signed;
    }

    public String getSign_algorithm() {
        return sign_algorithm;
    }

    public void setSign_algorithm(String sign_algorithm) {
        this.sign_algorithm = sign_algorithm;
    }

    public String getFile_type_ext() {
        return file_type_ext;
    }

    public void setFile_type_ext(String file_type_ext) {
        this.file_type_ext = file_type_ext;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public Integer getBinary_type() {
        return binary_type;
    }

    public void setBinary_type(Integer binary_type) {
        this.binary_type = binary_type;
    }

    public Integer getMachine_type() {
        return machine_type;
    }

    public void setMachine_type(Integer machine_type) {
        this.machine_type = machine_type;
    }

    public Long getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(Long customer_id) {
        this.customer_id = customer_id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getChildEventsCount() {
        return childEventsCount;
    }

    public void setChildEventsCount(int childEventsCount) {
        this.childEventsCount = childEventsCount;
    }

    public BehaviourBean getMitreInfo() {
        return mitreInfo;
    }

    public void setmitreInfo(BehaviourBean mitreInfo) {
        this.mitreInfo = mitreInfo;
    }
}
