/*
 * Plain data holder for one installed-application record: display name, publisher, install date,
 * size, version, driver type and an untyped extra argument, each read and written through a getter
 * and setter with no checks.
 */
package com.selrelia.model;

public class AppInstallListReportBean {
  /*
   * 展示名称
   */  
  private String displayName;
  /*
   * 发布者
   */  
  private String publisher;
  /*
   * 安装日期
   */  
   private String installDate;
   /*
    * 安装包大小
    */  
   private Integer estimatedSize;
   
   /*
    * 版本
    */  
  private String displayVersion;
  /*
   * 驱动类型
   */
  private Integer driverType;
  
  /**
   * Untyped extra value; a caller must know its runtime type and cast it.
   */
  private Object arg;
  
  
 public String getDisplayName() {
	return displayName;
}

public void setDisplayName(String displayName) {
	this.displayName = displayName;
}

public String getPublisher() {
	return publisher;
}

/**
 * This is the only way to set publisher, and it is called by this exact name, SetPublisher, with a
 * capital S.
 */
public void SetPublisher(String publisher) {
	this.publisher = publisher;
}

public String getInstallDate() {
	return installDate;
}

/**
 * Stores the createDate argument as installDate unchanged, as a string with no format check.
 */
public void setInstallDate(String createDate) {
	this.installDate = createDate;
}

public Integer getEstimatedSize() {
	return estimatedSize;
}

public void setEstimatedSize(Integer estimatedSize) {
	this.estimatedSize = estimatedSize;
}

public String getDisplayVersion() {
	return displayVersion;
}

public void setDisplayVersion(String displayVersion) {
	this.displayVersion = displayVersion;
}

public Integer getDriverType() {
	return driverType;
}

public void setDriverType(Integer driverType) {
	this.driverType = driverType;
}

public Object getArg() {
	return arg;
}

public void setArg(Object arg) {
	this.arg = arg;
}
  
 
}
