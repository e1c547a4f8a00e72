/*
 * Combines a process name with its execution-details and file-details beans in a single object.
 */
package com.me.edr.api.v1.model;

public class FinalBean {
        String processName;
        /**
         * Both nested beans are held by reference. A setter replaces the object, and each field is
         * null until it is set.
         */
        ExecutionDetailBean executionDetails;
        FileDetailBean fileDetails;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public ExecutionDetailBean getExecutionDetails() {
        return executionDetails;
    }

    public void setExecutionDetails(ExecutionDetailBean executionDetails) {
        this.executionDetails = executionDetails;
    }

    public FileDetailBean getFileDetails() {
        return fileDetails;
    }

    public void setFileDetails(FileDetailBean fileDetails) {
        this.fileDetails = fileDetails;
    }
}
