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
	 * The stored checkSum is itself part of the input. A first call therefore appends the text
	 * null, and each later call hashes over the previous result.
	 */
	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid())
			.append(super.getDesktopName())
			.append(super.getCheckSum())
			.append(Constant.CHECKSUM_FLAG);
		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);
	}

}
