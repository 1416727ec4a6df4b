/*
 * Request parameter whose checksum is computed as the last step of either constructor. The short
 * constructor hashes osUuid, desktopName and the exec-type list through generateCheckSum. The
 * longer one also stores OS type, version, bitness and architecture and hashes them as well,
 * through generateCheckSumV2. zipSoftwareFlagList is stored by both constructors but enters
 * neither hash.
 */
package com.selrelia.model;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;

import java.util.List;

public class GetForceAppListBean extends ApiParam {
	private List<Integer> zipSoftwareFlagList;

	public GetForceAppListBean(String osUuid,String desktopName,List<Integer> softwareExecTypeList,List<Integer> zipSoftwareFlagList) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		super.setSoftwareExecTypeList(softwareExecTypeList);
		this.setZipSoftwareFlagList(zipSoftwareFlagList);
		generateCheckSum();
	}
	
	public GetForceAppListBean(String osUuid,String desktopName,byte osType,String osVersion,byte osBit
			,String osArch,List<Integer> softwareExecTypeList,List<Integer> zipSoftwareFlagList) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		super.setSoftwareExecTypeList(softwareExecTypeList);
		super.setOsType(osType);
		super.setOsVersion(osVersion);
		super.setOsBit(osBit);
		super.setOsArch(osArch);
		this.setZipSoftwareFlagList(zipSoftwareFlagList);
		generateCheckSumV2();
	}
	
	public List<Integer> getZipSoftwareFlagList() {
		return zipSoftwareFlagList;
	}

	public void setZipSoftwareFlagList(List<Integer> zipSoftwareFlagList) {
		this.zipSoftwareFlagList = zipSoftwareFlagList;
	}

	/**
	 * The exec-type list is appended through its toString, so both its elements and their order
	 * change the hash.
	 */
	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(super.getSoftwareExecTypeList())
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);		
	}
	
	/**
	 * Appends the OS fields after the exec-type list. osType and osBit are bytes and are appended
	 * as decimal numbers, so osType 1 and osBit 64 add the text 1 and 64. A later call to
	 * generateCheckSum replaces this result with the shorter form.
	 */
	public void generateCheckSumV2() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(super.getSoftwareExecTypeList())
			.append(getOsType())
			.append(getOsVersion())
			.append(getOsBit())
			.append(getOsArch())
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);		
	}

}
