package example;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TransactException;

/**
 * Legt die hochgeladene Datei in der Dokumentenablage ab; Ergebnis ist die id des Dokuments
 */
public class TUploadDoc extends TUpload {
	private static final long serialVersionUID = 1L;

	private String name;

	public TUploadDoc(String name) {
		this.name = name;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IDocStore docStore, InputStream in, String mimeType) throws TransactException {
		return docStore.store(c, name, mimeType, in);
	}
}
