/*
 * Serializable bean holding the state of one JSON login: ids and timestamps, login name and
 * password, an optional employee id with pin, drawer and terminal, WebSocket address and session
 * hash. It holds no logic. The servlet's authenticate methods fill login, password, terminal,
 * drawer and WebSocket address, and the pin variant adds employee id and pin.
 */
package net.rl.obj.json.transaction;

import java.io.Serializable;
import java.util.Date;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private long sessionId;
	private Date loginTs;
	private Date accessTs;
	private String loginNm;
	private String password;
	private Integer employeeId;
	private String pin;
	private Integer drawerNo;
	private String terminalCd;
	private String planetWsUri;
	/**
	 * Encrypt.encryptStatelessSession takes seven of these fields as inputs; terminal, WebSocket
	 * address, access time and the hash itself are not among them.
	 */
	private String sessionHash;

	public long getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public Date getLoginTs() {
		return this.loginTs;
	}

	public void setLoginTs(Date loginTs) {
		this.loginTs = loginTs;
	}

	public Date getAccessTs() {
		return this.accessTs;
	}

	public void setAccessTs(Date accessTs) {
		this.accessTs = accessTs;
	}

	public String getLoginNm() {
		return this.loginNm;
	}

	public void setLoginNm(String loginNm) {
		this.loginNm = loginNm;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getEmployeeId() {
		return this.employeeId;
	}

	public void setEmployeeId(Integer employeeId) {
		this.employeeId = employeeId;
	}

	public String getPin() {
		return this.pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public Integer getDrawerNo() {
		return this.drawerNo;
	}

	public void setDrawerNo(Integer drawerNo) {
		this.drawerNo = drawerNo;
	}

	public String getTerminalCd() {
		return this.terminalCd;
	}

	public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}

	public String getPlanetWsUri() {
		return this.planetWsUri;
	}

	public void setPlanetWsUri(String planetWsUri) {
		this.planetWsUri = planetWsUri;
	}

	public String getSessionHash() {
		return this.sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

}
