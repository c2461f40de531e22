/*
 * Base for the example tests: it starts the example server in an embedded Tomcat once per test
 * class, on a free port, and talks to it like a client. Requests are form POSTs, and transactions
 * go as Base64 of Java-serialized, optionally deflated objects. Answers come back as object
 * streams. Notify wraps the per-session push stream that the server requires before it accepts
 * transactions.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.Transaction;

/**
 * Startet ExampleServer auf einem freien Port und spricht mit ihm ueber HTTP wie ein Client
 */
public abstract class ExampleServerTest {
	protected static Tomcat tomcat;
	protected static int port;
	protected static String base;
	protected static ExampleServlet servlet;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed so that Tomcat can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		tomcat = ExampleServer.start(port);
		base = "http://127.0.0.1:" + port + "/service";
		// Looks up the wrapper named example in the root context, so tests can inspect the live
		// servlet and its cache.
		servlet = (ExampleServlet) ((Wrapper) tomcat.getHost().findChild("").findChild("example")).getServlet();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** POST der Parameter (Name, Wert, ...) an das Servlet */
	protected static HttpURLConnection post(String... params) throws IOException {
		StringBuilder b = new StringBuilder();
		// Params alternate name and value, e.g. ("func","login","userType","1") gives
		// func=login&userType=1; only values are URL-encoded, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			b.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(base).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return con;
	}

	protected static String text(HttpURLConnection con) throws IOException {
		return new String(con.getInputStream().readAllBytes(), "UTF-8");
	}

	protected static String encode(Serializable o, boolean deflate) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = deflate ? new DeflaterOutputStream(bout) : bout;
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(o);
		// Closing before toByteArray flushes the object stream and finishes the deflater; without
		// it the deflated bytes would be cut short.
		oout.close();
		return Base64.getEncoder().encodeToString(bout.toByteArray());
	}

	protected static Object read(HttpURLConnection con) throws Exception {
		return new ObjectInputStream(con.getInputStream()).readObject();
	}

	/** die Objekte eines Datenstroms bis zu seinem Ende */
	protected static List<Object> readAll(InputStream in) throws Exception {
		// EOFException is the only end signal; a stream lacking even the serialization header
		// throws from the constructor, which sits outside the try.
		List<Object> objects = new ArrayList<Object>();
		ObjectInputStream oin = new ObjectInputStream(in);
		try {
			while (true)
				objects.add(oin.readObject());
		} catch (EOFException e) {
			return objects;
		}
	}

	protected static TSession login(String... more) throws Exception {
		// List.of is immutable, so the defaults are copied before the extra name/value pairs are
		// appended.
		List<String> params = new ArrayList<String>(List.of("func", "login", "userType", "1", "userName", "demo", "password", "demo"));
		params.addAll(List.of(more));
		return (TSession) read(post(params.toArray(new String[0])));
	}

	protected static <T extends Transaction> T withSession(T t, TSession session) {
		t.setSession(session);
		return t;
	}

	protected static Object transact(Serializable transaction) throws Exception {
		return read(post("func", "transact", "transaction", encode(transaction, false)));
	}

	/** Notify-Strom einer Session: liefert die Objekte ohne Herzschlag, ausgepackt aus CompressedObjectBuffer */
	protected static class Notify {
		final HttpURLConnection con;
		final ObjectInputStream in;
		final LinkedList<Object> pending = new LinkedList<Object>();
		Object first;

		Notify(TSession session) throws Exception {
			con = post("func", "notify", "sessionId", session.getSessionId());
			in = new ObjectInputStream(con.getInputStream());
			// The first object is read eagerly and kept apart from pending, so next never returns
			// it.
			first = in.readObject();
		}

		/**
		 * Blocks until an object that is not a Byte arrives; lists inside a CompressedObjectBuffer
		 * are unpacked in order, and EOFException at stream end propagates.
		 */
		Object next() throws Exception {
			while (pending.isEmpty()) {
				Object o = in.readObject();
				if (o instanceof CompressedObjectBuffer)
					pending.addAll((List<?>) ((CompressedObjectBuffer) o).getObject());
				else if (!(o instanceof Byte))
					pending.add(o);
			}
			return pending.removeFirst();
		}

		void close() {
			con.disconnect();
		}
	}
}
