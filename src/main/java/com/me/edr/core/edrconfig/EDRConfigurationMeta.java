/*
 * Fixed catalogue of EDR config types, each carrying the same five values that
 * populateEdrConfigType reads from an EDRConfigTypeMeta row: id, name, description, folder name
 * and file name.
 */
package com.me.edr.core.edrconfig;

public enum EDRConfigurationMeta {
	
	/**
	 * The only constant; its folder and file names supply the config's storage location.
	 */
	ARW(8000,"RANSOMWARE_SELECTIVE_CONFIG","ENABLE/DISABLE SELECTIVE RESOURCE","ARW","ransomware_selective.json");
	private long configTypeID;
	private String configName;
	private String configDesc;
	private String folderName;
	private String fileName;
	
	EDRConfigurationMeta(long configTypeID,String configName,String configDesc,String folderName,String fileName){
		this.configTypeID = configTypeID;
		this.configName = configName;
		this.configDesc = configDesc;
		this.folderName = folderName;
		this.fileName = fileName;
	}

	public long getConfigTypeID() {
		return configTypeID;
	}

	public String getConfigName() {
		return configName;
	}

	public String getConfigDesc() {
		return configDesc;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getFileName() {
		return fileName;
	}

}
