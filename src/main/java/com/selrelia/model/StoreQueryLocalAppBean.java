/*
 * List of local-app install tasks, kept one line of JSON to a file; getList is never null.
 */
package com.selrelia.model;

import java.util.ArrayList;
import java.util.List;

public class StoreQueryLocalAppBean {
	private List<InstallTaskBean> list = new ArrayList<>();

	public List<InstallTaskBean> getList() {
		return list;
	}
	public void setList(List<InstallTaskBean> list) {
		this.list = list;
	}

	public void addBean(InstallTaskBean bean) {
		getList().add(bean);
	}
}
