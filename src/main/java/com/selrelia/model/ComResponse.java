/*
 * Body of every store-server API answer: {code, msg, data}.
 */
package com.selrelia.model;

/**
 * Code is boxed, so an answer without a code leaves it null rather than 0. Data stays an untyped
 * JSON value for the caller to convert into its own bean.
 */
public class ComResponse {
	private Integer code;
	private String msg;
	private Object data;

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
