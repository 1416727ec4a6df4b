/*
 * Data of an agent reply that carries a result code and message.
 */
package com.selrelia.model;

public class AgentMsgBeanData {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
