/*
 * Exercises the JSON side of the servlet on the same URL, selected by cmd parameters instead of
 * func. Login returns a sessionHash and a wsUri, json runs named transactions, and sessions expire
 * by day or by idle time. Some tests also open an object-protocol session with a Notify stream to
 * watch what JSON writes push to clients. One test listens on the WebSocket for those
 * notifications.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;

import org.junit.Test;

import com.google.gson.Gson;

import net.rl.obj.json.transaction.Session;
import net.taldatec.service.HttpJsonObjCacheServlet;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TransactException;

public class JsonServletTest extends ExampleServerTest {

	static Map<?, ?> json(HttpURLConnection con) throws Exception {
		return new Gson().fromJson(text(con), Map.class);
	}

	static Map<?, ?> jsonLogin() throws Exception {
		return json(post("cmd", "login", "uid", "demo", "pwd", "demo"));
	}

	static String hash() throws Exception {
		return (String) jsonLogin().get("sessionHash");
	}

	/**
	 * Answers the body trimmed; valid hashes give ["ok"], invalid ones status 401.
	 */
	static String check(String hash) throws Exception {
		return text(post("cmd", "check", "sessionHash", hash)).trim();
	}

	@Test
	public void loginCheckLogout() throws Exception {
		Map<?, ?> sessionHash = jsonLogin();
		assertEquals("ws://localhost:" + port + "/ws", sessionHash.get("wsUri"));
		String hash = (String) sessionHash.get("sessionHash");
		assertEquals("[\"ok\"]", check(hash));
		// A wrong password is refused with 401 on this API, where the object login answers 403.
		assertEquals(401, post("cmd", "login", "uid", "demo", "pwd", "falsch").getResponseCode());
		assertEquals(200, post("cmd", "logout", "sessionHash", hash).getResponseCode());
		assertEquals(401, post("cmd", "check", "sessionHash", hash).getResponseCode());
	}

	@Test
	public void jsonTransactions() throws Exception {
		String hash = hash();
		// The object session with its Notify stream lets the test see the TWriteItem that the JSON
		// write pushes.
		TSession session = login();
		Notify notify = new Notify(session);
		String read = "{\"sessionHash\":\"" + hash + "\"}";
		assertTrue(text(post("cmd", "json", "name", "ReadItems", "json", read)).startsWith("[[1,\"Apfel\"],[2,\"Birne\"]"));
		// The name is sent padded with spaces; the cache check below expects it trimmed to Feige.
		String write = "{\"sessionHash\":\"" + hash + "\",\"id\":20,\"name\":\" Feige \"}";
		assertEquals("1", text(post("cmd", "json", "name", "WriteItem", "json", write)).trim());
		assertEquals("Feige", ((ExampleCache) servlet.getCache()).getItems().get(20));
		assertEquals(TWriteItem.class, notify.next().getClass());
		// Writing id 20 a second time fails, and the JSON answer carries only a generic message.
		assertEquals("{\"message\":\"Verarbeitungsfehler\"}", text(post("cmd", "json", "name", "WriteItem", "json", write)).trim());
		try { // ohne den JNDI-Kontext des Webapps, wie in einem eigenen Thread, gibt es keine Verbindung
			servlet.executeAgent(new TWriteItem(21, "Mango"));
			fail();
		} catch (TransactException e) {
		}

		// An unknown hash gives 401, an unknown transaction name 406, and jstransstat lists
		// statistics per transaction name.
		assertEquals(401, post("cmd", "json", "name", "ReadItems", "json", "{\"sessionHash\":\"falsch\"}").getResponseCode());
		assertEquals(406, post("cmd", "json", "name", "Unbekannt", "json", read).getResponseCode());
		assertTrue(text(post("cmd", "jstransstat")).contains("\"example.json.ReadItems\" : ["));
		notify.close();
	}

	@Test
	public void cashierLoginAndLogout() throws Exception {
		String hash = hash();
		// A cashier login derives a second hash from the main one; a wrong cashier password gives
		// 401.
		Map<?, ?> cashier = json(post("cmd", "cashierLogin", "sessionHash", hash, "uid", "2", "pwd", "4711"));
		String cashierHash = (String) cashier.get("sessionHash");
		assertEquals("[\"ok\"]", check(cashierHash));
		assertEquals(401, post("cmd", "cashierLogin", "sessionHash", hash, "uid", "2", "pwd", "1234").getResponseCode());

		// Cashier logout answers the main session's hash, which stays valid while the cashier hash
		// is dropped.
		Map<?, ?> main = json(post("cmd", "cashierLogout", "sessionHash", cashierHash));
		assertEquals("[\"ok\"]", check((String) main.get("sessionHash")));
		assertEquals(401, post("cmd", "check", "sessionHash", cashierHash).getResponseCode());
	}

	@Test
	public void sessionsOfAnEarlierDayOrIdleAreRefused() throws Exception {
		// The session manager is private, so reflection reaches it to backdate timestamps
		// directly.
		Field f = HttpJsonObjCacheServlet.class.getDeclaredField("sessionManager");
		f.setAccessible(true);
		HttpJsonObjCacheServlet.SessionManager manager = (HttpJsonObjCacheServlet.SessionManager) f.get(servlet);
		String yesterday = hash(), idle = hash(), fresh = hash();
		// Login time moved back 24 hours, to the previous day, so the request is refused.
		manager.getSession(yesterday).setLoginTs(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		assertEquals(401, post("cmd", "json", "name", "ReadItems", "json", "{\"sessionHash\":\"" + yesterday + "\"}").getResponseCode());
		// Only hour and minute are reset, e.g. 14:35:12.345 becomes 00:00:12.345, still today, so
		// this session stays valid.
		Calendar earlyToday = Calendar.getInstance();
		earlyToday.set(Calendar.HOUR_OF_DAY, 0);
		earlyToday.set(Calendar.MINUTE, 0);
		manager.getSession(fresh).setLoginTs(earlyToday.getTime());
		assertEquals(200, post("cmd", "json", "name", "ReadItems", "json", "{\"sessionHash\":\"" + fresh + "\"}").getResponseCode());

		Session session = manager.getSession(idle);
		// Sixteen minutes without access is enough for removeOveragedLogins to drop the session,
		// while fresh survives.
		session.setAccessTs(new Date(System.currentTimeMillis() - 16 * 60 * 1000L));
		manager.removeOveragedLogins();
		assertEquals(401, post("cmd", "check", "sessionHash", idle).getResponseCode());
		assertEquals("[\"ok\"]", check(fresh));
	}

	@Test
	public void webSocketReceivesNotifiedTransactions() throws Exception {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		javax.websocket.Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(javax.websocket.Session session, EndpointConfig config) {
				// Each text message goes into the queue; poll waits at most 10 seconds, so a
				// missing push fails the test instead of hanging it.
				session.addMessageHandler(String.class, messages::add);
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create((String) jsonLogin().get("wsUri")));
		TSession session = login();
		Notify notify = new Notify(session);
		// The write goes through the object API, and the WebSocket receives just the simple class
		// name.
		transact(withSession(new TWriteItem(30, "Mango"), session));
		assertEquals("TWriteItem", messages.poll(10, TimeUnit.SECONDS));
		ws.close();
		notify.close();
	}
}
