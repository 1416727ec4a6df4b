/*
 * Wraps a single forceInstall flag as a boxed Integer, so a value never set is null.
 */
package com.selrelia.model;

public class ExistForceInstallParam {
	private Integer forceInstall;

	public Integer getForceInstall() {
		return forceInstall;
	}

	public void setForceInstall(Integer forceInstall) {
		this.forceInstall = forceInstall;
	}
	
}
