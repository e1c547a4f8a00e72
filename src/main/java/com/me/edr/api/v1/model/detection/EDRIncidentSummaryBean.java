package com.me.edr.api.v1.model.detection;

public class EDRIncidentSummaryBean {
    String incidentName;
    String lastDetectionTime;
    Integer incidentStatus;
    Integer incidentTicketStatus;
    String incidentRemarks;
    String firstInfectedTime;
    String firstInfectedDevice;
    String processSigned;
    String signAlgorithm;
    String signerName;
    String processSHA256;
    String company;
    String product;
    String description;
    String fileType;
    String productVersion;
    String fileOriginalName;
    String internalName;
    String copyRights;
    int infectedComponentsCount;
    int alertsCount;
    String detectionSource;
    String severity;

    public String getIncidentName() {
        return incidentName;
    }

    public void setIncidentName(String incidentName) {
        this.incidentName = incidentName;
    }

    public String getLastDetectionTime() {
        return lastDetectionTime;
    }

    public void setLastDetectionTime(String lastDetectionTime) {
        this.lastDetectionTime = lastDetectionTime;
    }

    public Integer getIncidentStatus() {
        return incidentStatus;
    }

    public void setIncidentStatus(Integer incidentStatus) {
        this.incidentStatus = incidentStatus;
    }

    public Integer getIncidentTicketStatus() {
        return incidentTicketStatus;
    }

    public void setIncidentTicketStatus(Integer incidentTicketStatus) {
        this.incidentTicketStatus = incidentTicketStatus;
    }

    public String getIncidentRemarks() {
        return incidentRemarks;
    }

    public void setIncidentRemarks(String incidentRemarks) {
        this.incidentRemarks = incidentRemarks;
    }

    public String getFirstInfectedTime() {
        return firstInfectedTime;
    }

    public void setFirstInfectedTime(String firstInfectedTime) {
        this.firstInfectedTime = firstInfectedTime;
    }

    public String getFirstInfectedDevice() {
        return firstInfectedDevice;
    }

    public void setFirstInfectedDevice(String firstInfectedDevice) {
        this.firstInfectedDevice = firstInfectedDevice;
    }

    public String getProcessSigned() {
        return processSigned;
    }

    public void setProcessSigned(String processSigned) {
        this.processSigned = processSigned;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getProcessSHA256() {
        return processSHA256;
    }

    public void setProcessSHA256(String processSHA256) {
        this.processSHA256 = processSHA256;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getFileOriginalName() {
        return fileOriginalName;
    }

    public void setFileOriginalName(String fileOriginalName) {
        this.fileOriginalName = fileOriginalName;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getCopyRights() {
        return copyRights;
    }

    public void setCopyRights(String copyRights) {
        this.copyRights = copyRights;
    }

    public int getInfectedComponentsCount() {
        return infectedComponentsCount;
    }

    public void setInfectedComponentsCount(int infectedComponentsCount) {
        this.infectedComponentsCount = infectedComponentsCount;
    }

    public int getAlertsCount() {
        return alertsCount;
    }

    public void setAlertsCount(int alertsCount) {
        this.alertsCount = alertsCount;
    }

    public String getDetectionSource() {
        return detectionSource;
    }

    public void setDetectionSource(String detectionSource) {
        this.detectionSource = detectionSource;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
