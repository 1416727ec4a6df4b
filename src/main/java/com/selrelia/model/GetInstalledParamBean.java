/*
 * Request parameter for the installed-software query. Its checksum covers osUuid, desktopName and
 * a timestamp and is computed in the constructor.
 */
package com.selrelia.model;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;

import java.util.Date;

public class GetInstalledParamBean extends ApiParam {
	private Date timestamp;
	
	public GetInstalledParamBean(String osUuid,String desktopName,Date date) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		timestamp = date;
		generateCheckSum();
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Does not recompute the checksum, so call generateCheckSum again after changing the
	 * timestamp.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(timestamp.getTime())
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);		
	}
}
