/*
 * Carries one software install task as a mutable bean: the software and version ids, the file and
 * display data, install flags held as nullable Integers, zip and unzip directories, shortcut and
 * icon names, and result fields. Every field is a boxed type or a reference, and each starts null
 * unless a constructor or setter fills it. The two longest constructors also fill the unzip
 * settings, and when no target unzip directory is given they reuse unzipDirectory as the target.
 * Setters apply no such rule; each getter and setter only reads or writes its own field.
 */
package com.selrelia.model;

public class InstallTaskBean {
	
	private String softwareName;
	private Integer softwareId;
	private Integer softwareVersionId;
	private String file;
	private String displayName;
	private String displayVersion;
	/**
	 * silentInstall, updateInstall, zipSoftwareFlag, unzipType, localInstallFlag and noRemove are
	 * Integers rather than booleans, so null (unset) is kept distinct from any numeric value.
	 */
	private Integer silentInstall;
	private Integer updateInstall;
	private String launchPath;
	private String createDate;
	private String modDate;
	private Integer zipSoftwareFlag;
	private String unzipDirectory;
	private String targetUnzipDirectory;
	
	private String unzipFolderPath;
	private Integer unzipType;
	private Integer localInstallFlag;
	private String lnkName;
	private String exeName;
	private String installDate;
	/**
	 * updateTime is a Long while createDate, modDate and installDate are Strings, so the time
	 * values on this bean are not held in one form.
	 */
	private Long updateTime;
	private String displayIcon;
	private Integer estimatedSize;
	private Integer softwareExecType;
	
	/**
	 * No constructor sets resultCode or resultDesc; they stay null until setResultCode and
	 * setResultDesc are called.
	 */
	private Integer resultCode;
	private String resultDesc;
	private String shortcutUrl;
	private String icon;
	
	private String iconName;
	
	private Integer noRemove;

	private String cmd;
	
	/**
	 * Declared as Object, so any value can be stored here and readers must check and cast its
	 * runtime type themselves.
	 */
	private Object ext;
	
	private String md5;
	
	
	
	/**
	 * Leaves every field null; the bean is then filled field by field through the setters.
	 */
	public InstallTaskBean() {
		super();
	}
	
	/**
	 * Sets only the six given fields; the unzip settings, launchPath, updateInstall, softwareName
	 * and the rest stay null, and no target-directory fallback runs here.
	 */
	public InstallTaskBean(Integer softwareId, Integer softwareVersionId, String file, String displayName,
			String displayVersion, Integer silentInstall) {
		super();
		this.softwareId = softwareId;
		this.softwareVersionId = softwareVersionId;
		this.file = file;
		this.displayName = displayName;
		this.displayVersion = displayVersion;
		this.silentInstall = silentInstall;
	}
	
	/**
	 * Copies all eleven arguments, then fills targetUnzipDirectory from unzipDirectory when the
	 * target is missing.
	 */
	public InstallTaskBean(Integer softwareId, Integer softwareVersionId, String file, String displayName,
			String displayVersion, Integer silentInstall, Integer updateInstall, String launchPath,
			Integer zipSoftwareFlag, String unzipDirectory, String targetUnzipDirectory) {
		super();
		this.softwareId = softwareId;
		this.softwareVersionId = softwareVersionId;
		this.file = file;
		this.displayName = displayName;
		this.displayVersion = displayVersion;
		this.silentInstall = silentInstall;
		this.updateInstall = updateInstall;
		this.launchPath = launchPath;
		this.zipSoftwareFlag = zipSoftwareFlag;
		this.unzipDirectory = unzipDirectory;
		this.targetUnzipDirectory = targetUnzipDirectory;
		
		// The fallback fires only when the target is null or empty and unzipDirectory is
		// non-empty. Target "" with unzipDirectory "/opt/apps" gives the target "/opt/apps".
		// Target null with unzipDirectory "" leaves the target null. A non-empty target is always
		// kept.
		if(targetUnzipDirectory==null||targetUnzipDirectory.isEmpty()){
			if(unzipDirectory!=null&&!unzipDirectory.isEmpty()){
				this.targetUnzipDirectory = unzipDirectory;
			}
		}
	}

	/**
	 * Makes the same eleven assignments and runs the same fallback as the constructor above, plus
	 * softwareExecType; the fallback reads only the two directory arguments, so assigning
	 * softwareExecType after it changes nothing.
	 */
	public InstallTaskBean(Integer softwareId, Integer softwareVersionId, String file, String displayName,
			String displayVersion, Integer silentInstall, Integer updateInstall, String launchPath,
			Integer zipSoftwareFlag, String unzipDirectory, String targetUnzipDirectory, Integer softwareExecType) {
		super();
		this.softwareId = softwareId;
		this.softwareVersionId = softwareVersionId;
		this.file = file;
		this.displayName = displayName;
		this.displayVersion = displayVersion;
		this.silentInstall = silentInstall;
		this.updateInstall = updateInstall;
		this.launchPath = launchPath;
		this.zipSoftwareFlag = zipSoftwareFlag;
		this.unzipDirectory = unzipDirectory;
		this.targetUnzipDirectory = targetUnzipDirectory;
		
		if(targetUnzipDirectory==null||targetUnzipDirectory.isEmpty()){
			if(unzipDirectory!=null&&!unzipDirectory.isEmpty()){
				this.targetUnzipDirectory = unzipDirectory;
			}
		}
		this.softwareExecType = softwareExecType;
	}

	public String getSoftwareName() {
		return softwareName;
	}
	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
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
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getModDate() {
		return modDate;
	}
	public void setModDate(String modDate) {
		this.modDate = modDate;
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
	 * Stores the value as given; unlike the constructors, an empty target is not replaced with
	 * unzipDirectory, and a later change to unzipDirectory does not update this field.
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
	public Integer getUnzipType() {
		return unzipType;
	}
	public void setUnzipType(Integer unzipType) {
		this.unzipType = unzipType;
	}
	public Integer getLocalInstallFlag() {
		return localInstallFlag;
	}
	public void setLocalInstallFlag(Integer localInstallFlag) {
		this.localInstallFlag = localInstallFlag;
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
	public String getInstallDate() {
		return installDate;
	}
	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}
	public Long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
	public String getDisplayIcon() {
		return displayIcon;
	}
	public void setDisplayIcon(String displayIcon) {
		this.displayIcon = displayIcon;
	}
	public Integer getSoftwareExecType() {
		return softwareExecType;
	}
	public void setSoftwareExecType(Integer softwareExecType) {
		this.softwareExecType = softwareExecType;
	}
	public Integer getEstimatedSize() {
		return estimatedSize;
	}
	public void setEstimatedSize(Integer estimatedSize) {
		this.estimatedSize = estimatedSize;
	}
	public String getResultDesc() {
		return resultDesc;
	}
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
	public Integer getResultCode() {
		return resultCode;
	}
	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}
	public String getShortcutUrl() {
		return shortcutUrl;
	}
	public void setShortcutUrl(String shortcutUrl) {
		this.shortcutUrl = shortcutUrl;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public Integer getNoRemove() {
		return noRemove;
	}
	public void setNoRemove(Integer noRemove) {
		this.noRemove = noRemove;
	}
	public Object getExt() {
		return ext;
	}
	public void setExt(Object ext) {
		this.ext = ext;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
