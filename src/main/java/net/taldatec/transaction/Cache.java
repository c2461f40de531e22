/*
 * Base for caches that fill themselves from a connection for a client id; clone is public so that
 * copies can be made from outside.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

public abstract class Cache implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void populate(Connection c, Integer clientId) throws TransactException;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
