/*
 * Serializable pair of a session hash and a WebSocket address.
 */
package net.rl.obj.json.transaction;

import java.io.Serializable;

public class SessionHash implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wsUri;
	private String sessionHash;

	public String getWsUri() {
		return this.wsUri;
	}

	public void setWsUri(String wsUri) {
		this.wsUri = wsUri;
	}

	public String getSessionHash() {
		return this.sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

}
