/*
 * Holds a download URL together with a retry limit and a retry time unit value, each stored as
 * given with no range checks.
 */
package com.selrelia.model;

public class DownloadUrlBean {
	private String downloadUrl;
	private Integer  maxRetries;
	private Integer  retryTimeUnit;
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public Integer getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(Integer maxRetries) {
		this.maxRetries = maxRetries;
	}
	public Integer getRetryTimeUnit() {
		return retryTimeUnit;
	}
	public void setRetryTimeUnit(Integer retryTimeUnit) {
		this.retryTimeUnit = retryTimeUnit;
	}
	
	
}
