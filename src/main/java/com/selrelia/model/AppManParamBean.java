/*
 * Carries the inputs for installing or updating one piece of software: OS type, bitness, the
 * locally reported version code and the software code. All are boxed, so a value never set stays
 * null.
 */
package com.selrelia.model;

public class AppManParamBean {
  /*
   * 操作系统类型
   */  
  private Integer osType;
  /*
   * 本地上报的版本
   */  
  private Integer currentVersionCode;
  /*
   * 客户机操作系统的位数
   */  
  private Integer osBit;
  /*
   * 要安装或更新的软件标识
   */  
  private String softwareCode;
  
public Integer getOsType() {
	return osType;
}
public void setOsType(Integer osType) {
	this.osType = osType;
}
public Integer getCurrentVersionCode() {
	return currentVersionCode;
}
public void setCurrentVersionCode(Integer currentVersionCode) {
	this.currentVersionCode = currentVersionCode;
}
public Integer getOsBit() {
	return osBit;
}
public void setOsBit(Integer osBit) {
	this.osBit = osBit;
}
public String getSoftwareCode() {
	return softwareCode;
}
public void setSoftwareCode(String softwareCode) {
	this.softwareCode = softwareCode;
}
  
  
  
}
