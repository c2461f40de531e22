/*
 * Downloads one stored document by id. prepareMetadata looks up the mime type and fails with not
 * found if there is no row, so getMimeType returns null until it has run. executeDownload then
 * streams the content through the document store.
 */
package example;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TransactException;

/**
 * Liefert ein Dokument der Dokumentenablage mit seinem Mime-Type
 */
public class TDownloadDoc extends TDownload {
	private static final long serialVersionUID = 1L;

	private long docId;
	private String mimeType;

	public TDownloadDoc(long docId) {
		this.docId = docId;
	}

	@Override
	public void prepareMetadata(Connection c, Cache cache) throws TransactException {
		try {
			PreparedStatement ps = c.prepareStatement("SELECT mime_type FROM doc WHERE id = ?");
			ps.setLong(1, docId);
			ResultSet rs = ps.executeQuery();
			// A row whose mime_type is SQL NULL is treated like a missing row.
			mimeType = rs.next() ? rs.getString(1) : null;
			ps.close();
			if (mimeType == null)
				throw new TransactException("not found");
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void executeDownload(Connection c, Cache cache, IDocStore docStore, OutputStream out) throws TransactException, IOException {
		docStore.read(c, docId, out);
	}
}
