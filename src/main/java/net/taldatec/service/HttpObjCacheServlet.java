/*
 * Runs client transactions over HTTP against a shared in-memory Cache backed by JDBC, choosing a
 * handler from the "func" request parameter or from a multipart upload. Transaction requests carry
 * a Base64 string that is decoded, optionally inflated and deserialized through an
 * ObjectInputFilter; the transaction then runs its SQL and cache steps, and the result or the
 * TransactException is written back as a serialized object. A login creates a pending TSession,
 * and a later "notify" request claims it, receives a copy of the cache and then blocks while
 * queued transactions and heartbeats stream to it. The TransactionManager thread, started at the
 * end of init once the cache exists, posts those heartbeats and drops pending logins older than a
 * minute. Subclasses supply cache creation, authentication and backup tasks, and per-transaction
 * timings are kept for a JSON report.
 */
package net.taldatec.service;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.ICacheFilter;
import net.taldatec.transaction.ICrsConsumer;
import net.taldatec.transaction.ICrsProvider;
import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;
import net.taldatec.transaction.ITransactionListener;
import net.taldatec.transaction.ITrustConsumer;
import net.taldatec.transaction.ITrustProvider;
import net.taldatec.transaction.ReplicationTransaction;
import net.taldatec.transaction.TBulk;
import net.taldatec.transaction.TDeleteDoc;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TFulltextSearch;
import net.taldatec.transaction.TRead;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TView;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.tomcat.util.codec.binary.Base64;
import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.util.Streams;

public abstract class HttpObjCacheServlet extends HttpObjServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Milliseconds between heartbeat objects that TransactionManager.run posts to every session.
	 */
	private static final long HEARTBEAT = 1000L;
	/**
	 * Created and started as the last step of init and set back to null in destroy, so the request
	 * handlers and listener methods depend on init having finished.
	 */
	protected TransactionManager transactionManager = null;
	private Cache cache;
	/**
	 * Resolved once in init; it is stamped on every TSession as its client number and appended to
	 * the manager thread's name.
	 */
	private Integer clientId = null;
	protected IDocStore docStore = null;
	protected IIndexer indexer = null;
	/**
	 * Static, so one value is shared by every instance of every subclass.
	 */
	protected static WSManager wsManager = null;
	protected String name = "HttpObjCacheServlet";
	private Object syncCache = new Object();
	// Klassen, die aus den Transaktionen der Clients gelesen werden duerfen
	private ObjectInputFilter serialFilter = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getClientId() {
		return clientId;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The "serial-filter" property can replace this pattern. By default it admits the
		// net.taldatec packages, this servlet's own package and a few JDK packages, and the
		// trailing "!*" rejects every other class, so any object graph a client sends must consist
		// only of matching classes.
		serialFilter = ObjectInputFilter.Config.createFilter(getProperty("serial-filter", "net.taldatec.**;" + getClass().getPackageName()
				+ ".**;java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;!*"));
		// A non-zero tenant-no takes precedence; 0 means unset. Example: tenant-no 7 gives
		// clientId 7; with neither property set, client-id defaults to "1". A non-numeric
		// client-id throws NumberFormatException from the Integer constructor.
		int tenantNo = super.getIntProperty("tenant-no", 0);
		if (tenantNo != 0)
			clientId = new Integer(tenantNo);
		else
			clientId = new Integer(super.getProperty("client-id", "1"));

		try {
			// A failing cache factory aborts init with a ServletException, so the servlet never
			// enters service.
			cache = createCache();
		} catch (TransactException ex) {
			ex.printStackTrace();
			throw new ServletException(ex);
		}

		// Population errors are only logged here and leave initialized false; the request handlers
		// call initialize() again and so retry the load.
		initialize();

		// Started after population so that the first notifier it serves copies a loaded cache.
		transactionManager = new TransactionManager();
		transactionManager.setName(name + ".transactionManager." + clientId);
		transactionManager.start();
	}

	@Override
	public void destroy() {
		// shutdown() sets the stop flag and closes all notifiers; this loop then polls every 100
		// ms until the thread has left run(), and it ignores interrupts so that destroy never
		// returns while the thread is still running.
		if (transactionManager != null) {
			log("stopping transaction manager");
			transactionManager.shutdown();
			while (transactionManager.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			log("transaction manager down");
			transactionManager = null;
		}
		super.destroy();
	}

	public abstract BackupByXMLStructureTask createBackupByXMLStructureTask();

	public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName);

	public abstract class BackupByXMLStructureTask extends de.obj.db.task.AbstractBackupByXMLStructureTask {
		/**
		 * Both formats are applied to the single date below, so the month subdirectory and the
		 * file name stem always describe the same instant.
		 */
		private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		private SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
		/**
		 * Captured when the task object is created, so a task kept and run again reuses its first
		 * timestamp.
		 */
		private java.util.Date date = new Date();

		protected Connection getConnection() throws Exception {
			return HttpObjCacheServlet.this.getConnection(HttpObjCacheServlet.this.getProperty("datasource-name"));
		}

		protected void closeConnection(Connection c) {
			HttpObjCacheServlet.this.closeConnection(c);
		}

		protected String getBackupDir() {
			// Example: with backup-dir "/data/bak" the directory is "/data/bak/" followed by the
			// year-month of the task's creation date.
			return HttpObjCacheServlet.this.getProperty("backup-dir") + "/" + monthDirectory.format(date);
		}

		protected String getFileName() {
			return fileNameFormat.format(date);
		}

		protected PrintWriter getPrintWriter() {
			// The default output goes to standard output; closePrintWriter only flushes, so
			// System.out is never closed.
			return new PrintWriter(System.out);
		}

		protected void closePrintWriter(PrintWriter w) {
			if (w != null)
				w.flush();
		}
	}

	/**
	 * Writes to a writer and file name chosen by the caller; closePrintWriter is empty, so the
	 * caller keeps ownership of the writer and must close it.
	 */
	public abstract class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {
		private PrintWriter w;
		private String fileName;

		public ImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
			this.fileName = fileName;
			this.w = w;
		}

		@Override
		protected PrintWriter getPrintWriter() {
			return w;
		}

		@Override
		protected void closePrintWriter(PrintWriter w) {
		}

		@Override
		protected String getFileName() {
			return fileName;
		}
	}

	/**
	 * Any failure is only logged, so the caller learns of it only from the log or from what the
	 * task wrote to w.
	 */
	public void backupDatabase(PrintWriter w, String fn) {
		try {
			createImmediateBackupByXMLStructureTask(w, fn).execute();
		} catch (Exception e) {
			log("backupDatabase", e);
		}
	}

	protected abstract Cache createCache() throws TransactException;

	protected abstract LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException;

	protected boolean initialized = false;

	/**
	 * Synchronized and guarded by the flag so the cache is populated at most once. A failure
	 * leaves the flag false and the next call tries again; with no cache the call does nothing and
	 * the flag stays false.
	 */
	protected synchronized void initialize() {
		if (initialized)
			return;
		if (cache != null) {
			Connection c = null;
			try {
				c = getConnection(getProperty("datasource-name"));
				c.setAutoCommit(false);

				System.out.println("************************** populate **************************");
				long time = System.currentTimeMillis();
				// Loads the cache contents for this tenant over a connection with auto-commit
				// turned off.
				cache.populate(c, clientId);
				System.out.println(" TIME    " + (System.currentTimeMillis() - time) + "ms");
				System.out.println("**************************************************************");

				initialized = true;
			} catch (SQLException e) {
				log("init", e);
			} catch (javax.naming.NamingException e) {
				log("init", e);
			} catch (TransactException e) {
				log("init", e);
			} finally {
				closeConnection(c);
			}
		}
	}

	/**
	 * Runs a transaction on the server side: it injects trust and CRS providers when both sides
	 * implement the interfaces, runs the SQL step, and for anything but a TRead applies the cache
	 * step, commits, performs trust signing under a second commit and posts notifications. The
	 * result is the SQL result for reads and the cache result otherwise.
	 */
	public Serializable executeAgent(Transaction transaction) throws TransactException {
		Serializable result = null;
		Connection c = null;
		String tname = "";
		try {
			c = getConnection(getProperty("datasource-name"));
			c.setAutoCommit(false);

			long ts1 = System.currentTimeMillis();
			// Each phase stamp defaults to the start time, so a phase that is skipped is recorded
			// as 0 ms. Example: a TRead never sets ts4 or ts5, so its send time is 0.
			long ts2 = ts1, ts3 = ts1, ts4 = ts1, ts5 = ts1;
			tname = transaction.getClass().getName();
			try {
				if (transaction instanceof ITrustConsumer && this instanceof ITrustProvider)
					((ITrustConsumer) transaction).setTrustProvider((ITrustProvider) this);
				if (transaction instanceof ICrsConsumer && this instanceof ICrsProvider)
					((ICrsConsumer) transaction).setCrsProvider((ICrsProvider) this);

				// Deletions run the overload that receives the document store; ts2 and ts3 then
				// stay equal and the execution time is recorded as 0.
				if (transaction instanceof TDeleteDoc)
					result = ((TDeleteDoc) transaction).executeSQL(c, cache, docStore);
				else {
					ts2 = System.currentTimeMillis();
					result = transaction.executeSQL(c, cache, this);
					ts3 = System.currentTimeMillis();
				}

				// For writes the cache result replaces the SQL result, and the commit happens only
				// after the cache step has returned without throwing.
				if (!(transaction instanceof TRead)) {
					result = transaction.executeCache(cache, this);
					c.commit();
					// Signing has its own commit; a failure there is only printed, and the main
					// transaction stays committed.
					if (transaction instanceof ITrustConsumer) {
						try {
							((ITrustConsumer) transaction).handleTrustTseSigning(c, cache);
							c.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					ts4 = System.currentTimeMillis();
					if (transaction.isNotify()) {
						transactionManager.notifySessions(transaction);
						ts5 = System.currentTimeMillis();
					}
				}
				addTransactionStatistics(tname, ts2, ts3, ts4, ts5);
			} catch (TransactException ex) {
				ex.printStackTrace();
				c.rollback();
				if (transaction instanceof ITrustConsumer)
					((ITrustConsumer) transaction).clearTrustTseSigningRequests();

				throw ex;
			}
		} catch (SQLException e) {
			log("sql", e);
			throw new TransactException(e.getMessage());
		} catch (javax.naming.NamingException e) {
			log("sql", e);
			throw new TransactException(e.getMessage());
		} finally {
			closeConnection(c);
		}
		return result;
	}

	/**
	 * Reads straight from the cache with the one-argument executeCache, without opening a database
	 * connection.
	 */
	protected Serializable executeCacheRead(Transaction transaction) throws TransactException {
		return transaction.executeCache(cache);
	}

	/**
	 * The transaction streams its results to the listener l. The method returns false only after a
	 * TransactException and its rollback; SQL and naming errors are logged and still return true.
	 */
	public boolean executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l) {
		Connection c = null;
		String tname = "";
		try {
			tname = transaction.getClass().getName();
			c = getConnection(getProperty("datasource-name"));
			c.setAutoCommit(false);
			long ts1 = System.currentTimeMillis();
			long ts2 = ts1, ts3 = ts1, ts4 = ts1, ts5 = ts1;

			ts2 = System.currentTimeMillis();
			try {
				// Takes the same cache monitor as the synchronous transaction path, so async SQL
				// never interleaves with a synchronous transaction.
				synchronized (cache) {
					transaction.executeSQL(c, cache, l, this);
				}
			} catch (TransactException ex) {
				log(tname, ex);
				c.rollback();
				return false;
			}
			ts3 = System.currentTimeMillis();
			// ts4 and ts5 still equal ts1, so the send time is recorded as 0.
			addTransactionStatistics(tname, ts2, ts3, ts4, ts5);
		} catch (SQLException e) {
			log(tname, e);
		} catch (javax.naming.NamingException e) {
			log("name", e);
		} finally {
			closeConnection(c);
		}
		return true;
	}

	/**
	 * Tracks WebSocket sessions by session id in opening order and, as a transaction listener,
	 * broadcasts each notified object as text. Every access to the map holds its lock, so a
	 * broadcast also blocks opens and closes until every socket has been written.
	 */
	public class WSManager implements ITransactionListener {
		private Map<String, WSInstance> instances = new LinkedHashMap<String, WSInstance>();

		public void send(String message) {
			synchronized (instances) {
				for (WSInstance instance : instances.values())
					instance.send(message);
			}
		}

		public void openWSInstance(Session session) {
			synchronized (instances) {
				// Reopening with the same session id replaces the earlier instance without closing
				// it.
				instances.put(session.getId(), new WSInstance(session));
			}
		}

		public void messageWSInstance(Session session, String message) {
			synchronized (instances) {
				// Messages from session ids that are not registered are dropped.
				if (instances.containsKey(session.getId()))
					instances.get(session.getId()).onMessage(message);
			}
		}

		public void errorWSInstance(Session session, Throwable t) {
			synchronized (instances) {
				instances.remove(session.getId());
			}
		}

		public void closeWSInstance(Session session, CloseReason reason) {
			synchronized (instances) {
				instances.remove(session.getId());
			}
		}

		public boolean hasWsInstance(String sessionId) {
			synchronized (instances) {
				return instances.containsKey(sessionId);
			}
		}

		public WSInstance getWsInstance(String sessionId) {
			synchronized (instances) {
				return instances.get(sessionId);
			}
		}

		@Override
		public void processTransaction(Serializable o) {
			// The default createWSMessage returns null, so nothing is broadcast unless a subclass
			// overrides it.
			String message = createWSMessage(o);
			if (message != null)
				send(message);
		}

		/**
		 * Closes every socket before clearing the map, so no session is left registered after
		 * shutdown.
		 */
		public void shutdown() {
			synchronized (instances) {
				for (WSInstance instance : instances.values())
					instance.close();
				instances.clear();
			}
		}
	}

	/**
	 * Wraps one WebSocket session. send uses the blocking basic remote and only prints
	 * IOExceptions; onMessage ignores input unless a subclass overrides it.
	 */
	public class WSInstance {
		private Session session;

		public WSInstance(Session session) {
			this.session = session;
		}

		public void onMessage(String message) {
		}

		public void send(String message) {
			if (session != null) {
				try {
					session.getBasicRemote().sendText(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void close() {
			if (session != null) {
				try {
					session.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public Session getSession() {
			return session;
		}
	}

	/**
	 * Returning null suppresses the broadcast in WSManager.processTransaction; subclasses override
	 * this to turn transactions, and also the heartbeat Byte, into text.
	 */
	public String createWSMessage(Serializable o) {
		return null;
	}

	/**
	 * Owns the login handshake and the fan-out of notifications. createSession parks a TSession in
	 * pendingLogins; runNotifier claims it once and blocks while streaming queued objects; the
	 * thread's own loop posts heartbeats and expires unclaimed logins.
	 */
	public class TransactionManager extends Thread {
		/**
		 * Set by shutdown to end the run loop after its current sleep.
		 */
		private boolean stop;
		/**
		 * Incremented inside the synchronized createSession, so two sessions created in the same
		 * millisecond still get different ids.
		 */
		private long nextSessionId = 0;
		private LinkedHashMap<String, SessionNotifier> sessionNotifiers = new LinkedHashMap<String, SessionNotifier>();
		private LinkedHashMap<String, TSession> pendingLogins = new LinkedHashMap<String, TSession>();
		private Vector<ITransactionListener> transactionListeners = new Vector<ITransactionListener>();

		/**
		 * One per open notify connection. Any thread may call post; only the request thread inside
		 * run drains the queue and writes to the response.
		 */
		private class SessionNotifier {
			private boolean stop = false;
			private TSession session;
			private HttpServletResponse response;
			private Vector<Serializable> queue = new Vector<Serializable>();

			public SessionNotifier(TSession session, HttpServletResponse response) {
				this.session = session;
				this.response = response;
			}

			public void post(Serializable o) {
				synchronized (queue) {
					queue.add(o);
					queue.notifyAll();
				}
			}

			/**
			 * Waits only when the queue is empty and returns null if nothing arrived within the
			 * timeout.
			 */
			public Serializable poke(long timeout) {
				Serializable o = null;
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(timeout);
						} catch (InterruptedException e) {
						}
					}
					if (queue.size() > 0) {
						o = queue.remove(0);
					}
				}
				return o;
			}

			/**
			 * Moves queued objects into vo and decides on compression. The batch is compressed
			 * when it holds a Cache or a TBulk or more than one object, unless the session
			 * explicitly asked for no compression; a null entry stops the draining.
			 */
			public boolean pokeV(long timeout, final Vector<Serializable> vo) {
				Serializable o = null;
				boolean compress = false;

				boolean compressByDefault = true;
				// Only an explicit false disables compression. A login with compress=0 sets false;
				// an absent or other value leaves null, which counts as true.
				if (session.getCompressByDefault() != null && session.getCompressByDefault() == false)
					compressByDefault = false;

				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							queue.wait(timeout);
						} catch (InterruptedException e) {
						}
					}

					for (int i = 0; i < queue.size(); i++) {
						o = queue.remove(0);
						if (o == null)
							break;
						else if (o instanceof Cache) {
							compress = compressByDefault;
						} else if (o instanceof TBulk)
							compress = compressByDefault;
						vo.add(o);
					}
				}

				// Example: two heartbeats drained together are compressed, while a single
				// heartbeat Byte goes out uncompressed.
				if (vo.size() > 1)
					compress = compressByDefault;

				return compress;
			}

			/**
			 * Counts bytes written to the response. Only write(int) adds to the count, but
			 * FilterOutputStream's array writes loop over write(int), so each byte passing through
			 * is counted exactly once.
			 */
			private class MonitorOutputStream extends FilterOutputStream {
				private long bytes;

				@Override
				public void flush() throws IOException {
					super.flush();
				}

				@Override
				public void close() throws IOException {
					super.close();
				}

				public MonitorOutputStream(OutputStream out) {
					super(out);
				}

				@Override
				public void write(int b) throws IOException {
					super.write(b);
					add(1);
				}

				@Override
				public void write(byte b[]) throws IOException {
					super.write(b);
				}

				@Override
				public void write(byte b[], int off, int len) throws IOException {
					super.write(b, off, len);
				}

				public long getBytes() {
					return bytes;
				}

				/**
				 * Synchronized so that getBytes can read the count from another thread.
				 */
				synchronized private void add(int b) {
					bytes += b;
				}
			}

			/**
			 * Keeps one ObjectOutputStream for the whole connection and polls the queue every 100
			 * ms. A batch goes out either as one CompressedObjectBuffer or object by object, with
			 * a flush after each write so the client receives it at once. An IOException, such as
			 * a closed client connection, leaves the loop and reaches runNotifier.
			 */
			public void run() throws IOException {
				MonitorOutputStream mout = new MonitorOutputStream(response.getOutputStream());
				// The ObjectOutputStream constructor writes the stream header immediately, so the
				// client can open its reading side before the first object arrives.
				ObjectOutputStream oout = new ObjectOutputStream(mout);
				while (!stop) {
					Vector<Serializable> vo = new Vector<Serializable>();
					boolean compress = pokeV(100, vo);

					if (vo.size() > 0) {
						if (compress) {
							CompressedObjectBuffer cb = new CompressedObjectBuffer();
							cb.setObject(vo, true);
							// writeUnshared writes each top-level object afresh instead of as a
							// back-reference, so a later version of the same object is not sent as
							// a reference to the earlier one.
							oout.writeUnshared(cb);
							oout.flush();
						} else {
							for (Serializable s : vo) {
								oout.writeUnshared(s);
								oout.flush();
							}
						}
					}
				}
				HttpObjCacheServlet.this.log("notifier down "
						+ session.getIpAddress()
						+ " "
						+ session.getUserName()
						+ " "
						+ session.getSessionId()
						+ " "
						+ session.getLoginTs()
						+ " client="
						+ session.getClientNo());
			}

			public TSession getSession() {
				return session;
			}

			/**
			 * After setting stop, notifyAll wakes a thread waiting in pokeV, so run leaves its
			 * loop at once instead of after the rest of its 100 ms wait.
			 */
			public void shutdown() {
				HttpObjCacheServlet.this.log("stopping notifier "
						+ session.getIpAddress()
						+ " "
						+ session.getUserName()
						+ " "
						+ session.getSessionId()
						+ " "
						+ session.getLoginTs()
						+ " client="
						+ session.getClientNo());
				stop = true;
				synchronized (queue) {
					queue.notifyAll();
				}
			}

			/**
			 * SimpleDateFormat is not thread-safe; each notifier has its own, and dump is called
			 * under the sessionNotifiers lock.
			 */
			private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

			/**
			 * Appends one semicolon-separated line per session, ending in CRLF; the two pairs of
			 * adjacent separators produce empty columns.
			 */
			public void dump(StringBuffer buf) {
				buf.append(session.getUserName()
						+ ";"
						+ (session.getLoginTs() == null ? "" : sdf.format(session.getLoginTs()))
						+ ";"
						+ ";"
						+ session.getIpAddress()
						+ ";"
						+ session.getComputerName()
						+ ";"
						+ ";"
						+ session.getClientNo()
						+ ";"
						+ session.getJavaVersion()
						+ "\r\n");
			}
		}

		/**
		 * Queues o for every open notifier, then calls each listener synchronously on the caller's
		 * thread. The transaction paths call this while holding the cache lock, so a slow listener
		 * delays every other transaction.
		 */
		public void notifySessions(Serializable o) {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values()) {
					notifier.post(o);
				}
			}
			synchronized (transactionListeners) {
				for (ITransactionListener listener : transactionListeners)
					listener.processTransaction(o);
			}
		}

		public void addTransactionListener(ITransactionListener l) {
			synchronized (transactionListeners) {
				transactionListeners.add(l);
			}
		}

		public void removeTransactionListener(ITransactionListener l) {
			synchronized (transactionListeners) {
				transactionListeners.remove(l);
			}
		}

		/**
		 * Synchronized on the manager so the counter advances atomically. The id has the form
		 * millis.counter.UUID. The session only waits in pendingLogins until a notify request
		 * claims it or 60 s pass.
		 */
		public synchronized TSession createSession(Integer userId, String userName, String loginNm, String computerName, String ipAddress,
				String javaVersion, Integer uiVersion, Boolean compressByDefault, String serviceNm, String cacheFilterClassNm) {
			TSession tSession = new TSession();
			tSession.setComputerName(computerName);
			tSession.setUserName(userName);
			tSession.setLoginNm(loginNm);
			tSession.setLoginTs(new Date());

			tSession.setSessionId(System.currentTimeMillis() + "." + (nextSessionId++) + "." + UUID.randomUUID());
			tSession.setUserId(userId);
			tSession.setClientNo(clientId);
			tSession.setIpAddress(ipAddress);
			tSession.setJavaVersion(javaVersion);
			tSession.setUiVersion(uiVersion);
			tSession.setCompressByDefault(compressByDefault);
			tSession.setServiceNm(serviceNm);
			tSession.setCacheFilterClassNm(cacheFilterClassNm);

			synchronized (pendingLogins) {
				pendingLogins.put(tSession.getSessionId(), tSession);
			}
			return tSession;
		}

		/**
		 * Claims the pending session; the entry is removed, so a second notify with the same id
		 * gets 408, as does an unknown or expired id. It then queues an initial cache copy,
		 * registers the notifier and blocks in run until the stream ends.
		 */
		public void runNotifier(String sessionId, HttpServletResponse response) throws IOException, CloneNotSupportedException {
			TSession session = null;
			synchronized (pendingLogins) {
				session = pendingLogins.get(sessionId);
				if (session != null)
					pendingLogins.remove(sessionId);
			}

			if (session == null) {
				response.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT);
				return;
			}

			String cfc = session.getCacheFilterClassNm();

			// A blank class name counts as no filter.
			if (cfc != null)
				if (cfc.trim().isEmpty())
					cfc = null;

			ICacheFilter cacheFilter = null;
			// The filter class is loaded by name and instantiated with its no-argument
			// constructor. If the class is missing, cannot be instantiated or is not an
			// ICacheFilter, the filter stays null and the client gets a full clone of the cache
			// instead.
			if (cfc != null) {
				try {
					Class cls = Class.forName(cfc);
					Object obj = cls.newInstance();
					if (obj instanceof ICacheFilter)
						cacheFilter = (ICacheFilter) obj;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			SessionNotifier sessionNotifier = new SessionNotifier(session, response);
			// The snapshot is queued and the notifier registered under the lock that
			// notifySessions takes, so every notification posted after this block lands in the
			// queue behind the snapshot.
			synchronized (sessionNotifiers) {
				if (cacheFilter != null) {
					try {
						Cache c = cacheFilter.copy(cache);
						sessionNotifier.post(c);
					} catch (TransactException e) {
						e.printStackTrace();
					}
				} else {
					Cache c = (Cache) cache.clone();
					sessionNotifier.post(c);
				}
				sessionNotifiers.put(sessionNotifier.getSession().getSessionId(), sessionNotifier);
			}
			// Holds the request thread for the whole life of the connection; the finally block
			// removes the notifier whether run ended through shutdown or through an IOException.
			try {
				// blocks
				sessionNotifier.run();
			} catch (IOException ex) {
				log("runNotifier", ex);
				throw ex;
			} finally {
				log("notifier remove "
						+ session.getIpAddress()
						+ " "
						+ session.getUserName()
						+ " "
						+ session.getSessionId()
						+ " "
						+ session.getLoginTs()
						+ " client="
						+ session.getClientNo());
				synchronized (sessionNotifiers) {
					sessionNotifiers.remove(sessionNotifier.getSession().getSessionId());
				}
				log("notifier removed "
						+ session.getIpAddress()
						+ " "
						+ session.getUserName()
						+ " "
						+ session.getSessionId()
						+ " "
						+ session.getLoginTs()
						+ " client="
						+ session.getClientNo());
			}
		}

		/**
		 * Shuts down every notifier and forgets all listeners. It is called only from shutdown.
		 */
		public void removeAllNotifiers() {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values())
					notifier.shutdown();
				sessionNotifiers.clear();
			}

			synchronized (transactionListeners) {
				transactionListeners.clear();
			}
		}

		public void dump(StringBuffer buf) {
			synchronized (sessionNotifiers) {
				for (SessionNotifier notifier : sessionNotifiers.values())
					notifier.dump(buf);
			}
		}

		/**
		 * A session counts as valid only while its notify stream is registered; a login that is
		 * still pending is rejected by the transaction handlers.
		 */
		public boolean isSession(String sessionId) {
			SessionNotifier s = null;
			synchronized (sessionNotifiers) {
				s = sessionNotifiers.get(sessionId);
			}
			if (s != null)
				return true;
			return false;
		}

		/**
		 * Also requires the caller's address to equal the address recorded at login; ipAddress
		 * must not be null. The download path uses this check.
		 */
		public boolean isSession(String sessionId, String ipAddress) {
			SessionNotifier s = null;
			synchronized (sessionNotifiers) {
				s = sessionNotifiers.get(sessionId);
			}
			if (s != null) {
				TSession session = s.getSession();
				if (ipAddress.equals(session.getIpAddress()))
					return true;
			}
			return false;
		}

		/**
		 * Unregisters the notifier under the lock and shuts it down outside it; the removal in
		 * runNotifier's finally block then finds nothing and does no harm.
		 */
		public void removeNotifier(String sessionId) {
			SessionNotifier s = null;
			synchronized (sessionNotifiers) {
				s = sessionNotifiers.get(sessionId);
				if (s != null)
					sessionNotifiers.remove(sessionId);
			}
			if (s != null)
				s.shutdown();
		}

		/**
		 * Logins older than 60000 ms are expired. Example: a login made at time t is kept on a
		 * check at t+60000 and removed on the first check after that. Ids are collected first so
		 * the map is not changed while its key set is being iterated.
		 */
		public void removeOveragedPendingLogins() {
			Vector<String> v = new Vector<String>();
			long overAged = System.currentTimeMillis() - 60000L;
			synchronized (pendingLogins) {
				for (String sessionId : pendingLogins.keySet()) {
					TSession session = pendingLogins.get(sessionId);
					if (session.getLoginTs().getTime() < overAged)
						v.add(sessionId);
				}
				for (String sessionId : v)
					pendingLogins.remove(sessionId);
			}
		}

		/**
		 * Ticks every 100 ms. nextBeat starts at the current time, so the first heartbeat goes out
		 * almost at once and later ones about every HEARTBEAT ms. The heartbeat Byte also reaches
		 * the transaction listeners.
		 */
		public void run() {
			long nextBeat = System.currentTimeMillis();
			while (!stop) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (nextBeat < System.currentTimeMillis()) {
					notifySessions(new Byte((byte) 33));
					nextBeat = System.currentTimeMillis() + HEARTBEAT;
				}

				removeOveragedPendingLogins();
			}
		}

		/**
		 * Sets stop before closing the notifiers; the loop may still run one more tick.
		 */
		public void shutdown() {
			stop = true;
			removeAllNotifiers();
		}
	}

	/**
	 * Sets the binary content type before runNotifier writes the stream header. The call blocks
	 * until the stream ends, and a missing sessionId gets 400.
	 */
	protected boolean serviceNotifier(HttpServletRequest request, HttpServletResponse response) throws IOException, CloneNotSupportedException {
		String f = request.getParameter("func");
		if (f != null && f.equals("notify")) {
			String sessionId = request.getParameter("sessionId");
			if (sessionId != null) {
				response.setContentType("application/octet-stream");

				transactionManager.runNotifier(sessionId, response);
				return true;
			} else
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * A missing or non-numeric userType, or a missing userName or password, ends in 400. A failed
	 * authentication gives 403 and a TransactException gives 500. On success the body is the
	 * serialized TSession, whose id the client then uses for notify.
	 */
	protected boolean serviceLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("login")) {
			String s = request.getParameter("userType");
			Integer userType = null;
			if (s != null)
				try {
					userType = new Integer(s);
				} catch (NumberFormatException e) {
				}
			if (userType != null) {
				String userName = request.getParameter("userName");
				if (userName != null) {
					String password = request.getParameter("password");
					if (password != null) {
						String computerName = request.getParameter("computerName");
						String javaVersion = request.getParameter("javaVersion");
						String compress = request.getParameter("compress");

						String serviceNm = request.getParameter("serviceNm");
						String cacheFilterClassNm = request.getParameter("cacheFilterClassNm");

						Boolean compressByDefault = null;
						if (compress != null) {
							// Only "0" or "1" set a preference; any other value leaves null, which
							// pokeV treats as compress.
							if (compress.equalsIgnoreCase("0"))
								compressByDefault = false;
							if (compress.equalsIgnoreCase("1"))
								compressByDefault = true;
						}

						try {
							// Makes sure the cache is populated before a session is created, and
							// retries the load if the startup attempt failed.
							initialize();
							LoginInfo loginInfo;
							// Anmeldung durchführen ...
							if ((loginInfo = authenticate(userType, userName, password, computerName)) != null) {
								// ok .. TSession erzeugen ...
								TSession session = transactionManager.createSession(loginInfo.getUserId(), loginInfo.getUserNm(),
										loginInfo.getLoginNm(), computerName, request.getRemoteAddr(), javaVersion, loginInfo.getUiVersion(),
										compressByDefault, serviceNm, cacheFilterClassNm);

								response.setContentType("application/octet-stream");
								ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
								oout.writeUnshared(session);
								oout.flush();
								oout.close();
								return true;
							} else {
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
								return true;
							}
						} catch (TransactException e) {
							log("login", e);
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							return true;
						}
					}
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Handles two kinds of request. A multipart upload carries a TUpload in its "transaction" form
	 * field; func=transact carries any Transaction. Both require a registered notify session and
	 * write the result as a serialized object.
	 */
	protected boolean serviceTransaction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Connection c = null;
		long ts1 = System.currentTimeMillis();
		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (isMultipart) {
				// Without a document store, multipart requests are accepted and answered with an
				// empty body.
				if (docStore == null)
					return true;
				Hashtable<String, String> formVars = new Hashtable<String, String>();

				ServletFileUpload upload = new ServletFileUpload();
				FileItemIterator iter = upload.getItemIterator(request);

				InputStream uploadInputStream = null;
				String remoteFileName = null;
				// The iterator streams the parts in request order, so the "transaction" field must
				// come before the "file" part; otherwise formVars lacks it when the file arrives
				// and the upload is skipped.
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					String name = item.getFieldName();
					InputStream stream = item.openStream();
					if (item.isFormField()) {
						if (name != null) {
							String value = Streams.asString(stream);
							if (value != null)
								formVars.put(name, value);
						}
					} else {
						if (name != null) {
							if (name.equals("file")) {
								remoteFileName = item.getName();
								String s = formVars.get("transaction");
								if (s != null) {
									byte[] b1 = s.getBytes("UTF-8");
									byte[] b2 = Base64.decodeBase64(b1);
									ByteArrayInputStream bin = new ByteArrayInputStream(b2);
									ObjectInputStream oin = new ObjectInputStream(bin);
									oin.setObjectInputFilter(serialFilter);
									Object o = null;

									try {
										if ((o = oin.readUnshared()) != null)
											if (o instanceof TUpload) {
												TUpload transaction = (TUpload) o;
												TSession session = transaction.getSession();
												if (transactionManager.isSession(session.getSessionId()))
													try {
														c = getConnection(getProperty("datasource-name"));
														c.setAutoCommit(false);
														ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
														response.setContentType("application/octet-stream");
														try {
															String mimeType = "application/octet-stream";
															// Derives the MIME type from the file extension.
															// Example: "Report.PDF" is looked up as ".pdf" in
															// the container mapping. A name without a dot, or
															// ending in one, or an unmapped extension, stays
															// application/octet-stream.
															int dot = remoteFileName.lastIndexOf('.');
															if (dot >= 0) {
																int len = remoteFileName.length();
																if (len > dot + 1) {
																	String fileType = remoteFileName.substring(dot + 1);
																	String mt = getServletContext().getMimeType("." + fileType.toLowerCase());
																	if (mt != null)
																		mimeType = mt;
																}
															}
															// The part's stream is handed over directly and must
															// be read here, because advancing the iterator
															// invalidates it.
															Serializable result = transaction.executeSQL(c, cache, docStore, stream, mimeType);
															c.commit();
															if (transaction.isNotify())
																transactionManager.notifySessions(transaction);
															oout.writeUnshared(result);
														} catch (Exception ex) {
															log("ex", ex);
															c.rollback();
														}
													} catch (Exception ex) {
														log("ex", ex);
													}
											}
									} catch (Exception ex) {
										log("ex", ex);
									}
								}
							}
						}
					}
				}
				// The multipart path always reports the request as handled; its errors are only
				// logged.
				return true;
			}
		} catch (org.apache.tomcat.util.http.fileupload.FileUploadException e) {
			log("ex", e);
		} finally {
			closeConnection(c);
		}

		String f = request.getParameter("func");
		if (f != null && f.equals("transact")) {
			// comp=1 means the serialized bytes were deflated. The decoding runs UTF-8 bytes, then
			// Base64, then an optional inflate, then the filtered ObjectInputStream.
			boolean compressed = false;
			String comp = request.getParameter("comp");
			if (comp != null)
				if (comp.equals("1"))
					compressed = true;

			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				byte[] b1 = s.getBytes("UTF-8");
				byte[] b2 = Base64.decodeBase64(b1);
				ObjectInputStream oin = null;
				InflaterInputStream iin = null;
				Object o = null;
				try {
					ByteArrayInputStream bin = new ByteArrayInputStream(b2);
					if (compressed) {
						iin = new InflaterInputStream(bin);
						oin = new ObjectInputStream(iin);
					} else
						oin = new ObjectInputStream(bin);
					oin.setObjectInputFilter(serialFilter);
					if ((o = oin.readUnshared()) != null) {
						if (o instanceof Transaction) {
							ts1 = System.currentTimeMillis();
							long ts2 = ts1, ts3 = ts1, ts4 = ts1, ts5 = ts1;
							Transaction transaction = (Transaction) o;
							String tname = transaction.getClass().getName();
							TSession session = transaction.getSession();
							// The session must have an open notify stream; otherwise the answer is
							// 403.
							if (transactionManager.isSession(session.getSessionId()))
								try {
									c = getConnection(getProperty("datasource-name"));
									c.setAutoCommit(false);
									ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
									response.setContentType("application/octet-stream");
									try {
										// Init properties
										transaction.initProperties(this);
										if (transaction instanceof ITrustConsumer && this instanceof ITrustProvider)
											((ITrustConsumer) transaction).setTrustProvider((ITrustProvider) this);
										Serializable result;

										// The cache monitor serializes the SQL step, the cache
										// update, the commit and the notification across all
										// synchronous and async transactions, so notifications are
										// posted in commit order.
										synchronized (cache) {
											if (transaction instanceof TDeleteDoc)
												result = ((TDeleteDoc) transaction).executeSQL(c, cache, docStore);
											else {
												ts2 = System.currentTimeMillis();
												result = transaction.executeSQL(c, cache, this);
												ts3 = System.currentTimeMillis();
											}

											// Reads are tallied under "class: key class", so each
											// key type gets its own statistics entry.
											if (transaction instanceof TRead)
												if (((TRead) transaction).getKey() != null)
													tname += ": " + ((TRead) transaction).getKey().getClass().getName();

											if (!(transaction instanceof TRead)) {
												result = transaction.executeCache(cache, this);
												c.commit();
												// ReplicationTransaction instances are never
												// broadcast, even when isNotify is true.
												if (transaction.isNotify() && !(transaction instanceof ReplicationTransaction))
													transactionManager.notifySessions(transaction);
											}
										}

										// ts4 to ts5 covers only serializing the result into the
										// response.
										ts4 = System.currentTimeMillis();
										oout.writeUnshared(result);

										ts5 = System.currentTimeMillis();
										addTransactionStatistics(tname, ts2, ts3, ts4, ts5);
									} catch (TransactException ex) {
										if (ex != null) {
											boolean printStack = true;
											if (ex.getMessage() != null)
												if (ex.getMessage().equals("not found"))
													printStack = false;
											if (printStack)
												ex.printStackTrace();
										}

										c.rollback();
										oout.writeUnshared(ex);
									} finally {
										// Runs on success and on failure, so the client always
										// gets a complete object stream.
										oout.flush();
										oout.close();
									}
								} catch (java.sql.SQLException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} catch (javax.naming.NamingException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} catch (Exception e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} finally {
									closeConnection(c);
								}
							else
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
						// A deserialized object that is not a Transaction gets 403.
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						return true;
					}
				} catch (ClassNotFoundException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					log("ex", e);
					return true;
				} catch (Exception e) {
					log("ex", e);
				} catch (Error e) {
					log("ex", e);
					throw e;
				} finally {
					if (oin != null)
						try {
							oin.close();
						} catch (IOException e) {
						}
					if (iin != null)
						try {
							iin.close();
						} catch (IOException e) {
						}
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Running totals for one transaction name. It has no locking of its own; every caller holds
	 * the transactionStatistics lock.
	 */
	protected class TransactionStatistics {
		private long count;
		private long totalExec;
		private long minExec;
		private long maxExec;
		private long totalSend;
		private long minSend;
		private long maxSend;

		/**
		 * The first sample sets the minimum and maximum. Example: add(5,2) then add(3,7) gives
		 * count 2, totalExec 8, minExec 3, maxExec 5, totalSend 9, minSend 2, maxSend 7.
		 */
		public void add(long exec, long send) {
			count++;
			totalExec += exec;
			totalSend += send;
			if (count == 1) {
				minExec = exec;
				maxExec = exec;
				minSend = send;
				maxSend = send;
			} else {
				if (minExec > exec)
					minExec = exec;
				if (maxExec < exec)
					maxExec = exec;

				if (minSend > send)
					minSend = send;
				if (maxSend < send)
					maxSend = send;
			}
		}

		/**
		 * Array order: count, total exec, min exec, max exec, total send, min send, max send.
		 */
		public String toJSon() {
			return "[" + count + "," + totalExec + "," + minExec + "," + maxExec + "," + totalSend + "," + minSend + "," + maxSend + "]";
		}
	}

	/**
	 * A TreeMap keeps the report sorted by transaction name.
	 */
	private TreeMap<String, TransactionStatistics> transactionStatistics = new TreeMap<String, HttpObjCacheServlet.TransactionStatistics>();

	/**
	 * Execution time is ts3 - ts2 and send time is ts5 - ts4; phases left at their start value
	 * count as 0.
	 */
	private void addTransactionStatistics(String tname, long ts2, long ts3, long ts4, long ts5) {
		synchronized (transactionStatistics) {
			TransactionStatistics ts = transactionStatistics.get(tname);
			if (ts == null) {
				ts = new TransactionStatistics();
				transactionStatistics.put(tname, ts);
			}
			ts.add(ts3 - ts2, ts5 - ts4);
		}
	}

	public void writeTransactionStatistics(PrintWriter w) {
		w.println("{");
		synchronized (transactionStatistics) {
			// The first entry is preceded by CRLF alone and each later one by a comma and CRLF,
			// which yields valid JSON object separators.
			String sep = "\r\n";
			for (String tname : transactionStatistics.keySet()) {
				TransactionStatistics ts = transactionStatistics.get(tname);
				w.print(sep + "\"" + tname + "\" : " + ts.toJSon());
				sep = ",\r\n";
			}
		}
		w.println("}");
	}

	/**
	 * Forwards each partial result to the response as soon as the transaction produces it, so the
	 * client can read the results while the transaction is still running.
	 */
	private class AsyncResultProcessor implements IAsyncResultListener {
		private ObjectOutputStream oout;

		public AsyncResultProcessor(ObjectOutputStream oout) {
			this.oout = oout;
		}

		public boolean processResult(Serializable result) throws IOException {
			oout.writeUnshared(result);
			return false;
		}
	}

	/**
	 * Runs an AsyncTransaction whose results stream to the response through AsyncResultProcessor,
	 * or runs a full-text search; it requires a registered notify session. A non-async object or a
	 * missing parameter falls through to 400.
	 */
	protected boolean serviceAsyncTransaction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		long ts1 = System.currentTimeMillis();
		String f = request.getParameter("func");
		if ((f != null) && f.equals("async")) {
			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				byte[] b1 = s.getBytes("UTF-8");
				byte[] b2 = Base64.decodeBase64(b1);
				ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(b2));
				oin.setObjectInputFilter(serialFilter);
				Object o = null;
				try {
					if ((o = oin.readUnshared()) != null)
						if (o instanceof AsyncTransaction) {
							ts1 = System.currentTimeMillis();
							long ts2 = ts1, ts3 = ts1, ts4 = ts1, ts5 = ts1;
							AsyncTransaction transaction = (AsyncTransaction) o;
							TSession session = transaction.getSession();
							if (transactionManager.isSession(session.getSessionId())) {
								Connection c = null;
								String tName = "";
								try {
									c = getConnection(getProperty("datasource-name"));
									c.setAutoCommit(false);

									String comp = request.getParameter("comp");
									ObjectOutputStream oout = null;
									DeflaterOutputStream dout = null;

									// The mere presence of comp enables deflate on the response,
									// whatever its value, even "0".
									if (comp != null) {
										dout = new DeflaterOutputStream(response.getOutputStream());
										oout = new ObjectOutputStream(dout);
									} else
										oout = new ObjectOutputStream(response.getOutputStream());

									response.setContentType("application/octet-stream");
									tName = transaction.getClass().getName();
									try {
										// Full-text searches use the indexer and the document
										// store; ts2 and ts3 stay at the start time, so their
										// execution time is recorded as 0.
										if (transaction instanceof TFulltextSearch)
											((TFulltextSearch) transaction).executeSearch(indexer, docStore, c, cache,
													new AsyncResultProcessor(oout));
										else {
											ts2 = System.currentTimeMillis();
											transaction.executeSQL(c, cache, new AsyncResultProcessor(oout));
											ts3 = System.currentTimeMillis();
										}
										c.commit();
										if (transaction.isNotify()) {
											ts4 = System.currentTimeMillis();
											transactionManager.notifySessions(transaction);
											ts5 = System.currentTimeMillis();
										}
										addTransactionStatistics(transaction.getClass().getName(), ts2, ts3, ts4, ts5);

										if (transaction instanceof TView) {
											tName += " " + ((TView) transaction).getRowClassName();
										}
									} catch (TransactException ex) {
										// The exception follows any partial results already
										// written to the same stream.
										c.rollback();
										oout.writeUnshared(ex);
									} finally {
										// Closing the ObjectOutputStream also closes the deflater
										// beneath it, which writes the remaining compressed data.
										oout.flush();
										oout.close();
										if (dout != null) {
											dout.flush();
											dout.close();
										}
									}
								} catch (java.sql.SQLException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} catch (javax.naming.NamingException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} finally {
									closeConnection(c);
								}
							} else
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
				} catch (ClassNotFoundException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Streams a document. The session must match both the id and the caller's address. The content
	 * type comes from prepareMetadata and is set before executeDownload writes the body, because
	 * the headers are fixed once the body starts.
	 */
	protected boolean serviceDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("down")) {
			String s = request.getParameter("transaction");
			if (s != null) {
				initialize();
				byte[] b1 = s.getBytes("UTF-8");
				byte[] b2 = Base64.decodeBase64(b1);
				ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(b2));
				oin.setObjectInputFilter(serialFilter);
				Object o = null;
				try {
					if ((o = oin.readUnshared()) != null)
						if (o instanceof TDownload) {
							TDownload transaction = (TDownload) o;
							TSession session = transaction.getSession();
							if (transactionManager.isSession(session.getSessionId(), request.getRemoteAddr())) {
								Connection c = null;
								try {
									c = getConnection(getProperty("datasource-name"));
									// Auto-commit is on, because this path never commits or rolls
									// back.
									c.setAutoCommit(true);
									try {
										transaction.initProperties(this);
										transaction.prepareMetadata(c, cache);
										response.setContentType(transaction.getMimeType());
										response.addHeader("cache-control", "no-cache");
										transaction.executeDownload(c, cache, docStore, response.getOutputStream());
									} catch (TransactException ex) {
										log("ex", ex);
										response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
									}
								} catch (java.sql.SQLException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} catch (javax.naming.NamingException e) {
									log("ex", e);
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								} finally {
									closeConnection(c);
								}
							} else
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
							return true;
						}
				} catch (ClassNotFoundException e) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Ends the session's notify stream; the 200 status is sent through sendError.
	 */
	protected boolean serviceLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("logout")) {
			initialize();
			String sessionId = request.getParameter("sessionId");
			if (sessionId != null) {
				transactionManager.removeNotifier(sessionId);
				response.sendError(HttpServletResponse.SC_OK);
				return true;
			} else
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		return false;
	}

	/**
	 * Plain-text list of the open sessions, one CRLF-terminated line each, as written by
	 * SessionNotifier.dump.
	 */
	protected boolean serviceStatistics(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("stat")) {
			response.setContentType("text/plain");
			PrintWriter w = response.getWriter();
			StringBuffer buf = new StringBuffer();
			transactionManager.dump(buf);
			w.println(buf.toString());
			w.flush();
			return true;
		}
		return false;
	}

	protected boolean serviceTransactionStatistics(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String f = request.getParameter("func");
		if (f != null && f.equals("transstat")) {
			response.setContentType("application/json");
			PrintWriter w = response.getWriter();
			StringBuffer buf = new StringBuffer();
			// The JSON is written straight to the response writer; buf stays empty, so only a
			// blank line follows it.
			writeTransactionStatistics(w);
			w.println(buf.toString());
			w.flush();
			return true;
		}
		return false;
	}

	/**
	 * The multipart check in serviceTransaction runs first, whatever the func value. After that
	 * the handlers are tried in this order, and a request none of them claims goes to the
	 * superclass.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (serviceTransaction(request, response))
			return;
		if (serviceAsyncTransaction(request, response))
			return;
		if (serviceDownload(request, response))
			return;
		if (serviceLogin(request, response))
			return;
		if (serviceLogout(request, response))
			return;
		try {
			if (serviceNotifier(request, response))
				return;
			if (serviceStatistics(request, response))
				return;
			if (serviceTransactionStatistics(request, response))
				return;
		} catch (CloneNotSupportedException ex) {
			throw new ServletException(ex);
		}
		super.service(request, response);
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Delegates to the manager, so it may only be called between init and destroy, while
	 * transactionManager is set.
	 */
	public void addTransactionListener(ITransactionListener l) {
		transactionManager.addTransactionListener(l);
	}

	public void removeTransactionListener(ITransactionListener l) {
		transactionManager.removeTransactionListener(l);
	}
}
