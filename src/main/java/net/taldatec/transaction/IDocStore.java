/*
 * Document storage on a caller-supplied JDBC Connection: store consumes an InputStream and answers
 * a long, which read and delete take as docId.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;

/**
 * Dokumentenablage der Anwendung (vom Servlet als docStore gereicht)
 */
public interface IDocStore {
	public long store(Connection c, String name, String mimeType, InputStream in) throws TransactException;

	public void read(Connection c, long docId, OutputStream out) throws TransactException, IOException;

	public void delete(Connection c, long docId) throws TransactException;
}
