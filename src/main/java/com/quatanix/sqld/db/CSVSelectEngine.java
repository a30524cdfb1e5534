/*
 * Runs a select as a nested-loop join: every combination of rows from the input cursors is tested
 * against the criteria. For each match, the column expressions are evaluated and written as one
 * quoted CSV line into a temporary file obtained from the database. The file starts with a
 * placeholder line of empty fields. The finished file, the column names and types, and the match
 * count are then wrapped into a CSVCurser. On any failure the temporary file is deleted.
 */
package com.quatanix.sqld.db;

import com.quatanix.util.CSVEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

public class CSVSelectEngine implements SelectEngine {
	
	/**
	 * Column name and type are recorded from each printed row, so they reflect the last match and
	 * stay empty when nothing matches; a null or other-typed result throws.
	 */
	private void _printRec(Curser []data,
						   LinkedList colList, 
						   PrintWriter out, String [][]cols)
		throws DBException {
		StringBuffer buf = new StringBuffer();
		SQLExpression expr;
		Object res;
		for (int i = 0; i < colList.size(); i++) {
			expr = (SQLExpression) colList.get(i);
			res  = expr.eval(data);
			cols[i][0] = expr.as();
			if (res instanceof Integer) {
				cols[i][1] = "INT";
			} else if (res instanceof Double) {
				cols[i][1] = "FLOAT";
			} else if (res instanceof String) {
				cols[i][1] = "TEXT";
			} else if (res instanceof Boolean) {
				cols[i][1] = "BOOLEAN";
			} else {
				throw new DBException("Bad type found after eval()!");
			}
			if (buf.length() != 0) buf.append(",");
			buf.append("\"" + CSVEncoder.encode(res.toString()) + "\"");
		}
		out.println(buf.toString());
		out.flush();
	}
	
	private void _doSelect(Curser []data, Criteria c, int i, 
						   LinkedList colList, PrintWriter out,
						   String [][]cols, int []recCount) throws DBException {
		
		// Every cursor sits on a row here; with cursors of 3 and 4 rows this point is reached 12
		// times, and with no cursors it is reached once.
		if (i >= data.length) {
			if (c == null || c.match(data)) {
				_printRec(data, colList, out, cols);
				recCount[0]++;
			}
			return;
		}
		// Reset makes this cursor start over for each row of the cursors before it.
		data[i].reset();
		while (data[i].next()) {
			_doSelect(data, c, i + 1, colList, out, cols, recCount);
		}
	}
	
	
	
	public Curser select(Database db, Curser []obj, 
			Criteria c, LinkedList colList) throws DBException {
		// Here is what we have to do here:
		//
		// 1. Get a temp file from db.
		// 2. Fill it with:
		//        "","","","","","",""(for each col in colList)
		// 3. Read thru all rows in obj doing this for each row:
		//        new row(); c.match(); exp.eval()*
		// 4. Finally create a CSVCurser and return it...
		PrintWriter out;
		BufferedOutputStream bout;
		FileOutputStream fout;
		File f = null;
		String [][]cols;
		StringBuffer buffer;
		CSVCurser csvCurser = null;
		int []rc;
		try {
			f = db.getTempFile();
			fout = new FileOutputStream(f);
			bout = new BufferedOutputStream(fout);
			out  = new PrintWriter(bout);
			buffer = new StringBuffer();
			for (int i = 0; i < colList.size(); i++) {
				if (buffer.length() != 0) buffer.append(",");
				buffer.append("\"\"");
			}
			out.println(buffer.toString());
			out.flush();
			cols = new String[colList.size()][2];
			for (int i = 0; i < cols.length; i++) {
				cols[i][0] = "";
				cols[i][1] = "";
			}
			rc = new int[1];
			rc[0] = 0;
			try {
				_doSelect(obj, c, 0, colList, out, cols, rc);
			} finally {
				out.flush();
				fout.close();
			}			   
			// PrintWriter keeps its write errors, such as a full disk, until asked.
			if (out.checkError()) throw new IOException("the result file could not be written");
			csvCurser = new CSVCurser(f, cols, rc[0]);
			return (csvCurser);
		} catch (IOException ioe) {
			throw new DBException(
				"Unable to preforme select statement: " +
				ioe.getMessage());
		} finally {
			if (f != null && csvCurser == null) f.delete();
		}
	}
	

}
