/*
 * The desktop's metadata: its uuid, name and the store server's base address (patch_host).
 */
package com.selrelia.model;

public class DesktopUuid {
	private String uuid;
	private String name;
	private String patchHost;

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPatchHost() {
		return patchHost;
	}
	public void setPatchHost(String patchHost) {
		this.patchHost = patchHost;
	}

	/**
	 * Both uuid and patchHost must be non-null and non-empty, while name may be missing. For
	 * example, uuid "" with any patchHost gives false.
	 */
	public boolean isValid() {
		return uuid != null && !uuid.isEmpty() && patchHost != null && !patchHost.isEmpty();
	}

	@Override
	public String toString() {
		// Prints all three fields, including a null as the text "null".
		return "DesktopUuid{uuid=" + uuid + ", name=" + name + ", patchHost=" + patchHost + "}";
	}
}
