/*
 * Agent request that only names the request id.
 */
package com.selrelia.model;

public class ClientMsgReqBean {
	private String id;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
