/*
 * Base of the transactions; each hook has an empty default, so subclasses override only what they
 * need.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Transaktion, die der Client an den Server sendet: executeSQL arbeitet auf der Datenbank, executeCache auf dem Cache
 */
public abstract class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private TSession session;

	public TSession getSession() {
		return session;
	}

	public void setSession(TSession session) {
		this.session = session;
	}

	public boolean isNotify() {
		return true;
	}

	public void initProperties(IPropertySource propertySource) {
	}

	/**
	 * Default does nothing with the database and answers null.
	 */
	public Serializable executeSQL(Connection c, Cache cache, IPropertySource propertySource) throws TransactException {
		return null;
	}

	/**
	 * Ignores the property source and delegates, so subclasses that need no properties override
	 * only the one-argument form.
	 */
	public Serializable executeCache(Cache cache, IPropertySource propertySource) throws TransactException {
		return executeCache(cache);
	}

	public Serializable executeCache(Cache cache) throws TransactException {
		return null;
	}
}
