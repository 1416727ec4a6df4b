/*
 * Pairs a code and a message with the software and version ids, plus four optional unzip settings:
 * the flag, source directory, target directory and folder path.
 */
package com.selrelia.model;

public class StoreInstallDataBean {

	private Integer code;
	private String msg;
	private Integer softwareId;
	private Integer softwareVersionId;
	
	private Integer zipSoftwareFlag;
	private String unzipDirectory;
	private String targetUnzipDirectory;
	private String unzipFolderPath;
	
	/**
	 * Leaves all eight fields null.
	 */
	public StoreInstallDataBean(){}
	
	/**
	 * Fills only code, msg and the two ids; the four unzip fields stay null until their setters
	 * run.
	 */
	public StoreInstallDataBean(Integer code, String msg, Integer softwareId, Integer softwareVersionId) {
		super();
		this.code = code;
		this.msg = msg;
		this.softwareId = softwareId;
		this.softwareVersionId = softwareVersionId;
	}
	/**
	 * code is an Integer, so callers comparing it must handle null, as left by the no-argument
	 * constructor.
	 */
	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public Integer getSoftwareId() {
		return softwareId;
	}
	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}
	public Integer getSoftwareVersionId() {
		return softwareVersionId;
	}
	public void setSoftwareVersionId(Integer softwareVersionId) {
		this.softwareVersionId = softwareVersionId;
	}

	public Integer getZipSoftwareFlag() {
		return zipSoftwareFlag;
	}

	public void setZipSoftwareFlag(Integer zipSoftwareFlag) {
		this.zipSoftwareFlag = zipSoftwareFlag;
	}

	public String getUnzipDirectory() {
		return unzipDirectory;
	}

	public void setUnzipDirectory(String unzipDirectory) {
		this.unzipDirectory = unzipDirectory;
	}

	public String getTargetUnzipDirectory() {
		return targetUnzipDirectory;
	}

	/**
	 * Stores the target as given; unlike the longer InstallTaskBean constructors, nothing here
	 * falls back to unzipDirectory when the target is null or empty.
	 */
	public void setTargetUnzipDirectory(String targetUnzipDirectory) {
		this.targetUnzipDirectory = targetUnzipDirectory;
	}

	public String getUnzipFolderPath() {
		return unzipFolderPath;
	}

	public void setUnzipFolderPath(String unzipFolderPath) {
		this.unzipFolderPath = unzipFolderPath;
	}
	
}
