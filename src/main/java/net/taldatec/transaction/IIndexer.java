package net.taldatec.transaction;

import java.sql.Connection;
import java.util.List;

/**
 * Volltextindex der Anwendung (vom Servlet als indexer gereicht)
 */
public interface IIndexer {
	/**
	 * Returns the ids of the documents whose indexed text matches the given text.
	 */
	public List<Long> search(Connection c, String text) throws TransactException;
}
