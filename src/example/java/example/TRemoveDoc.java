/*
 * Deletes one document through the supplied document store and returns null as its result; with
 * DocStore, an id that has no row is deleted without error.
 */
package example;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TDeleteDoc;
import net.taldatec.transaction.TransactException;

/**
 * Loescht ein Dokument aus der Dokumentenablage
 */
public class TRemoveDoc extends TDeleteDoc {
	private static final long serialVersionUID = 1L;

	private long docId;

	public TRemoveDoc(long docId) {
		this.docId = docId;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IDocStore docStore) throws TransactException {
		docStore.delete(c, docId);
		return null;
	}
}
