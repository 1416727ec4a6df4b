/*
 * Message body of an install-status report: a total count and a list of per-software status
 * entries, both stored as given.
 */
package com.selrelia.model;

import java.util.List;

/**
 * 软件安装状态上报消息参数
 */
public class InstallReportMessageBean {
    /**
     * Set separately from the list, so nothing keeps it equal to the list size.
     */
    private Integer totalNum;  
    private List<InstallReportSingleParamBean> softwareInstallStatusList; 
    
    


	public Integer getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(Integer totalNum) {
		this.totalNum = totalNum;
	}

	public List<InstallReportSingleParamBean> getSoftwareInstallStatusList() {
		return softwareInstallStatusList;
	}

	public void setSoftwareInstallStatusList(List<InstallReportSingleParamBean> softwareInstallStatusList) {
		this.softwareInstallStatusList = softwareInstallStatusList;
	}

}
