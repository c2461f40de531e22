/*
 * Caches the item table as a map from id to name, sorted by id; populate fills it from the
 * database and clone gives each copy its own map.
 */
package example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeMap;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;

/**
 * Cache des Beispiels: die Zeilen der Tabelle item (id, name)
 */
public class ExampleCache extends Cache {
	private static final long serialVersionUID = 1L;

	/**
	 * TreeMap keeps ids ascending, which FirstItemFilter depends on when it takes the first entry.
	 */
	private TreeMap<Integer, String> items = new TreeMap<Integer, String>();

	public TreeMap<Integer, String> getItems() {
		return items;
	}

	@Override
	public void populate(Connection c, Integer clientId) throws TransactException {
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT id, name FROM item");
			while (rs.next())
				items.put(rs.getInt(1), rs.getString(2));
			st.close();
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ExampleCache copy = (ExampleCache) super.clone();
		// super.clone copies only the reference, so the copy gets a new map with the same entries
		// and changes to it do not reach the original.
		copy.items = new TreeMap<Integer, String>(items);
		return copy;
	}
}
