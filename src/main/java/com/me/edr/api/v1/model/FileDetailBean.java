/*
 * Holds a file's original name, image path, SHA-256 value, publisher and product, all as strings.
 */
package com.me.edr.api.v1.model;

public class FileDetailBean {
        String orgFileName;
        String imagePath;
        /**
         * The hash is stored exactly as given. Nothing here checks its length, its case or whether
         * it is hex.
         */
        String sha256;
        String publisher;
        String product;

    public String getOrgFileName() {
        return orgFileName;
    }

    public void setOrgFileName(String orgFileName) {
        this.orgFileName = orgFileName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }


    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
