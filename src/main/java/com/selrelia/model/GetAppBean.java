/*
 * Request parameter for one software id whose checksum covers osUuid, desktopName and softwareId.
 */
package com.selrelia.model;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;

public class GetAppBean extends ApiParam {
	private Integer softwareId;
	
	/**
	 * Sets only softwareId and does not compute the checksum. Set osUuid and desktopName through
	 * the inherited setters before calling generateCheckSum.
	 */
	public GetAppBean(Integer softwareId) {
		this.softwareId = softwareId;
	}

	public Integer getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}

	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(softwareId)
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);
	}

}
