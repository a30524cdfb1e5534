package com.quatanix.sqld.db;

import java.io.File;
import java.io.IOException;

/**
 * A select's result: a temp CSV file whose first line is skipped, with the column names and types
 * in cols. Names are looked up in cols, ignoring case. close() deletes the file.
 */
public class CSVCurser implements Curser {

	private File _file;
	private String [][]_cols;
	private int _count;
	private CSVFileReader _csvReader;

	/**
	 * The curser is open on creation, so next() gives the first row.
	 */
	public CSVCurser(File f, String [][]cols, int count) throws IOException {
		_file = f;
		_cols = cols;
		_count = count;
		_csvReader = new CSVFileReader(f.getAbsolutePath(), true);
		_csvReader.open();
	}

	public boolean reset() {
		try {
			_csvReader.close();
			_csvReader.open();
			return(true);
		} catch (IOException ioe) {
			return(false);
		}
	}

	public boolean next() {
		try {
			return(_csvReader.readLine());
		} catch (IOException ioe) {
			return(false);
		}
	}

	public boolean close() {
		try {
			_csvReader.close();
			return(_file.delete());
		} catch (IOException ioe) {
			return(false);
		}
	}

	public int recCount() {
		return(_count);
	}

	private int _index(String name) {
		for (int i = 0; i < _cols.length; i++) {
			if (_cols[i][0].equalsIgnoreCase(name)) return(i);
		}
		return(-1);
	}

	public String getValue(String name) {
		return(_csvReader.getValue(_index(name)));
	}

	public String getValue(int index) {
		return(_csvReader.getValue(index));
	}

	public String getType(String name) {
		int i = _index(name);
		return(i < 0 ? null : _cols[i][1]);
	}

	public int size() {
		return(_cols.length);
	}

	public String[][] cols() {
		return(_cols);
	}

}
