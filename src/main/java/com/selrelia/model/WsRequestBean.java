/*
 * A store command from the local WebSocket: {id, type, name, arg}; channelName is set
 * when the command comes through the agent instead.
 */
package com.selrelia.model;

public class WsRequestBean {
	private String id;
	private Integer type;
	private String name;
	private Object arg;
	private String channelName;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getArg() {
		return arg;
	}
	public void setArg(Object arg) {
		this.arg = arg;
	}
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
}
