/*
 * Holds one customCode value, set in the constructor and changeable afterwards through
 * setCustomCode.
 */
package com.selrelia.model;

public class InstallReportSingleParamExtBean {
	private Integer customCode;
	
	public InstallReportSingleParamExtBean(Integer customCode) {
		this.customCode = customCode;
	}

	public Integer getCustomCode() {
		return customCode;
	}

	public void setCustomCode(Integer customCode) {
		this.customCode = customCode;
	}
	
	

}
