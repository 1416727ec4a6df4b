/*
 * Request parameter for downloading one software version. Both constructors store their arguments
 * and then call generateCheckSum, so a new instance already has its checksum. The hash input is
 * osUuid, desktopName, softwareId, versionCode and softwareExecType in that order, followed by
 * Constant.CHECKSUM_FLAG. The longer constructor also stores OS type, version, bitness and
 * architecture, but these are left out of the hash.
 */
package com.selrelia.model;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;

public class GetDownloadUrlBean extends ApiParam {
	
	private Integer softwareId;
	private Integer versionCode;
	private Integer softwareExecType;
	
	public GetDownloadUrlBean(String osUuid,String desktopName,Integer softwareId,Integer versionCode,Integer softwareExecType) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		this.softwareId = softwareId;
		this.versionCode = versionCode;
		this.softwareExecType = softwareExecType;
		// Runs last so that every field it reads is already set; called any earlier, it would hash
		// null in place of those values.
		generateCheckSum();
	}
	
	public GetDownloadUrlBean(String osUuid,String desktopName,byte osType,String osVersion,byte osBit
			,String osArch,Integer softwareId,Integer versionCode,Integer softwareExecType) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		super.setOsType(osType);
		super.setOsVersion(osVersion);
		super.setOsBit(osBit);
		super.setOsArch(osArch);
		this.softwareId = softwareId;
		this.versionCode = versionCode;
		this.softwareExecType = softwareExecType;
		generateCheckSum();
	}
	
	public Integer getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public Integer getSoftwareExecType() {
		return softwareExecType;
	}

	public void setSoftwareExecType(Integer softwareExecType) {
		this.softwareExecType = softwareExecType;
	}

	@Override
	public void generateCheckSum() {
		// Values are joined with no separator, each as its String.valueOf text. So softwareId 12,
		// versionCode 3 and execType 1 add the text 1231, and a null field adds null.
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(softwareId)
			.append(versionCode)
			.append(softwareExecType)
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);
	}
	

}
