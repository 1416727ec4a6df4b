/*
 * One entry of the store server's installed-software list.
 */
package com.selrelia.model;

/**
 * Only the software id and version id pair is kept. Both are boxed, so an entry missing either id
 * stays null rather than 0.
 */
public class InstalledBean {
	private Integer softwareId;
	private Integer softwareVersionId;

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
}
