/*
 * Outer install-status report holding a bussType code and an InstallReportMessageBean message,
 * both with plain accessors and no checks.
 */
package com.selrelia.model;

/**
 * 软件安装状态上报参数
 */
public class InstallReportParamBean {
	private Integer  bussType;
	private InstallReportMessageBean message;

	public Integer getBussType() {
		return bussType;
	}
    public void setBussType(Integer bussType) {
		this.bussType = bussType;
	}
	public InstallReportMessageBean getMessage() {
		return message;
	}
	
	public void setMessage(InstallReportMessageBean message) {
		this.message = message;
	}	
}
