/*
 * Message exchanged with the desktop agent: {id, type, data}; data is any JSON value.
 */
package com.selrelia.model;

public class AgentMsgBean {
	private String id;
	private int type;
	private Object data;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
