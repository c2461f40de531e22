/*
 * Keeps documents as rows of the doc table and answers text searches over them, with one object
 * serving as both document store and indexer. store inserts the name, the mime type and the
 * streamed content and returns the id the database generated. read streams a row's content back,
 * delete removes a row, and search returns the ids whose content contains a text. Every method
 * works on the caller's connection and turns an SQLException into a TransactException that carries
 * only its message.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;
import net.taldatec.transaction.TransactException;

/**
 * Dokumentenablage und Volltextindex des Beispiels: die Tabelle doc (id, name, mime_type, content)
 */
public class DocStore implements IDocStore, IIndexer {

	@Override
	public long store(Connection c, String name, String mimeType, InputStream in) throws TransactException {
		try {
			// RETURN_GENERATED_KEYS makes the auto-increment id of the new row readable through
			// getGeneratedKeys after the insert.
			PreparedStatement ps = c.prepareStatement("INSERT INTO doc (name, mime_type, content) VALUES (?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, name);
			ps.setString(2, mimeType);
			ps.setBinaryStream(3, in);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			long docId = rs.getLong(1);
			ps.close();
			return docId;
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}

	@Override
	public void read(Connection c, long docId, OutputStream out) throws TransactException, IOException {
		try {
			PreparedStatement ps = c.prepareStatement("SELECT content FROM doc WHERE id = ?");
			ps.setLong(1, docId);
			ResultSet rs = ps.executeQuery();
			// A missing row gives null here, so the not-found error is raised only after the
			// statement is closed; a row whose content is SQL NULL is reported the same way.
			byte[] content = rs.next() ? rs.getBytes(1) : null;
			ps.close();
			if (content == null)
				throw new TransactException("not found");
			// The whole content is loaded into memory before it is written to the stream.
			out.write(content);
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}

	@Override
	public void delete(Connection c, long docId) throws TransactException {
		try {
			PreparedStatement ps = c.prepareStatement("DELETE FROM doc WHERE id = ?");
			ps.setLong(1, docId);
			// Deleting an id that has no row changes nothing and raises no error.
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}

	@Override
	public List<Long> search(Connection c, String text) throws TransactException {
		try {
			// The database converts the content bytes to text and matches them with LIKE; ids come
			// back in ascending order.
			PreparedStatement ps = c.prepareStatement("SELECT id FROM doc WHERE UTF8TOSTRING(content) LIKE ? ORDER BY id");
			// The text is wrapped in % on both sides, so the text pf gives the pattern %pf% and
			// matches any content containing pf; a % or _ inside the text acts as a wildcard.
			ps.setString(1, "%" + text + "%");
			ResultSet rs = ps.executeQuery();
			List<Long> docIds = new ArrayList<Long>();
			while (rs.next())
				docIds.add(rs.getLong(1));
			ps.close();
			return docIds;
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}
}
