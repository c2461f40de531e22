/*
 * Connects the example's database to the servlet base class. It supplies one object that serves as
 * both document store and indexer, the item cache, and three login variants that check users
 * against the users table. A WebSocket manager is created in init, registered as a transaction
 * listener and shut down in destroy, and the nested endpoint passes every socket event to it. The
 * remaining overrides return plain subclasses of the base class's responder and backup tasks, and
 * createWSMessage turns a result object into a socket message text.
 */
package example;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.server.ServerEndpoint;

import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.taldatec.service.HttpJsonObjCacheServlet;
import net.taldatec.service.LoginInfo;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;

/**
 * Die Anwendung des Beispiels: Cache der Tabelle item, Anmeldung gegen die Tabelle users, Dokumente in der Tabelle doc
 */
public class ExampleServlet extends HttpJsonObjCacheServlet {
	private static final long serialVersionUID = 1L;

	public ExampleServlet() {
		// One DocStore serves both roles, so ids found by the indexer are read from the same doc
		// table.
		DocStore store = new DocStore();
		docStore = store;
		indexer = store;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Created after super.init so that the base class is configured first; the endpoint's
		// callbacks all reach this manager.
		wsManager = new WSManager();
		addTransactionListener(wsManager);
	}

	@Override
	public void destroy() {
		wsManager.shutdown();
		super.destroy();
	}

	@Override
	protected Cache createCache() throws TransactException {
		return new ExampleCache();
	}

	/**
	 * Zeile der Tabelle users { id, login_nm, user_nm }, deren Schluessel und Geheimnis (Passwort oder Pin) passen, oder null
	 */
	private String[] findUser(String condition, Object key, String secret) throws TransactException {
		// The condition is appended to the query and must hold exactly two placeholders, the key
		// first and the secret second; the first matching row comes back as id, login name and
		// user name, all as strings.
		Connection c = null;
		try {
			c = getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT id, login_nm, user_nm FROM users WHERE " + condition);
			ps.setObject(1, key);
			ps.setString(2, secret);
			ResultSet rs = ps.executeQuery();
			String[] user = rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
			// The statement is closed before returning, the finally block gives the connection
			// back even when the query fails, and any exception is reported as a TransactException
			// with its message.
			close(ps);
			return user;
		} catch (Exception e) {
			throw new TransactException(e.getMessage());
		} finally {
			closeConnection(c);
		}
	}

	@Override
	protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
		String[] user = findUser("login_nm = ? AND password = ?", userName, password);
		if (user == null)
			return null;
		LoginInfo loginInfo = new LoginInfo();
		// The id arrives from findUser as text and is turned back into an Integer; a null return
		// above means the login failed.
		loginInfo.setUserId(Integer.valueOf(user[0]));
		loginInfo.setLoginNm(user[1]);
		loginInfo.setUserNm(user[2]);
		return loginInfo;
	}

	@Override
	protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
		// Only login name and password are checked here; the rest of the session is filled from
		// the arguments, and the WebSocket address comes from the ws-uri property.
		if (findUser("login_nm = ? AND password = ?", userName, password) == null)
			return null;
		Session session = new Session();
		session.setLoginNm(userName);
		session.setPassword(password);
		session.setTerminalCd(terminalCd);
		session.setDrawerNo(drawerNo);
		session.setPlanetWsUri(getProperty("ws-uri"));
		return session;
	}

	@Override
	protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo)
			throws Exception {
		Session session = authenticate(userName, password, terminalCd, drawerNo);
		// Both checks must pass, first login name with password and then id with pin; if either
		// fails the result is null.
		if (session == null || findUser("id = ? AND pin = ?", id, pin) == null)
			return null;
		session.setEmployeeId(id);
		session.setPin(pin);
		return session;
	}

	@Override
	public IResponder getServletResponder(HttpServletResponse response) {
		// The anonymous subclass adds nothing to the base responder's behaviour.
		return new AbstractHttpObjJsonServletResponder(response) {
		};
	}

	@Override
	public BackupByXMLStructureTask createBackupByXMLStructureTask() {
		return new BackupByXMLStructureTask() {
		};
	}

	@Override
	public ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
		return new ImmediateBackupByXMLStructureTask(w, fileName) {
		};
	}

	@Override
	public String createWSMessage(Serializable o) {
		// A Byte result maps to null and any other object maps to its simple class name; for
		// example, the Integer count returned by TWriteItem's cache step gives Integer.
		return o instanceof Byte ? null : o.getClass().getSimpleName();
	}

	/**
	 * WebSocket des Beispiels: reicht Oeffnen, Nachricht, Fehler und Schliessen an den WSManager
	 */
	@ServerEndpoint("/ws")
	public static class Endpoint {
		/**
		 * The container creates endpoint instances itself, so each callback reaches the servlet's
		 * manager through the static field instead of through an instance.
		 */
		@OnOpen
		public void open(javax.websocket.Session session) {
			wsManager.openWSInstance(session);
		}

		@OnMessage
		public void message(javax.websocket.Session session, String message) {
			wsManager.messageWSInstance(session, message);
		}

		@OnError
		public void error(javax.websocket.Session session, Throwable t) {
			wsManager.errorWSInstance(session, t);
		}

		@OnClose
		public void close(javax.websocket.Session session, CloseReason reason) {
			wsManager.closeWSInstance(session, reason);
		}
	}
}
