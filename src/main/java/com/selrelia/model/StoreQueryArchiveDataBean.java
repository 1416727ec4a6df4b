/*
 * Wraps a list of InstallTaskBean entries and creates that list on first access, so getUnzipList
 * never returns null.
 */
package com.selrelia.model;

import java.util.ArrayList;
import java.util.List;

public class StoreQueryArchiveDataBean {
	
	List<InstallTaskBean> unzipList;

	public List<InstallTaskBean> getUnzipList() {
		if(unzipList==null){
			unzipList = new ArrayList<InstallTaskBean>();
		}
		return unzipList;
	}

	/**
	 * Accepts null; the next getUnzipList or addBean call then replaces it with a new empty list.
	 */
	public void setUnzipList(List<InstallTaskBean> unzipList) {
		this.unzipList = unzipList;
	}
	
	public void addBean(InstallTaskBean bean){
		if(this.unzipList==null){
			this.unzipList = new ArrayList<InstallTaskBean>();
		}
		this.unzipList.add(bean);
	}

}
