/*
 * Abstract download: prepareMetadata works on connection and cache, getMimeType names the content
 * type, and executeDownload writes the document into an OutputStream using the IDocStore.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

public abstract class TDownload extends Transaction {
	private static final long serialVersionUID = 1L;

	public abstract void prepareMetadata(Connection c, Cache cache) throws TransactException;

	public abstract String getMimeType();

	public abstract void executeDownload(Connection c, Cache cache, IDocStore docStore, OutputStream out) throws TransactException,
			IOException;
}
