/*
 * Pairs a total count with a list of InstalledBean entries; totalNum is set on its own, and
 * nothing here keeps it equal to the list's size.
 */
package com.selrelia.model;

import java.util.List;

public class InstalledListBean {
	
	private Integer totalNum;

	private List<InstalledBean> softwareInstallStatusList;

	public Integer getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(Integer totalNum) {
		this.totalNum = totalNum;
	}

	public List<InstalledBean> getSoftwareInstallStatusList() {
		return softwareInstallStatusList;
	}

	public void setSoftwareInstallStatusList(List<InstalledBean> softwareInstallStatusList) {
		this.softwareInstallStatusList = softwareInstallStatusList;
	}

}
