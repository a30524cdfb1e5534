package com.quatanix.sqld.db;

import com.quatanix.util.CSVEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The table list of a database, kept in its data.dat: a CSV file with one row per column of each
 * table (TableName, ColumnName, ColumnType, NotNull), the rows of one table together and in column
 * order. It reads as the table "Master".
 */
public class MasterTable implements Table {

	private static final String [][]COLS = {
		{ "TableName", "TEXT", "true" },
		{ "ColumnName", "TEXT", "true" },
		{ "ColumnType", "TEXT", "true" },
		{ "NotNull", "BOOLEAN", "true" } };

	private File _file;
	private Vector _rows = new Vector();

	public MasterTable(File f) {
		_file = f;
		CSVFileReader in = new CSVFileReader(f.getPath(), true);
		try {
			in.open();
			while (in.readLine()) {
				String []row = new String[COLS.length];
				for (int i = 0; i < COLS.length; i++) {
					row[i] = in.getValue(COLS[i][0]);
				}
				if (row[0] != null) _rows.addElement(row);
			}
			in.close();
		} catch (IOException ioe) {
			throw new IllegalStateException("Unable to read " + f + ": " + ioe.getMessage());
		}
	}

	/**
	 * The columns of a table as {name, type, "true" when NOT NULL}.
	 */
	public String [][]loadCols(String tableName) {
		Vector cols = new Vector();
		Vector rows = _rows;
		for (int i = 0; i < rows.size(); i++) {
			String []row = (String []) rows.elementAt(i);
			if (row[0].equalsIgnoreCase(tableName)) {
				cols.addElement(new String[] { row[1], row[2], row[3] });
			}
		}
		return((String [][]) cols.toArray(new String[cols.size()][]));
	}

	/**
	 * Writes dir/data.dat from the columns of the tables (a Hashtable of Table).
	 */
	public void saveState(String dir, Hashtable tables) throws IOException {
		Vector rows = new Vector();
		synchronized (tables) {
			Enumeration e = tables.elements();
			while (e.hasMoreElements()) {
				Table t = (Table) e.nextElement();
				String [][]cols = t.cols();
				for (int i = 0; i < cols.length; i++) {
					rows.addElement(new String[] { t.name(), cols[i][0], cols[i][1], cols[i][2] });
				}
			}
		}
		File f = new File(dir + "/data.dat");
		PrintWriter out = new PrintWriter(new FileOutputStream(f));
		out.println(_line(new String[] { COLS[0][0], COLS[1][0], COLS[2][0], COLS[3][0] }));
		for (int i = 0; i < rows.size(); i++) {
			out.println(_line((String []) rows.elementAt(i)));
		}
		out.close();
		if (out.checkError()) throw new IOException("Unable to write " + f);
		_file = f;
		_rows = rows;
	}

	private static String _line(String []row) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < row.length; i++) {
			if (buf.length() != 0) buf.append(",");
			buf.append("\"" + CSVEncoder.encode(row[i]) + "\"");
		}
		return(buf.toString());
	}

	public String name() {
		return("Master");
	}

	public String [][]cols() {
		return(COLS);
	}

	/**
	 * Rows come only from saveState.
	 */
	public boolean insert(LinkedList values) {
		return(false);
	}

	public boolean drop() {
		return(false);
	}

	/**
	 * A curser over the rows as they are when it is made.
	 */
	public Curser getNewCurser() {
		final Vector rows = _rows;
		return(new Curser() {
			private int _pos = -1;

			public boolean reset() { _pos = -1; return(true); }
			public boolean next() { return(++_pos < rows.size()); }
			public boolean close() { return(true); }
			public int recCount() { return(rows.size()); }
			public int size() { return(COLS.length); }
			public String [][]cols() { return(COLS); }

			private int _index(String name) {
				int dot = name.indexOf('.');
				if (dot >= 0) {
					if (!name.substring(0, dot).equalsIgnoreCase(name())) return(-1);
					name = name.substring(dot + 1);
				}
				for (int i = 0; i < COLS.length; i++) {
					if (COLS[i][0].equalsIgnoreCase(name)) return(i);
				}
				return(-1);
			}

			public String getValue(String name) {
				int i = _index(name);
				return(i < 0 ? null : getValue(i));
			}

			public String getValue(int index) {
				if (index < 0 || index >= COLS.length) return(null);
				return(((String []) rows.elementAt(_pos))[index]);
			}

			public String getType(String name) {
				int i = _index(name);
				return(i < 0 ? null : COLS[i][1]);
			}
		});
	}

}
