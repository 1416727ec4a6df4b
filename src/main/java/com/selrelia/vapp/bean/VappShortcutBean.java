/*
 * Holds one shortcut's record as plain strings: link path, action, status, install time, display
 * name and version, and an MD5 value. A bean is built empty, copied from another bean, or created
 * from a link path with the install time stamped at creation.
 */
package com.selrelia.vapp.bean;

import java.text.SimpleDateFormat;

public class VappShortcutBean {
	private String action;
	private String lnkPath;
	private String status;
	private String instTime;		
	private String displayName;
	private String displayVersion;
	private String md5;
	public VappShortcutBean(){
		
	}
	/**
	 * Copies all seven fields from vsb through its getters; a null vsb throws
	 * NullPointerException.
	 */
	public VappShortcutBean(VappShortcutBean vsb){
		this.action = vsb.getAction();
		this.lnkPath = vsb.getLnkPath();
		this.status = vsb.getStatus();
		this.instTime = vsb.getInstTime();
		this.displayName = vsb.getDisplayName();
		this.displayVersion = vsb.getDisplayVersion();
		this.md5 = vsb.getMd5();
	}
	public VappShortcutBean(String _lnkPath){
		this.lnkPath=_lnkPath;
		// Only this constructor fills instTime: the current time in the default time zone as
		// 24-hour text, year-month-day then hour:minute:second.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		instTime = simpleDateFormat.format(System.currentTimeMillis());
	}	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getLnkPath() {
		return lnkPath;
	}
	public void setLnkPath(String lnkPath) {
		this.lnkPath = lnkPath;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getInstTime() {
		return instTime;
	}
	public void setInstTime(String instTime) {
		this.instTime = instTime;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDisplayVersion() {
		return displayVersion;
	}
	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
