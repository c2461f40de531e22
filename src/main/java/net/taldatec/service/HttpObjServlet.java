/*
 * Base servlet whose properties are its init parameters, with defaults and number parsing built on
 * one lookup; subclasses supply connections by data source name.
 */
package net.taldatec.service;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;

import net.taldatec.transaction.IPropertySource;

/**
 * Servlet, dessen Eigenschaften aus den Init-Parametern kommen
 */
public abstract class HttpObjServlet extends HttpServlet implements IPropertySource {
	private static final long serialVersionUID = 1L;

	public String getProperty(String key) {
		return getInitParameter(key);
	}

	public String getProperty(String key, String def) {
		String s = getProperty(key);
		return s == null ? def : s;
	}

	public int getIntProperty(String key, int def) {
		try {
			// parseInt rejects null with a NumberFormatException, so a missing parameter and a
			// malformed one both give the default; abc with default 5 gives 5.
			return Integer.parseInt(getProperty(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLongProperty(String key, long def) {
		try {
			return Long.parseLong(getProperty(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public abstract Connection getConnection(String dataSourceName) throws SQLException, NamingException;

	public abstract void closeConnection(Connection c);
}
