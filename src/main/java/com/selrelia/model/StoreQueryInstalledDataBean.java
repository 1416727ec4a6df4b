/*
 * Wraps a list of LocalInstalledBean entries; getInstalledList returns null until setInstalledList
 * is called.
 */
package com.selrelia.model;

import java.util.List;

public class StoreQueryInstalledDataBean {

	List<LocalInstalledBean> installedList;

	public List<LocalInstalledBean> getInstalledList() {
		return installedList;
	}

	public void setInstalledList(List<LocalInstalledBean> installedList) {
		this.installedList = installedList;
	}
}
