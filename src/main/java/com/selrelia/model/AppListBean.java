/*
 * Holds a batch of application results: a total count plus two lists, one untyped and one of
 * AppBean entries, each stored and returned as given.
 */
package com.selrelia.model;

import java.util.List;

public class AppListBean {

    /**
     * Set independently of the lists, so nothing makes it equal either list's size.
     */
    private Integer totalNum;
    private List<Object> list ;
    private List<AppBean> appManagerAppDetailVOList;

	public Integer getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(Integer totalNum) {
		this.totalNum = totalNum;
	}

	public List<Object> getList() {
		return list;
	}

	public void setList(List<Object> list) {
		this.list = list;
	}

	public List<AppBean> getAppManagerAppDetailVOList() {
		return appManagerAppDetailVOList;
	}

	public void setAppManagerAppDetailVOList(List<AppBean> appManagerAppDetailVOList) {
		this.appManagerAppDetailVOList = appManagerAppDetailVOList;
	}


}
