/*
 * Extends ApiParam with a list of ReportSoftwareInfoBean entries and a timestamp, and fills the
 * inherited checksum when constructed.
 */
package com.selrelia.model;

import com.selrelia.utils.HashCheck;

import java.util.Date;
import java.util.List;

public class ReportSoftwareStatusParamBean extends ApiParam {

	private List<ReportSoftwareInfoBean> softwareList;

	private Date timestamp;

	public List<ReportSoftwareInfoBean> getSoftwareList() {
		return softwareList;
	}

	public void setSoftwareList(List<ReportSoftwareInfoBean> softwareList) {
		this.softwareList = softwareList;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Joins osUuid, desktopName and timestamp with no separators (a null part appends the text
	 * "null"), passes the result to HashCheck.getStrHashSha256 and stores the output via
	 * setCheckSum; softwareList is not part of the input.
	 */
	@Override
	public void generateCheckSum() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.getOsUuid()).append(super.getDesktopName()).append(timestamp);

		String checkSum = HashCheck.getStrHashSha256(buf.toString());
		super.setCheckSum(checkSum);
	}

	public ReportSoftwareStatusParamBean(String osUuid, String desktopName, List<ReportSoftwareInfoBean> softwareList,
			Date timestamp) {
		super.setOsUuid(osUuid);
		super.setDesktopName(desktopName);
		this.timestamp = timestamp;
		// The checksum is computed once, here, so calling setTimestamp or changing the uuid or
		// desktop name later leaves it stale until generateCheckSum is called again.
		this.generateCheckSum();

		this.softwareList = softwareList;
	}

}
