/*
 * Drives document upload, download and deletion, async views and full-text search against the
 * running server over HTTP. Each test logs in and opens a Notify stream before posting
 * transactions, because the server refuses transact requests from sessions without one. It then
 * posts serialized transactions and checks the answers. Async answers are read as object streams
 * until EOF.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TransactException;

public class DocumentTest extends ExampleServerTest {

	/** Async-Transaktion, deren Arbeit scheitert */
	static class TFailing extends AsyncTransaction {
		private static final long serialVersionUID = 1L;

		/**
		 * Throws at once, to check that an async failure arrives as an exception object in the
		 * answer stream rather than as an HTTP error.
		 */
		@Override
		public void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException {
			throw new TransactException("gescheitert");
		}
	}

	/** multipart POST: das Feld transaction vor der Datei file */
	static Object upload(TSession session, String fileName, String content) throws Exception {
		// Builds the multipart body by hand with boundary XyZ and CRLF line ends; the answer is
		// one serialized object, the new document id as a Long.
		HttpURLConnection con = (HttpURLConnection) new URL(base).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = con.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"transaction\"\r\n\r\n"
				+ encode(withSession(new TUploadDoc(fileName), session), false)
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes("UTF-8"));
		return read(con);
	}

	@Test
	public void uploadDownloadDelete() throws Exception {
		TSession session = login();
		Notify notify = new Notify(session);
		long docId = (Long) upload(session, "brief.txt", "Hallo Welt");

		String down = encode(withSession(new TDownloadDoc(docId), session), false);
		// The transaction goes as a form field; the test expects text/plain even though the file
		// part was sent as application/octet-stream.
		HttpURLConnection con = post("func", "down", "transaction", down);
		assertEquals("text/plain", con.getContentType());
		assertEquals("Hallo Welt", text(con));

		// nur von der Adresse der Anmeldung
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			String body = "func=down&transaction=" + URLEncoder.encode(down, "UTF-8");
			// Content-Length uses the char count, which equals the byte count because URL-encoded
			// text is ASCII.
			s.getOutputStream().write(("POST /service HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
					+ body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
			assertTrue(new String(s.getInputStream().readAllBytes(), "UTF-8").startsWith("HTTP/1.1 403"));
		}

		transact(withSession(new TRemoveDoc(docId), session));
		// After removal the same download fails with status 500.
		assertEquals(500, post("func", "down", "transaction", down).getResponseCode());
		notify.close();
	}

	@Test
	public void asyncViewAndFulltextSearch() throws Exception {
		TSession session = login();
		Notify notify = new Notify(session);
		TViewItems view = new TViewItems();
		view.setSession(session);
		List<Object> rows = readAll(post("func", "async", "transaction", encode(view, false)).getInputStream());
		assertArrayEquals(new Object[] { 1, "Apfel" }, (Object[]) rows.get(0));
		// comp=1 yields a deflated answer, so it is read through InflaterInputStream and must
		// match the plain rows.
		List<Object> compressed = readAll(new InflaterInputStream(post("func", "async", "comp", "1", "transaction", encode(view, false))
				.getInputStream()));
		assertEquals(rows.size(), compressed.size());
		assertArrayEquals((Object[]) rows.get(1), (Object[]) compressed.get(1));
		TFailing failing = new TFailing();
		failing.setSession(session);
		List<Object> failed = readAll(post("func", "async", "transaction", encode(failing, false)).getInputStream());
		assertEquals("gescheitert", ((TransactException) failed.get(0)).getMessage());

		// Two uploads, only one of them containing Kirsche, so the search must find exactly one
		// hit, returned as that file's bytes.
		upload(session, "a.txt", "rote Kirsche");
		upload(session, "b.txt", "gelbe Birne");
		TSearchDocs search = new TSearchDocs("Kirsche");
		search.setSession(session);
		List<Object> found = readAll(post("func", "async", "transaction", encode(search, false)).getInputStream());
		assertEquals(1, found.size());
		assertArrayEquals("rote Kirsche".getBytes("UTF-8"), (byte[]) found.get(0));
		notify.close();
	}
}
