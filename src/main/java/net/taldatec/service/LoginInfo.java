/*
 * Serializable holder for a user's id, display name, login name and UI version, with plain getters
 * and setters and no checks; every field starts null.
 */
package net.taldatec.service;

import java.io.Serializable;

public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer userId;

	private String userNm;

	/**
	 * Boxed, so an unset version stays null rather than 0.
	 */
	private Integer uiVersion;

	private String loginNm;

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return this.userId;
	}

	public void setUserNm(String userNm) {
		this.userNm = userNm;
	}

	public String getUserNm() {
		return this.userNm;
	}

	public Integer getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(Integer uiVersion) {
		this.uiVersion = uiVersion;
	}

	public String getLoginNm() {
		return this.loginNm;
	}

	public void setLoginNm(String loginNm) {
		this.loginNm = loginNm;
	}

}
