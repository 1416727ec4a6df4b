/*
 * Kinds of installable software, each with a numeric code from 1 to 7 and a Chinese label:
 * executable, service, printer driver, scanner and device types.
 */
package com.selrelia.utils;

//软件类型
public enum EnumSoftwareExecType {
	EXE(1, "可执行文件"),
	SERVICE(2, "服务"),
	PRINTER(3, "打印机驱动"),
	SCANNER(4, "扫描仪"),
	HIGH_SPEED_PHOTOGRAPHIC_APPARATUS(5, "高拍仪"),
	INTELLIGENT_CARD_READER(6, "智能读卡器"),
    	USB_BLUETOOTH_DEVICE(7, "USB蓝牙设备");

	private int code;
	private String description;
	EnumSoftwareExecType(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
