/*
 * Install status of one package in the report sent to the agent (10023).
 */
package com.selrelia.model;

/**
 * InstallReportService builds one of these for each reported install. For a success it takes the
 * name and ids from the record key and sets status INSTALL_SUCCESS. For a failure it copies an
 * InstallRecord and sets status INSTALL_FAILURE.
 */
public class InstallReportSingleParamBean {
	private Integer softwareId;
	private Integer softwareVersionId;
	private String displayName;
	/**
	 * Set only for failure entries, because the success key carries no version text, so successes
	 * leave it null.
	 */
	private String displayVersion;
	private Integer status;
	/**
	 * Null whenever the stored extra value is not an InstallReportSingleParamExtBean.
	 */
	private InstallReportSingleParamExtBean ext;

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
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public InstallReportSingleParamExtBean getExt() {
		return ext;
	}
	public void setExt(InstallReportSingleParamExtBean ext) {
		this.ext = ext;
	}
}
