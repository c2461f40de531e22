/*
 * Starts the example as an embedded Tomcat on a given port, backed by an in-memory H2 database.
 * start first creates and fills the schema over a direct connection. It then registers the same
 * database URL as the JNDI resource jdbc/example, adds the WebSocket initializer for the endpoint
 * class and adds the servlet with its init parameters, and only then starts Tomcat. main takes the
 * port from the first argument, 8080 by default, and blocks until the server stops.
 */
package example;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.websocket.server.WsSci;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Startet das Beispiel in Embedded Tomcat: ExampleServlet unter /service, WebSocket unter /ws, Datenbank jdbc/example (H2 im
 * Speicher)
 */
public class ExampleServer {
	/**
	 * Run in this order at each start, because the inserts need the tables created before them;
	 * doc ids are generated by AUTO_INCREMENT.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE users (id INT PRIMARY KEY, login_nm VARCHAR(50) UNIQUE, user_nm VARCHAR(100), password VARCHAR(50), pin VARCHAR(10))",
			"INSERT INTO users VALUES (1, 'demo', 'Demo Benutzer', 'demo', '1234'), (2, 'kasse', 'Kasse', 'kasse', '4711')",
			"CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(100))",
			"INSERT INTO item VALUES (1, 'Apfel'), (2, 'Birne')",
			"CREATE TABLE doc (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), mime_type VARCHAR(100), content VARBINARY)" };

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
	}

	public static Tomcat start(int port) throws Exception {
		// The port becomes part of the database name, so port 8080 gives jdbc:h2:mem:example8080
		// and servers on different ports get separate databases; DB_CLOSE_DELAY=-1 keeps the data
		// alive after this setup connection closes, so later connections through JNDI still see
		// it.
		String url = "jdbc:h2:mem:example" + port + ";DB_CLOSE_DELAY=-1";
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			for (String sql : SCHEMA)
				st.execute(sql);
		}

		File baseDir = Files.createTempDirectory("example-tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getPath());
		tomcat.setPort(port);
		// Called for its effect of creating the connector on the port set above.
		tomcat.getConnector();
		// Naming must be enabled so that the context resource below can be looked up through JNDI.
		tomcat.enableNaming();

		Context ctx = tomcat.addContext("", null);
		ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
		Tomcat.addDefaultMimeTypeMappings(ctx);
		ContextResource resource = new ContextResource();
		resource.setName("jdbc/example");
		resource.setType(JdbcDataSource.class.getName());
		resource.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
		resource.setProperty("url", url);
		resource.setProperty("user", "");
		resource.setProperty("password", "");
		resource.setProperty("description", "example");
		resource.setProperty("loginTimeout", "0");
		ctx.getNamingResources().addResource(resource);
		ctx.addServletContainerInitializer(new WsSci(), Collections.singleton(ExampleServlet.Endpoint.class));

		Wrapper servlet = Tomcat.addServlet(ctx, "example", new ExampleServlet());
		// The servlet reads these as properties through getInitParameter; ws-uri is copied into
		// each JSON session at login.
		servlet.addInitParameter("datasource-name", "example");
		servlet.addInitParameter("client-id", "1");
		servlet.addInitParameter("bean-path", "example.json");
		servlet.addInitParameter("backup-dir", new File(baseDir, "backup").getPath());
		servlet.addInitParameter("ws-uri", "ws://localhost:" + port + "/ws");
		// Loading on startup runs init when Tomcat starts, so the WebSocket manager that the
		// endpoint callbacks use is created before requests arrive.
		servlet.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/service", "example");
		ctx.addServletMappingDecoded("/ws", "example"); // Tomcat filtert nur Pfade mit Servlet, der WebSocket-Filter uebernimmt den Upgrade

		tomcat.start();
		return tomcat;
	}
}
