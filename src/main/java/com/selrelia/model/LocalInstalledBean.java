/*
 * Describes one installed program: its ids, display data, uninstall and modify commands, size, the
 * noRemove, noModify and noRepair flags, and a list of shortcut beans. setByUninstallRegistry
 * bulk-copies the display and uninstall data from an UninstallRegistry, while the ids and the
 * other extra fields are set separately through setters. Shortcuts are added one at a time with
 * addLnk, which creates the list on first use.
 */
package com.selrelia.model;

import com.selrelia.entity.UninstallRegistry;
import com.selrelia.vapp.bean.VappShortcutBean;

import java.util.ArrayList;

public class LocalInstalledBean {
	private Integer softwareId;
	private Integer softwareVersionId;
	private String displayName;
	private String displayVersion;
	private String displayIcon;
	private String publisher;
	private String installDate;
	/**
	 * setByUninstallRegistry fills this field from the registry's getQuietUninstallString.
	 */
	private String quiteUninstallString;
	private String uninstallString;
	private String modifyPath;
	private Integer estimatedSize;
	private Integer noRemove;
	private Integer noModify;
	private Integer noRepair;

	private Integer withCtyunForceInstallFlag;
	private String appPackageZnName;
	/**
	 * Stays null until addLnk or setLnks runs, so getLnks can return null for a bean with no
	 * shortcuts.
	 */
	private ArrayList<VappShortcutBean> lnks;

	
	public Integer getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}

	public Integer getSoftwareVersionId() {
		return softwareVersionId;
	}

	public void setSoftwareVersionId(Integer softwareVersionId) {
		this.softwareVersionId = softwareVersionId;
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

	public String getDisplayIcon() {
		return displayIcon;
	}

	public void setDisplayIcon(String displayIcon) {
		this.displayIcon = displayIcon;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getInstallDate() {
		return installDate;
	}

	public void setInstallDate(String installDate) {
		this.installDate = installDate;
	}

	public String getQuiteUninstallString() {
		return quiteUninstallString;
	}

	public void setQuiteUninstallString(String quiteUninstallString) {
		this.quiteUninstallString = quiteUninstallString;
	}

	public String getUninstallString() {
		return uninstallString;
	}

	public void setUninstallString(String uninstallString) {
		this.uninstallString = uninstallString;
	}

	public String getModifyPath() {
		return modifyPath;
	}

	public void setModifyPath(String modifyPath) {
		this.modifyPath = modifyPath;
	}

	public Integer getEstimatedSize() {
		return estimatedSize;
	}

	public void setEstimatedSize(Integer estimatedSize) {
		this.estimatedSize = estimatedSize;
	}

	public Integer getNoRemove() {
		return noRemove;
	}

	public void setNoRemove(Integer noRemove) {
		this.noRemove = noRemove;
	}

	public Integer getNoModify() {
		return noModify;
	}

	public void setNoModify(Integer noModify) {
		this.noModify = noModify;
	}

	public Integer getNoRepair() {
		return noRepair;
	}

	public void setNoRepair(Integer noRepair) {
		this.noRepair = noRepair;
	}

	public Integer getWithCtyunForceInstallFlag() {
		return withCtyunForceInstallFlag;
	}

	public void setWithCtyunForceInstallFlag(Integer withCtyunForceInstallFlag) {
		this.withCtyunForceInstallFlag = withCtyunForceInstallFlag;
	}

	public String getAppPackageZnName() {
		return appPackageZnName;
	}

	public void setAppPackageZnName(String appPackageZnName) {
		this.appPackageZnName = appPackageZnName;
	}

	/**
	 * Creates the list lazily, so after setLnks(null) the next addLnk starts a fresh list;
	 * duplicate beans are appended without any check.
	 */
	public void addLnk(VappShortcutBean bean) {
		if (this.lnks == null) {
			this.lnks = new ArrayList<VappShortcutBean>();
		}
		this.lnks.add(bean);
	}

	public ArrayList<VappShortcutBean> getLnks() {
		return lnks;
	}

	/**
	 * Replaces the whole list with the given reference, so later addLnk calls append to that same
	 * list object.
	 */
	public void setLnks(ArrayList<VappShortcutBean> lnks) {
		this.lnks = lnks;
	}

	/**
	 * Overwrites twelve fields with the registry's values, nulls included, so any earlier values
	 * in them are lost. softwareId, softwareVersionId, lnks and the two fields declared between
	 * noRepair and lnks are left untouched. A null reg throws NullPointerException on the first
	 * getter call.
	 */
	public void setByUninstallRegistry(UninstallRegistry reg) {
		this.displayName = reg.getDisplayName();
		this.displayVersion = reg.getDisplayVersion();
		this.displayIcon = reg.getDisplayIcon();
		this.publisher = reg.getPublisher();
		this.installDate = reg.getInstallDate();
		this.quiteUninstallString = reg.getQuietUninstallString();
		this.uninstallString = reg.getUninstallString();
		this.modifyPath = reg.getModifyPath();
		this.estimatedSize = reg.getEstimatedSize();
		this.noRemove = reg.getNoRemove();
		this.noModify = reg.getNoModify();
		this.noRepair = reg.getNoRepair();
	}
}
