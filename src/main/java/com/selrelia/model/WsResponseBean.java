/*
 * Reply to one store command: the request's id and name, a WS_RESPONSE_* type and the data.
 */
package com.selrelia.model;

public class WsResponseBean {
	private String id;
	private int type;
	private String name;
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
