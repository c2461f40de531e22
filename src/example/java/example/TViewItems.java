/*
 * Streams the item table row by row in ascending id order; each row goes to the listener as an
 * Object array of id and name, which getRowClassName declares as the row type.
 */
package example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TView;
import net.taldatec.transaction.TransactException;

/**
 * Liefert die Zeilen der Tabelle item einzeln als { id, name }
 */
public class TViewItems extends TView {
	private static final long serialVersionUID = 1L;

	@Override
	public String getRowClassName() {
		return Object[].class.getName();
	}

	@Override
	public void executeSQL(Connection c, Cache cache, IAsyncResultListener l) throws TransactException {
		try {
			PreparedStatement ps = c.prepareStatement("SELECT id, name FROM item ORDER BY id");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				l.processResult(new Object[] { rs.getInt(1), rs.getString(2) });
			ps.close();
		} catch (SQLException | IOException e) {
			throw new TransactException(e.getMessage());
		}
	}
}
