/*
 * Holds the fields that request parameter objects share: osUuid, desktopName, OS type, version,
 * bitness and architecture, an exec-type list and a checksum. Subclasses fill these through the
 * setters, add their own fields and implement generateCheckSum. That method reads the stored
 * values and writes the result back with setCheckSum, so the checksum covers only values set
 * before it runs.
 */
package com.selrelia.model;

import java.util.List;

public abstract class ApiParam {
	private String osUuid;
	private String desktopName;
	private List<Integer> softwareExecTypeList;
	private String checkSum;
	private byte osType;
	private String osVersion;
	private byte osBit;
	private String osArch;
	
	
	public String getOsUuid() {
		return osUuid;
	}
	public void setOsUuid(String osUuid) {
		this.osUuid = osUuid;
	}
	public String getDesktopName() {
		return desktopName;
	}
	public void setDesktopName(String desktopName) {
		this.desktopName = desktopName;
	}
	public List<Integer> getSoftwareExecTypeList() {
		return softwareExecTypeList;
	}
	public void setSoftwareExecTypeList(List<Integer> softwareExecTypeList) {
		this.softwareExecTypeList = softwareExecTypeList;
	}
	public byte getOsType() {
		return osType;
	}
	public void setOsType(byte osType) {
		this.osType = osType;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public byte getOsBit() {
		return osBit;
	}
	public void setOsBit(byte osBit) {
		this.osBit = osBit;
	}
	public String getOsArch() {
		return osArch;
	}
	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}
	public String getCheckSum() {
		return checkSum;
	}
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
	/**
	 * Must compute a value from the current fields and store it with setCheckSum. Changing a field
	 * afterwards leaves checkSum stale until this runs again.
	 */
	public abstract void generateCheckSum();
}
