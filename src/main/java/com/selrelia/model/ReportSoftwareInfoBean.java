/*
 * Carries one software's status report: the software, category and version ids, a status code and
 * an update time. The only constructor takes all five values, so there is no no-argument way to
 * build it, though each field can be replaced later through its setter.
 */
package com.selrelia.model;

import java.util.Date;

public class ReportSoftwareInfoBean {
	private Integer softwareId;

	private Integer categoryId;

	private Integer softwareVersionId;

	private Integer statusCode;
	
	/**
	 * Stores the Date reference passed in, so later changes to that Date object show up in this
	 * bean.
	 */
	private Date updateTime;

	public ReportSoftwareInfoBean(Integer softwareId, Integer categoryId, Integer softwareVersionId,
			Integer statusCode, Date updateTime) {
		super();
		this.softwareId = softwareId;
		this.categoryId = categoryId;
		this.softwareVersionId = softwareVersionId;
		this.statusCode = statusCode;
		this.updateTime = updateTime;
	}

	public Integer getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public Integer getSoftwareVersionId() {
		return softwareVersionId;
	}

	public void setSoftwareVersionId(Integer softwareVersionId) {
		this.softwareVersionId = softwareVersionId;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

}
