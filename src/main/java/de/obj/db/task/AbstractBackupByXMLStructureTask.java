/*
 * Writes every table outside INFORMATION_SCHEMA into one XML file, with one element per table, row
 * and column, and reports progress on a print writer. Subclasses supply the connection, the backup
 * directory, the file name and the writer, and say how to close them. execute creates the
 * directory, lists the tables from the metadata, then dumps each table in turn and prints its row
 * count. The connection and the writer are given back to the subclass even when the dump fails.
 */
package de.obj.db.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Sichert die Datenbank als XML: jede Tabelle mit ihren Spalten und Zeilen
 */
public abstract class AbstractBackupByXMLStructureTask {

	protected abstract Connection getConnection() throws Exception;

	protected abstract void closeConnection(Connection c);

	protected abstract String getBackupDir();

	protected abstract String getFileName();

	protected abstract PrintWriter getPrintWriter();

	protected abstract void closePrintWriter(PrintWriter w);

	public void execute() throws Exception {
		PrintWriter w = getPrintWriter();
		Connection c = null;
		try {
			c = getConnection();
			File dir = new File(getBackupDir());
			dir.mkdirs();
			// .xml is appended, so a file name of daily gives daily.xml inside the backup
			// directory.
			File file = new File(dir, getFileName() + ".xml");
			w.println("backup " + file.getPath());

			List<String[]> tables = new ArrayList<String[]>();
			ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
			while (rs.next())
				if (!"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM")))
					tables.add(new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
			rs.close();

			OutputStream out = new FileOutputStream(file);
			try {
				XMLStreamWriter x = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
				x.writeStartDocument("UTF-8", "1.0");
				x.writeStartElement("database");
				for (String[] table : tables) {
					x.writeStartElement("table");
					x.writeAttribute("name", table[1]);
					Statement st = c.createStatement();
					// Schema and table names are quoted, so they keep the exact case the metadata
					// reported.
					rs = st.executeQuery("SELECT * FROM \"" + table[0] + "\".\"" + table[1] + "\"");
					ResultSetMetaData md = rs.getMetaData();
					int rows = 0;
					while (rs.next()) {
						x.writeStartElement("row");
						for (int i = 1; i <= md.getColumnCount(); i++) {
							String value = rs.getString(i);
							x.writeStartElement("column");
							x.writeAttribute("name", md.getColumnName(i));
							// SQL NULL is marked with null="true" and no text, which keeps it
							// apart from an empty string, since an empty string gives an empty
							// column element.
							if (value == null)
								x.writeAttribute("null", "true");
							else
								x.writeCharacters(value);
							x.writeEndElement();
						}
						x.writeEndElement();
						rows++;
					}
					rs.close();
					st.close();
					x.writeEndElement();
					w.println(table[1] + ": " + rows);
				}
				x.writeEndElement();
				x.writeEndDocument();
				x.close();
			} finally {
				out.close();
			}
		} finally {
			closeConnection(c);
			closePrintWriter(w);
		}
	}
}
