/*
 * Computes the hex hash of a JSON session.
 */
package net.taldatec.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class Encrypt {
	/**
	 * Created on first use and kept for as long as the class is loaded, so each start uses a new
	 * key and gives different hashes for the same input.
	 */
	private static SecretKey sessionKey = null;

	/**
	 * Hash einer JSON Session: HMAC-SHA256 ueber alle Angaben, mit einem beim Start erzeugten Schluessel
	 */
	public static synchronized String encryptStatelessSession(String loginNm, String password, Date loginTs, long sessionId,
			Integer employeeId, String pin, Integer drawerNo) {
		try {
			if (sessionKey == null)
				sessionKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(sessionKey);
			// Fields are joined with newlines in a fixed order, a null value appears as the text
			// null, and loginTs must not be null because its time is read.
			String s = loginNm + "\n" + password + "\n" + loginTs.getTime() + "\n" + sessionId + "\n" + employeeId + "\n" + pin + "\n"
					+ drawerNo;
			// The 32-byte SHA-256 MAC becomes 64 lowercase hex characters.
			return HexFormat.of().formatHex(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
