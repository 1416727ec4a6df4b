/*
 * Latest app-manager package from the store server: where to download it, its file name and md5.
 */
package com.selrelia.model;

public class AppManRespBean {
	private String filePath;
	private String fileName;
	private String md5;

	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
