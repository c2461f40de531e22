/*
 * Exercises the object protocol of the servlet. Login answers a serialized TSession, and the
 * Notify stream starts with a copy of the cache. Transact runs a transaction against database and
 * cache and pushes writes to the other streams. Also covers logout, statistics and a database
 * backup called directly on the servlet.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.junit.Test;

import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TransactException;

public class ObjCacheServletTest extends ExampleServerTest {

	@Test
	public void loginAnswersASession() throws Exception {
		// Extra login parameters land in the returned session, here computerName.
		TSession session = login("computerName", "pc1");
		assertEquals("demo", session.getLoginNm());
		assertEquals("pc1", session.getComputerName());
		// A wrong password answers 403, a missing userType 400.
		assertEquals(403, post("func", "login", "userType", "1", "userName", "demo", "password", "falsch").getResponseCode());
		assertEquals(400, post("func", "login", "userName", "demo", "password", "demo").getResponseCode());
	}

	@Test
	public void notifyStartsWithTheCacheCopy() throws Exception {
		Notify compressed = new Notify(login());
		// By default the first object is compressed: a CompressedObjectBuffer holding a list whose
		// first element is the cache copy.
		Object copy = ((List<?>) ((CompressedObjectBuffer) compressed.first).getObject()).get(0);
		assertEquals("Birne", ((ExampleCache) copy).getItems().get(2));
		Notify plain = new Notify(login("compress", "0"));
		assertEquals("Birne", ((ExampleCache) plain.first).getItems().get(2));
		// With a cache filter class named at login, the copy holds only item 1.
		Notify filtered = new Notify(login("compress", "0", "cacheFilterClassNm", FirstItemFilter.class.getName()));
		assertEquals(Map.of(1, "Apfel"), ((ExampleCache) filtered.first).getItems());
		compressed.close();
		plain.close();
		filtered.close();
		// An unknown session id answers 408.
		assertEquals(408, post("func", "notify", "sessionId", "0.0").getResponseCode());
	}

	@Test
	public void transactAppliesCommitsAndNotifies() throws Exception {
		TSession session = login();
		Notify notify = new Notify(session);
		Notify other = new Notify(login());

		assertEquals(1, transact(withSession(new TWriteItem(10, "Kirsche"), session)));
		assertEquals("Kirsche", transact(withSession(new TReadItem(10), session)));
		// With comp=1 the transaction field is deflated before Base64, as encode(..., true)
		// produces.
		assertEquals("Kirsche", read(post("func", "transact", "comp", "1", "transaction", encode(withSession(new TReadItem(10), session), true))));

		// doppelter Schluessel: die Zeile 11 wird zurueckgerollt
		assertTrue(transact(withSession(new TWriteItem(11, "Dattel").add(1, "Apfel"), session)) instanceof TransactException);
		assertEquals("not found", ((TransactException) transact(withSession(new TReadItem(11), session))).getMessage());
		assertTrue(((ExampleCache) servlet.getCache()).getItems().get(11) == null);

		// der andere Strom erhaelt nur die Schreibtransaktion
		ExampleCache pushed = new ExampleCache();
		((TWriteItem) other.next()).executeCache(pushed);
		// Applying the pushed transaction to an empty ExampleCache gives exactly {10=Kirsche},
		// showing that it carries only that write.
		assertEquals(Map.of(10, "Kirsche"), pushed.getItems());
		transact(withSession(new TWriteItem(12, "Erdbeere"), session));
		assertEquals(TWriteItem.class, other.next().getClass());
		assertEquals("Erdbeere", ((ExampleCache) servlet.getCache()).getItems().get(12));
		// transstat lists statistics keyed by transaction class name.
		assertTrue(text(post("func", "transstat")).contains("\"example.TWriteItem\" : ["));

		// eine Klasse ausserhalb der erlaubten Pakete wird nicht gelesen
		assertEquals(400, post("func", "transact", "transaction", encode(new File("x"), false)).getResponseCode());

		// ohne Notify-Strom
		assertEquals(403, post("func", "transact", "transaction", encode(withSession(new TReadItem(10), login()), false)).getResponseCode());
		notify.close();
		other.close();
	}

	@Test
	public void logoutEndsTheNotifyStream() throws Exception {
		TSession session = login("computerName", "pc-logout");
		Notify notify = new Notify(session);
		// stat lists the computer name between semicolons but does not contain the session id.
		String stat = text(post("func", "stat"));
		assertTrue(stat.contains(";pc-logout;"));
		assertFalse(stat.contains(session.getSessionId()));
		assertEquals(200, post("func", "logout", "sessionId", session.getSessionId()).getResponseCode());
		// Logout closes the push stream, so next eventually hits EOFException; any other exception
		// fails the test.
		try {
			while (true)
				notify.next();
		} catch (EOFException e) {
		}
		assertFalse(text(post("func", "stat")).contains(";pc-logout;"));
		// Logout without a sessionId answers 400.
		assertEquals(400, post("func", "logout").getResponseCode());
	}

	@Test
	public void backupDatabase() throws Exception {
		StringWriter report = new StringWriter();
		Context ctx = (Context) tomcat.getHost().findChild("");
		ClassLoader loader = ctx.bind(false, null); // JNDI des Webapps wie in einem Request
		servlet.backupDatabase(new PrintWriter(report), "test");
		// Unbinding restores the class loader returned by bind, so later code in this thread keeps
		// its context.
		ctx.unbind(false, loader);
		// The backup lands under backup-dir, in a folder named by the current year and month
		// (pattern yyyy-MM), as test.xml.
		File file = new File(servlet.getProperty("backup-dir") + "/" + new SimpleDateFormat("yyyy-MM").format(new Date()), "test.xml");
		assertTrue(report.toString().contains("ITEM: "));
		assertTrue(Files.readString(file.toPath()).contains("<column name=\"NAME\">Birne</column>"));
	}
}
