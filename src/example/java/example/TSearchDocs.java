/*
 * Runs a full text search: the indexer returns the matching ids, and for each id the document
 * store reads the whole content into memory. Each document then goes to the listener as one byte
 * array, in the order the indexer returned the ids.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;
import net.taldatec.transaction.TFulltextSearch;
import net.taldatec.transaction.TransactException;

/**
 * Volltextsuche: liefert den Inhalt jedes Dokuments, das den Text enthaelt
 */
public class TSearchDocs extends TFulltextSearch {
	private static final long serialVersionUID = 1L;

	private String text;

	public TSearchDocs(String text) {
		this.text = text;
	}

	@Override
	public void executeSearch(IIndexer indexer, IDocStore docStore, Connection c, Cache cache, IAsyncResultListener l)
			throws TransactException, IOException {
		for (Long docId : indexer.search(c, text)) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			docStore.read(c, docId, content);
			// The listener's return value is not checked, so every match is delivered.
			l.processResult(content.toByteArray());
		}
	}
}
