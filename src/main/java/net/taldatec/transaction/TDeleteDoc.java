/*
 * Transaction whose executeSQL overload also receives the IDocStore, so subclasses can reach
 * stored documents.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

public abstract class TDeleteDoc extends Transaction {
	private static final long serialVersionUID = 1L;

	public abstract Serializable executeSQL(Connection c, Cache cache, IDocStore docStore) throws TransactException;
}
