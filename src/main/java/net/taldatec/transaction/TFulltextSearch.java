/*
 * Async transaction whose executeSearch receives the IIndexer, IDocStore, Connection, Cache and an
 * IAsyncResultListener for results.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.sql.Connection;

public abstract class TFulltextSearch extends AsyncTransaction {
	private static final long serialVersionUID = 1L;

	public abstract void executeSearch(IIndexer indexer, IDocStore docStore, Connection c, Cache cache, IAsyncResultListener l)
			throws TransactException, IOException;
}
