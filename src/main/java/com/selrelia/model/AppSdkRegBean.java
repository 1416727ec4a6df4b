/*
 * Registration record for an installed SDK: install date and status as strings, plus a
 * communication port and a version code.
 */
package com.selrelia.model;

public class AppSdkRegBean {
	/*
	 * 安装时间
	 */
	private String installDate;
	/*
	 * 安装状态
	 */
	private String installStatus;
	/*
	 * 通信端口
	 */
	private Integer serverPort;
	/*
	 * 版本号
	 */
	private Integer versionCode;

	/**
	 * Leaves all four fields null; they are filled later through the setters.
	 */
	public AppSdkRegBean() {

	}

	/**
	 * Assigns all four fields in one step without validation, so a null port or version stays
	 * null.
	 */
	public AppSdkRegBean(String installDate, String installStatus, Integer serverPort, Integer versionCode) {
		this.installDate = installDate;
		this.installStatus = installStatus;
		this.serverPort = serverPort;
		this.versionCode = versionCode;
	}

	public String getInstallDate() {
		return installDate;
	}

	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}

	public String getInstallStatus() {
		return installStatus;
	}

	public void setInstallStatus(String installStatus) {
		this.installStatus = installStatus;
	}

	public Integer getServerPort() {
		return serverPort;
	}

	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}


}
