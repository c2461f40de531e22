/*
 * Stores one object as serialized bytes, optionally deflated; each getObject rebuilds a new copy,
 * using the compressed flag recorded by setObject to decide whether to inflate. getObject needs a
 * prior setObject.
 */
package net.taldatec.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Haelt ein Objekt serialisiert, bei compress deflated
 */
public class CompressedObjectBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] buffer;
	private boolean compressed;

	public void setObject(Serializable o, boolean compress) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = compress ? new DeflaterOutputStream(bout) : bout;
		ObjectOutputStream oout = new ObjectOutputStream(out);
		// writeUnshared and readUnshared treat the object as a fresh graph that shares no back
		// references with other writes on the stream.
		oout.writeUnshared(o);
		// Closing finishes the deflater and flushes all data, so the buffer is taken only after
		// this.
		oout.close();
		buffer = bout.toByteArray();
		compressed = compress;
	}

	public Serializable getObject() throws IOException, ClassNotFoundException {
		InputStream in = new ByteArrayInputStream(buffer);
		ObjectInputStream oin = new ObjectInputStream(compressed ? new InflaterInputStream(in) : in);
		try {
			return (Serializable) oin.readUnshared();
		} finally {
			oin.close();
		}
	}
}
