/*
 * Serializable bean holding one login's data; a Transaction carries it in its session field, so it
 * travels inside every serialized transaction. All fields are boxed or reference types with plain
 * getters and setters, so any of them can be null and nothing is validated.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.util.Date;

public class TSession implements Serializable {

	/**
	 * Kept at 1L; changing it would make sessions serialized with the old value unreadable with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id the tests pass as sessionId to open the notify stream and to log out.
	 */
	private String sessionId;
	private Integer userId;
	private String userName;
	private String loginNm;
	private Date loginTs;
	private Integer clientNo;
	private String ipAddress;
	private String computerName;
	private String javaVersion;
	private Integer uiVersion;
	/**
	 * Boolean, not boolean, so null is possible besides true and false.
	 */
	private Boolean compressByDefault;
	private String serviceNm;
	/**
	 * Holds a class name as text; tests pass a fully qualified filter class name at login to trim
	 * the cache copy.
	 */
	private String cacheFilterClassNm;

	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginNm() {
		return this.loginNm;
	}

	public void setLoginNm(String loginNm) {
		this.loginNm = loginNm;
	}

	public Date getLoginTs() {
		return this.loginTs;
	}

	public void setLoginTs(Date loginTs) {
		this.loginTs = loginTs;
	}

	public Integer getClientNo() {
		return this.clientNo;
	}

	public void setClientNo(Integer clientNo) {
		this.clientNo = clientNo;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getComputerName() {
		return this.computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getJavaVersion() {
		return this.javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public Integer getUiVersion() {
		return this.uiVersion;
	}

	public void setUiVersion(Integer uiVersion) {
		this.uiVersion = uiVersion;
	}

	public Boolean getCompressByDefault() {
		return this.compressByDefault;
	}

	public void setCompressByDefault(Boolean compressByDefault) {
		this.compressByDefault = compressByDefault;
	}

	public String getServiceNm() {
		return this.serviceNm;
	}

	public void setServiceNm(String serviceNm) {
		this.serviceNm = serviceNm;
	}

	public String getCacheFilterClassNm() {
		return this.cacheFilterClassNm;
	}

	public void setCacheFilterClassNm(String cacheFilterClassNm) {
		this.cacheFilterClassNm = cacheFilterClassNm;
	}

}
