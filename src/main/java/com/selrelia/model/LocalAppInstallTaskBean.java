/*
 * Holds a reduced set of install-task data: the software and version ids, the file, the display
 * name and version, the silent-install flag, and custom shortcut and exe names. It has only the
 * default constructor, so every field stays null until its setter runs, and each getter returns
 * its field unchanged.
 */
package com.selrelia.model;

public class LocalAppInstallTaskBean {
	private Integer softwareId;
	private Integer softwareVersionId;
	private String file;
	private String displayName;
	private String displayVersion;
	private Integer silentInstall;// 软件是否支持静默安装
	private String lnkName;// 自定义名称
	private String exeName;// 自定义exe名称
	/**
	 * The ids are Integers, so an unset id reads back as null, and unboxing it into an int would
	 * throw NullPointerException.
	 */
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
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDisplayVersion() {
		return displayVersion;
	}
	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}
	public Integer getSilentInstall() {
		return silentInstall;
	}
	public void setSilentInstall(Integer silentInstall) {
		this.silentInstall = silentInstall;
	}
	public String getLnkName() {
		return lnkName;
	}
	public void setLnkName(String lnkName) {
		this.lnkName = lnkName;
	}
	public String getExeName() {
		return exeName;
	}
	public void setExeName(String exeName) {
		this.exeName = exeName;
	}
	
	
}
