/*
 * Extends the object-cache servlet with a JSON command front end. service reads the cmd parameter
 * and, for json, builds a transaction bean from the name and json parameters with Gson, checks its
 * session, runs it and answers through the responder a subclass supplies. The login, cashierLogin,
 * cashierLogout, logout and check commands create, swap, drop or test sessions, jstransstat dumps
 * timing figures, and any other or missing cmd goes to the parent servlet. Sessions live in a
 * SessionManager thread that init starts and destroy stops, keyed by a URL-encoded hash and purged
 * when idle. The authenticate methods here only throw, so a subclass overrides them for logins to
 * succeed.
 */
package net.taldatec.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.timeglobe.db.IConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.ICrsConsumer;
import net.taldatec.transaction.ICrsProvider;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.ITrustConsumer;
import net.taldatec.transaction.ITrustProvider;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.util.DateUtils;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.rl.obj.json.transaction.SessionHash;

public abstract class HttpJsonObjCacheServlet extends HttpObjCacheServlet implements IConnectionProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * JsonDeserializer, der auf NULL Values nicht reagiert
	 * 
	 */
	protected class JsonDateDeserializer implements JsonDeserializer<Date> {
		/**
		 * Reads a date from a JSON number of epoch milliseconds, so 0 gives 1970-01-01T00:00Z; a
		 * missing element yields null.
		 */
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws com.google.gson.JsonParseException {
			return (json == null ? null : new Date(json.getAsLong()));
		}
	}

	/**
	 * Json Date Serializer
	 * 
	 */
	protected class JsonDateSerializer implements JsonSerializer<Date> {
		/**
		 * Writes a date as its epoch milliseconds, the inverse of JsonDateDeserializer, so clients
		 * exchange dates as plain numbers.
		 */
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return (src == null ? null : new JsonPrimitive(src.getTime()));
		}
	}

	/**
	 * JsonDeserializer, der auf NULL Values nicht reagiert
	 * 
	 */
	protected class JsonStringDeserializer implements JsonDeserializer<String> {
		/**
		 * Trims surrounding whitespace from each string the json command parses, so "  abc "
		 * becomes "abc"; a missing element stays null.
		 */
		@Override
		public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws com.google.gson.JsonParseException {
			String jsString = null;
			if (json != null) {
				jsString = json.getAsString();
			}
			return jsString == null ? null : jsString.trim();
		}
	}

	/**
	 * Null until init runs, which is why destroy checks it before calling shutdown.
	 */
	private SessionManager sessionManager = null;

	@Override
	public void init() throws ServletException {
		super.init();
		this.sessionManager = new SessionManager();
		this.sessionManager.start();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (this.sessionManager != null) {
			this.sessionManager.shutdown();
		}
	}

	/**
	 * Only the exact lowercase texts true and false are recognised; anything else, such as "TRUE"
	 * or "yes", and a missing property return def.
	 */
	public Boolean getBooleanProperty(String key, Boolean def) {
		String s = getProperty(key);
		if (s != null) {
			try {
				if ("true".equals(s)) {
					return new Boolean(true);
				} else if ("false".equals(s)) {
					return new Boolean(false);
				} else {
					return def;
				}

			} catch (Exception e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * Resolves the name under java:comp/env/jdbc/, so pos becomes java:comp/env/jdbc/pos, and
	 * takes a fresh connection from that DataSource on each call; the caller closes it with
	 * closeConnection.
	 */
	@Override
	public Connection getConnection(String dataSourceName) throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/" + dataSourceName);
		return ds.getConnection();
	}

	/**
	 * Uses the datasource-name property; if it is unset, string concatenation makes the lookup
	 * name jdbc/null.
	 */
	public Connection getConnection() throws SQLException, NamingException {
		return getConnection(getProperty("datasource-name"));
	}

	/**
	 * The close helpers accept null and log SQL errors instead of rethrowing them, so they can sit
	 * in finally blocks without hiding an earlier exception.
	 */
	@Override
	public void close(ResultSet o) {
		try {
			if (o != null) {
				o.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void close(Statement o) {
		try {
			if (o != null) {
				o.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void close(PreparedStatement o) {
		try {
			if (o != null) {
				o.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null for a null name or when no servlet context is available; otherwise the context
	 * answers, with a null stream for an unknown path.
	 */
	public InputStream getResourceContent(String content) {
		if (content != null) {
			ServletContext context = getServletContext();
			if (context != null) {
				return context.getResourceAsStream(content);
			}
		}
		return null;
	}

	/**
	 * Supplies the responder for every JSON, login and check answer; service fetches a new one
	 * each time it needs to answer.
	 */
	public abstract IResponder getServletResponder(HttpServletResponse response);

	/**
	 * Standard IResponderImpl Class
	 * 
	 */
	protected abstract class AbstractHttpObjJsonServletResponder implements IResponder, IPropertySource {

		/**
		 * The response this responder writes to; one responder serves a single request.
		 */
		private HttpServletResponse response;

		public AbstractHttpObjJsonServletResponder(HttpServletResponse response) {
			this.response = response;
		}

		@Override
		public void respond(Object src) throws IOException {
			// Builds a Gson on each call with the epoch-millisecond date serializer, then writes
			// the JSON as one UTF-8 text/plain line; the encoding is set before getWriter because
			// the servlet API ignores it afterwards.
			Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer()).create();
			String json = gson.toJson(src);
			this.response.setContentType("text/plain");
			this.response.setCharacterEncoding("UTF-8");
			this.response.getWriter().println(json);
		}

		/**
		 * Switches to binary output under the given MIME type; the servlet API rejects
		 * getOutputStream after respond has called getWriter, so one request uses one or the
		 * other.
		 */
		public OutputStream getResponseStream(String mimeType) throws IOException {
			this.response.setContentType(mimeType);
			return this.response.getOutputStream();
		}

		/**
		 * Copies each map entry into a response header, replacing any header of the same name; a
		 * null map is ignored.
		 */
		public void setHeader(HashMap<String, String> header) throws IOException {
			if (header != null) {
				for (String key : header.keySet()) {
					this.response.setHeader(key, header.get(key));
				}
			}
		}

		/**
		 * This and the members below delegate to the enclosing servlet, so a transaction can reach
		 * properties, connections, agents and resources through its responder alone.
		 */
		public Connection openConnection() throws SQLException, NamingException {
			return HttpJsonObjCacheServlet.this.getConnection(getProperty("datasource-name"));
		}

		public void closeConnection(Connection c) {
			HttpJsonObjCacheServlet.this.closeConnection(c);
		}

		public String getProperty(String key) {
			return HttpJsonObjCacheServlet.this.getProperty(key);
		}

		public String getProperty(String key, String def) {
			return HttpJsonObjCacheServlet.this.getProperty(key, def);
		}

		/**
		 * The boxed Boolean argument selects the servlet's getBooleanProperty(String, Boolean)
		 * defined above.
		 */
		public Boolean getProperty(String key, Boolean def) {
			return HttpJsonObjCacheServlet.this.getBooleanProperty(key, def);
		}

		public int getIntProperty(String key, int def) {
			return HttpJsonObjCacheServlet.this.getIntProperty(key, def);
		}

		public boolean getBooleanProperty(String key, boolean def) {
			return HttpJsonObjCacheServlet.this.getBooleanProperty(key, def);
		}

		public long getLongProperty(String key, long def) {
			return HttpJsonObjCacheServlet.this.getLongProperty(key, def);
		}

		public Serializable executeAgent(Transaction transaction) throws TransactException {
			return HttpJsonObjCacheServlet.this.executeAgent(transaction);
		}

		public Serializable executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l)
				throws TransactException {
			return HttpJsonObjCacheServlet.this.executeAgentAsync(transaction, l);
		}

		public InputStream getResourceContent(String contentName) throws IOException {
			return HttpJsonObjCacheServlet.this.getResourceContent(contentName);
		}

	}

	/**
	 * SessionManager
	 * 
	 */
	public class SessionManager extends Thread {

		/**
		 * Checked by run every 100 ms; shutdown sets it to end the loop.
		 */
		private boolean stop;
		/**
		 * Only changed inside the synchronized addSession, so ids are distinct and rise from 1.
		 */
		private long nextSessionId = 1;
		/**
		 * Maps each URL-encoded session hash to its session; every access locks the map itself,
		 * and insertion order is kept.
		 */
		private LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();

		/**
		 * Stamps id, login time and access time, derives the hash from credentials, login time and
		 * id, URL-encodes it as UTF8 and stores the session under it. If encoding fails, the
		 * session comes back without a hash and is not stored.
		 */
		public synchronized Session addSession(Session session) {
			session.setSessionId(this.nextSessionId++);
			session.setLoginTs(new Date());
			session.setAccessTs(session.getLoginTs());
			String sessionHash = null;
			try {
				sessionHash = URLEncoder.encode(
						Encrypt.encryptStatelessSession(session.getLoginNm(), session.getPassword(),
								session.getLoginTs(), session.getSessionId(), session.getEmployeeId(), session.getPin(),
								session.getDrawerNo()), "UTF8");
				session.setSessionHash(sessionHash);
				synchronized (this.sessions) {
					this.sessions.put(sessionHash, session);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return session;
		}

		public void removeAllSessions() {
			synchronized (this.sessions) {
				this.sessions.clear();
			}
		}

		public void dump(StringBuffer buf) {
			synchronized (this.sessions) {
				buf.append(this.sessions.toString());
			}
		}

		/**
		 * Goes through getSession, so a positive check also refreshes the idle timer.
		 */
		public boolean isSession(String sessionHash) {
			if (getSession(sessionHash) != null) {
				return true;
			}
			return false;
		}

		/**
		 * A hit sets the access time to now, so the purge waits another 15 minutes; an unknown or
		 * null hash gives null.
		 */
		public Session getSession(String sessionHash) {
			Session session = null;
			synchronized (this.sessions) {
				session = this.sessions.get(sessionHash);
			}
			if (session != null) {
				session.setAccessTs(new Date());
				return session;
			}
			return null;
		}

		/**
		 * An unknown hash is ignored.
		 */
		public void removeSession(String sessionHash) {
			Session s = null;
			synchronized (this.sessions) {
				s = this.sessions.get(sessionHash);
				if (s != null) {
					this.sessions.remove(sessionHash);
				}
			}

		}

		public void removeOveragedLogins() {
			// Expired keys are collected first and removed afterwards, because removing while
			// iterating the key set would throw ConcurrentModificationException. For example, at
			// 12:00:00 the cutoff is 11:45:00, and a session last used at 11:44:59 is dropped.
			Vector<String> v = new Vector<String>();
			// sessions idle for more than 15 minutes are dropped
			long overAged = System.currentTimeMillis() - 1000 * 60 * 15;
			synchronized (this.sessions) {
				for (String sessionHash : this.sessions.keySet()) {
					Session session = this.sessions.get(sessionHash);
					if (session.getAccessTs().getTime() < overAged) {
						v.add(sessionHash);
					}
				}
				for (String sessionHash : v) {
					this.sessions.remove(sessionHash);
				}
			}
		}

		@Override
		public void run() {
			// Sleeps in 100 ms steps so that stop is seen quickly, but purges only once nextBeat
			// has passed: right after start, then every 30 seconds, so a session can outlive its
			// 15 minutes by up to about 30 s.
			long nextBeat = System.currentTimeMillis();
			while (!this.stop) {
				try {
					// An interrupt only ends this sleep early; the loop exits only when stop is
					// set.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (nextBeat < System.currentTimeMillis()) {
					removeOveragedLogins();
					nextBeat = System.currentTimeMillis() + 1000 * 30;
				}
			}
		}

		/**
		 * Ends the purge loop within about 100 ms and drops every session, so each issued hash
		 * stops being accepted.
		 */
		public void shutdown() {
			this.stop = true;
			removeAllSessions();
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String cmd = request.getParameter("cmd");
		if (cmd != null) {
			if (cmd.equals("json")) {
				String gsonS = request.getParameter("json");
				if (gsonS != null) {
					// Parses requests with the epoch-millisecond date reader and trims every
					// string field.
					Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer())
							.registerTypeAdapter(String.class, new JsonStringDeserializer()).create();
					String name = request.getParameter("name");
					if (name != null) {
						// The class name is the bean-path property plus the name parameter, so
						// name SaleTx under prefix a.b loads a.b.SaleTx; a class that does not
						// implement IJsonTransaction ends in the 406 below.
						String cls = getProperty("bean-path", "de.timeglobe.pos") + "." + name;
						try {
							Class<?> c = Class.forName(cls);
							Object o = gson.fromJson(gsonS, c);
							if (o != null && o instanceof IJsonTransaction) {
								// Only ts2 and ts3 are reassigned later, so the recorded execute
								// time is ts3 - ts2 and the second figure passed on is always 0.
								long ts1 = System.currentTimeMillis();
								long ts2 = ts1;
								long ts3 = ts1;
								long ts4 = ts1;
								long ts5 = ts1;
								IJsonTransaction jt = (IJsonTransaction) o;
								String tname = jt.getClass().getName();
								Session session = null;
								// An unknown hash, or a session whose login time lies before
								// DateUtils.stripTime of now, is refused with 401; a transaction
								// that needs no session runs with a null session.
								if (jt.requiresSession()) {
									session = this.sessionManager.getSession(jt.getSessionHash());
									if (session == null
											|| session.getLoginTs().before(DateUtils.stripTime(new Date()))) {
										response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
										return;
									}
								}
								ts2 = System.currentTimeMillis();
								try {
									// Providers are handed over only when both the transaction and
									// this servlet implement the matching interfaces, and always
									// before execute.
									if (jt instanceof ITrustConsumer && this instanceof ITrustProvider) {
										((ITrustConsumer) jt).setTrustProvider((ITrustProvider) this);
									}
									if (jt instanceof ICrsConsumer && this instanceof ICrsProvider) {
										((ICrsConsumer) jt).setCrsProvider((ICrsProvider) this);
										System.err.println("setCrsProvider: " + tname);
									}
									jt.execute(session, getServletResponder(response));
								} catch (Exception e) {
									// A failure in execute is logged and answered with a JSON
									// error message instead of an HTTP error, and its timing is
									// still recorded.
									e.printStackTrace();
									ErrorMessage errMsg = new ErrorMessage();
									errMsg.setMessage("Verarbeitungsfehler");
									getServletResponder(response).respond(errMsg);
								}
								ts3 = System.currentTimeMillis();
								addJSTransactionStatistics(tname, ts2, ts3, ts4, ts5);
								return;
							}

						} catch (ClassNotFoundException e) {
							// An unknown class is answered with an error message, and control then
							// continues to the 406 below.
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("Verarbeitungsfehler");
							getServletResponder(response).respond(errMsg);
						}
					}
				}
				// Reached for a missing json or name parameter, a null parse result, or a class
				// that is not an IJsonTransaction.
				response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			} else if (cmd.equals("login")) {
				String uid = request.getParameter("uid");
				if (uid != null) {
					String pwd = request.getParameter("pwd");
					if (pwd != null) {
						try {
							String dTerminalCd = request.getParameter("dTCd");
							String dNo = request.getParameter("dNo");
							// A missing or non-numeric dNo leaves drawerNo null rather than
							// failing the login.
							Integer drawerNo = null;
							try {
								drawerNo = new Integer(dNo);
							} catch (NumberFormatException e) {
							}
							// Authenticates with uid, pwd, the terminal code dTCd and the drawer
							// number; on success it registers the session and returns its hash and
							// ws URI, while a null session ends in 401.
							Session session = authenticate(uid, pwd, dTerminalCd, drawerNo);
							if (session != null) {
								this.sessionManager.addSession(session);
								IResponder r = getServletResponder(response);
								SessionHash sh = new SessionHash();
								sh.setWsUri(session.getPlanetWsUri());
								sh.setSessionHash(session.getSessionHash());
								r.respond(sh);
								return;
							}
						} catch (Exception e) {
							// Exceptions, including those from the authenticate method here that
							// only throws, are answered with an error message and then also reach
							// the 401 below.
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("Verarbeitungsfehler");
							getServletResponder(response).respond(errMsg);
						}
					}
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("logout")) {
				String sessionHash = request.getParameter("sessionHash");
				if (sessionHash != null) {
					this.sessionManager.removeSession(sessionHash);
				}
				// Logout always answers 200 through sendError, whether or not the hash existed.
				response.sendError(HttpServletResponse.SC_OK);
				return;
			} else if (cmd.equals("check")) {
				String sessionHash = request.getParameter("sessionHash");
				if (sessionHash != null) {
					if (this.sessionManager.isSession(sessionHash)) {
						IResponder r = getServletResponder(response);
						String[] values = new String[1];
						values[0] = "ok";
						// Answers the JSON array ["ok"].
						r.respond(values);
						return;
					}
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("cashierLogin")) {
				String uid = request.getParameter("uid");
				if (uid != null) {
					String pwd = request.getParameter("pwd");
					if (pwd != null) {
						try {
							// Cashier login reuses the main session's stored name, password,
							// terminal and drawer, adding the numeric employee id from uid and the
							// PIN from pwd; a non-numeric uid passes a null id.
							Session mainSession = this.sessionManager.getSession(request.getParameter("sessionHash"));
							Integer employeeId = null;
							try {
								employeeId = new Integer(uid);
							} catch (NumberFormatException e) {
							}
							Session session = authenticate(mainSession.getLoginNm(), mainSession.getPassword(),
									employeeId, pwd, mainSession.getTerminalCd(), mainSession.getDrawerNo());
							if (session != null) {
								// The cashier session is added next to the main session, which
								// stays valid.
								this.sessionManager.addSession(session);
								IResponder r = getServletResponder(response);
								SessionHash sh = new SessionHash();
								sh.setSessionHash(session.getSessionHash());
								r.respond(sh);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorMessage errMsg = new ErrorMessage();
							errMsg.setMessage("No Login");
							getServletResponder(response).respond(errMsg);
						}
					}
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else if (cmd.equals("cashierLogout")) {
				String sessionHash = request.getParameter("sessionHash");
				try {
					if (sessionHash == null) {
						return;
					}
					// Builds a new main session from the cashier session's credentials, drops the
					// cashier session and registers the new one under a fresh hash. A missing hash
					// or a null result ends with an empty 200 response, and any exception, such as
					// an unknown hash, gives 401.
					Session session = this.sessionManager.getSession(sessionHash);
					Session mainSession = authenticate(session.getLoginNm(), session.getPassword(),
							session.getTerminalCd(), session.getDrawerNo());
					this.sessionManager.removeSession(sessionHash);
					if (mainSession == null) {
						return;
					}
					this.sessionManager.addSession(mainSession);
					IResponder r = getServletResponder(response);
					SessionHash sh = new SessionHash();
					sh.setSessionHash(mainSession.getSessionHash());
					r.respond(sh);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			} else if (cmd.equals("jstransstat")) {
				// Writes the per-class timing figures as a JSON object; no session is checked.
				response.setContentType("application/json");
				PrintWriter w = response.getWriter();
				writeJSTransactionStatistics(w);
				w.flush();
				return;
			}
		}
		// Any other or missing cmd is handled by the parent servlet.
		super.service(request, response);
	}

	/**
	 * Keyed by the fully qualified transaction class name; the TreeMap keeps the statistics output
	 * sorted by that name.
	 */
	private TreeMap<String, HttpObjCacheServlet.TransactionStatistics> jsTransactionStatistics = new TreeMap<String, HttpObjCacheServlet.TransactionStatistics>();

	/**
	 * Creates the entry on first use while holding the lock; as called from service, the first
	 * figure is the execute time in ms and the second is 0.
	 */
	private void addJSTransactionStatistics(String tname, long ts2, long ts3, long ts4, long ts5) {
		synchronized (this.jsTransactionStatistics) {
			HttpObjCacheServlet.TransactionStatistics ts = this.jsTransactionStatistics.get(tname);
			if (ts == null) {
				ts = new HttpObjCacheServlet.TransactionStatistics();
				this.jsTransactionStatistics.put(tname, ts);
			}
			ts.add(ts3 - ts2, ts5 - ts4);
		}
	}

	/**
	 * Emits {, then each entry as "name" : stats, separated by a comma and CRLF, then }; with no
	 * entries the output is just two lines of braces.
	 */
	public void writeJSTransactionStatistics(PrintWriter w) {
		w.println("{");
		synchronized (this.jsTransactionStatistics) {
			String sep = "\r\n";
			for (String tname : this.jsTransactionStatistics.keySet()) {
				HttpObjCacheServlet.TransactionStatistics ts = this.jsTransactionStatistics.get(tname);
				w.print(sep + "\"" + tname + "\" : " + ts.toJSon());
				sep = ",\r\n";
			}
		}
		w.println("}");
	}

	/**
	 * Each authenticate overload throws by default; service reads a null result as a refused login
	 * (401) and answers an exception with an error message.
	 */
	protected Session authenticate(String userName, String password) throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, String terminalCd, Integer drawerNo)
			throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, Integer id, String pin) throws Exception {
		throw new Exception("not implemented");
	}

	protected Session authenticate(String userName, String password, Integer id, String pin, String terminalCd,
			Integer drawerNo) throws Exception {
		throw new Exception("not implemented");
	}

}
