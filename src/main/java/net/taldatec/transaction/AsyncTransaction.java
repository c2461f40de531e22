/*
 * Base for transactions that stream their results. It carries the session it runs in and reports
 * no notification by default. The four-argument executeSQL delegates to the three-argument one,
 * which does nothing unless overridden.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Transaktion, deren Ergebnisse einzeln an den IAsyncResultListener gehen
 */
public abstract class AsyncTransaction implements Serializable {
	private static final long serialVersionUID = 1L;

	private TSession session;

	public TSession getSession() {
		return session;
	}

	public void setSession(TSession session) {
		this.session = session;
	}

	public boolean isNotify() {
		return false;
	}

	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException {
	}

	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l, IPropertySource propertySource) throws TransactException {
		executeSQL(c, cache, l);
	}
}
