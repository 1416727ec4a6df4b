/*
 * An uninstall request: the registry entry's name, version and its uninstall commands.
 */
package com.selrelia.model;

/**
 * AppSdkService.exec parses the command's arg into this bean for APPSDK_STORE_UNINSTALL and hands
 * it to crossPlatformService.uninstall. A returned code of 0 makes the reply a success; any other
 * code makes it an error carrying that code.
 */
public class UninstallTaskBean {
	private String displayName;
	private String displayVersion;
	private String uninstallString;
	/**
	 * Kept as a separate command string from uninstallString; both come straight from the
	 * request's JSON.
	 */
	private String quiteUninstallString;
	private String modifyPath;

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
	public String getUninstallString() {
		return uninstallString;
	}
	public void setUninstallString(String uninstallString) {
		this.uninstallString = uninstallString;
	}
	public String getQuiteUninstallString() {
		return quiteUninstallString;
	}
	public void setQuiteUninstallString(String quiteUninstallString) {
		this.quiteUninstallString = quiteUninstallString;
	}
	public String getModifyPath() {
		return modifyPath;
	}
	public void setModifyPath(String modifyPath) {
		this.modifyPath = modifyPath;
	}
}
