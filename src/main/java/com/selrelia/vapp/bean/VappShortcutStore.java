/*
 * The virtual-app shortcuts kept for one desktop (uuid), written one line of JSON to the store file;
 * md5AddFlag tells that the md5 of every shortcut has been filled in. getLnks is never null.
 */
package com.selrelia.vapp.bean;

import java.util.ArrayList;

public class VappShortcutStore {
	private String uuid;
	private String createTime;
	private boolean md5AddFlag;
	private ArrayList<VappShortcutBean> lnks = new ArrayList<VappShortcutBean>();

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public boolean getMd5AddFlag() {
		return md5AddFlag;
	}
	public void setMd5AddFlag(boolean md5AddFlag) {
		this.md5AddFlag = md5AddFlag;
	}
	public ArrayList<VappShortcutBean> getLnks() {
		return lnks;
	}
	public void setLnks(ArrayList<VappShortcutBean> lnks) {
		this.lnks = lnks;
	}

	public void addBean(VappShortcutBean bean) {
		lnks.add(bean);
	}
}
