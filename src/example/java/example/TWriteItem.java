/*
 * Inserts one or more item rows and then adds them to the cache. The constructor records the first
 * row and add chains further ones. executeSQL inserts them in insertion order with one prepared
 * statement, and executeCache puts them into the ExampleCache and returns how many there were.
 */
package example;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

/**
 * Schreibt Zeilen in die Tabelle item und in den Cache; ein doppelter Schluessel endet in einer TransactException
 */
public class TWriteItem extends Transaction {
	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps the order of add and holds one name per id, so adding an id twice keeps
	 * the later name and writes that row once.
	 */
	private LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();

	public TWriteItem(Integer id, String name) {
		add(id, name);
	}

	public TWriteItem add(Integer id, String name) {
		items.put(id, name);
		return this;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IPropertySource propertySource) throws TransactException {
		try {
			PreparedStatement ps = c.prepareStatement("INSERT INTO item (id, name) VALUES (?, ?)");
			for (Map.Entry<Integer, String> item : items.entrySet()) {
				ps.setInt(1, item.getKey());
				ps.setString(2, item.getValue());
				// An id that already exists fails on the primary key, and the loop stops at that
				// row.
				ps.executeUpdate();
			}
			ps.close();
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
		return null;
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		((ExampleCache) cache).getItems().putAll(items);
		// For example, new TWriteItem(3, "Kirsche").add(4, "Pflaume") returns 2.
		return items.size();
	}
}
