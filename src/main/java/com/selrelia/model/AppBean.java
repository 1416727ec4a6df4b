/*
 * One package of the store server's force-install list, with the fields an install task needs.
 */
package com.selrelia.model;

/**
 * AppSdkService.downloadAndInstall(AppBean, int) copies twelve of these fields into an
 * InstallTaskBean constructor, sets noRemove and md5 on it afterwards, and then installs the
 * package as a silent push. Boxed types let a field missing from the server's answer stay null
 * instead of becoming 0.
 */
public class AppBean {
	private Integer softwareId;
	/**
	 * The version id also prefixes the downloaded file's name. For example, version 42 of
	 * "app.msi" is stored as "42_app.msi" in the temp directory.
	 */
	private Integer softwareVersionId;
	/**
	 * Replaced on the InstallTaskBean by the local temp path once the download succeeds, so the
	 * value held here is never what gets installed.
	 */
	private String file;
	private String displayName;
	private String displayVersion;
	/**
	 * Copied along, but the push path passes isSilent = true whatever this holds.
	 */
	private Integer silentInstall;
	private Integer updateInstall;
	private String launchPath;
	private Integer zipSoftwareFlag;
	private String unzipDirectory;
	private String targetUnzipDirectory;
	private Integer softwareExecType;
	private Integer noRemove;
	/**
	 * Passed to crossPlatformService.download as the hash that the downloaded file is checked
	 * against.
	 */
	private String md5;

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
	public Integer getUpdateInstall() {
		return updateInstall;
	}
	public void setUpdateInstall(Integer updateInstall) {
		this.updateInstall = updateInstall;
	}
	public String getLaunchPath() {
		return launchPath;
	}
	public void setLaunchPath(String launchPath) {
		this.launchPath = launchPath;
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
	public void setTargetUnzipDirectory(String targetUnzipDirectory) {
		this.targetUnzipDirectory = targetUnzipDirectory;
	}
	public Integer getSoftwareExecType() {
		return softwareExecType;
	}
	public void setSoftwareExecType(Integer softwareExecType) {
		this.softwareExecType = softwareExecType;
	}
	public Integer getNoRemove() {
		return noRemove;
	}
	public void setNoRemove(Integer noRemove) {
		this.noRemove = noRemove;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
