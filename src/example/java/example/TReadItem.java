/*
 * Reads the name of one item row by its key and returns it as the result; a missing row, or a row
 * whose name is SQL NULL, ends in a TransactException with the message not found.
 */
package example;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IPropertySource;
import net.taldatec.transaction.TRead;
import net.taldatec.transaction.TransactException;

/**
 * Liest den Namen einer Zeile der Tabelle item
 */
public class TReadItem extends TRead {
	private static final long serialVersionUID = 1L;

	private Integer key;

	public TReadItem(Integer key) {
		this.key = key;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Serializable executeSQL(Connection c, Cache cache, IPropertySource propertySource) throws TransactException {
		try {
			PreparedStatement ps = c.prepareStatement("SELECT name FROM item WHERE id = ?");
			// setInt unboxes the key, so a TReadItem built with a null key fails here with a
			// NullPointerException rather than a TransactException.
			ps.setInt(1, key);
			ResultSet rs = ps.executeQuery();
			String name = rs.next() ? rs.getString(1) : null;
			ps.close();
			if (name == null)
				throw new TransactException("not found");
			return name;
		} catch (SQLException e) {
			throw new TransactException(e.getMessage());
		}
	}
}
