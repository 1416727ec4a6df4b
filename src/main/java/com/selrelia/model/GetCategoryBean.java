/*
 * Request parameter identified only by osUuid and desktopName. The constructor stores them but
 * leaves the checksum uncomputed.
 */
package com.selrelia.model;

import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;

public class GetCategoryBean extends ApiParam {
	
	public GetCategoryBean(String osUuid,String desktopName) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
	}

	/**
	 * The checksum covers osUuid and desktopName only, so calling again gives the same value.
	 */
	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);
	}

}
