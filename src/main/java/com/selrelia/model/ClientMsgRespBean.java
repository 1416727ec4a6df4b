/*
 * Reply to an agent request: its id and a status number.
 */
package com.selrelia.model;

public class ClientMsgRespBean {
	private String id;
	private int status;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
