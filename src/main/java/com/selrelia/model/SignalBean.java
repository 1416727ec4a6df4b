/*
 * Signal from the agent (type 10001): a command number, a signal id and its data.
 */
package com.selrelia.model;

public class SignalBean {
	private int command;
	private int signalId;
	private Object data;

	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public int getSignalId() {
		return signalId;
	}
	public void setSignalId(int signalId) {
		this.signalId = signalId;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
