/*
 * Wraps a list of UninstallRegistry entries; getInstalledList creates an empty list on demand,
 * even after setInstalledList(null), so it never returns null.
 */
package com.selrelia.model;

import com.selrelia.entity.UninstallRegistry;

import java.util.ArrayList;
import java.util.List;

public class StoreQueryRegistryBean {
	List<UninstallRegistry> installedList;

	public List<UninstallRegistry> getInstalledList() {
		if (installedList == null) {
			installedList = new ArrayList<UninstallRegistry>();
		}
		return installedList;
	}

	public void setInstalledList(List<UninstallRegistry> installedList) {
		this.installedList = installedList;
	}
}
