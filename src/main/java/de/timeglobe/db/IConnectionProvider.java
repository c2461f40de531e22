/*
 * Declares how code gets a connection for a named data source and hands result sets, statements
 * and connections back through the provider's own close methods.
 */
package de.timeglobe.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

public interface IConnectionProvider {
	public Connection getConnection(String dataSourceName) throws SQLException, NamingException;

	public void close(ResultSet o);

	public void close(Statement o);

	public void close(PreparedStatement o);

	public void closeConnection(Connection connection);
}
