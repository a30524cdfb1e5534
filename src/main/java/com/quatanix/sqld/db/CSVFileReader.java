/*
 * Reads a CSV file one record at a time, splitting each record into string fields that callers
 * fetch by position or by column name. open must run before readLine. Each successful readLine
 * replaces the current field list that getValue reads, and close drops the reader, the fields and
 * the names. When the first line holds names, open consumes that line and maps each lowercased
 * name to its column position. parseLine strips quotes and turns doubled quotes into one. It also
 * pulls further input lines into a quoted field that spans a line break.
 */
package com.quatanix.sqld.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CSVFileReader {
	
	private BufferedReader fin;
	private String fileName;
	private boolean firstLineIsNames;
	/**
	 * Fields of the current record, replaced by every readLine; null until the first readLine
	 * after open.
	 */
	private Vector line;
	/**
	 * Lowercased column name to Integer position; null when names are not read, and again after
	 * close.
	 */
	private Hashtable names;
	
	
	/**
	 * Keys come back in Hashtable order, not in column order.
	 */
	public Enumeration colNames() {
		if (names == null) return(null);
		else return(names.keys());
	}
	
	private void parseLine(String rec) throws IOException {
		line = new Vector();
		String temp;
		int i = 0, j = 0;
		boolean gotQ, gotC = false;
		StringBuffer field;
		while (i < rec.length()) {
			gotQ = false;
			gotC = false;
			field = new StringBuffer();
			
			if (rec.charAt(i) == '"') {
				gotQ = true;
				i++;
				// an opening quote that ends the line: the field goes on in the next input line
				if (i == rec.length() && (temp = fin.readLine()) != null) rec += "\n" + temp;
			}//end if
			for (; i < rec.length(); i++) {
				// Inside quotes a doubled quote adds one quote to the field, so "a""b" yields a"b,
				// while a single quote ends quoting.
				if (rec.charAt(i) == '"' && gotQ) {
					if (i + 1 >= rec.length()) break;
					if (rec.charAt(i + 1) != '"') {
						gotQ = false;
						break;
					}//end if
					field.append('"');
					i++;
				} else if (!gotQ && rec.charAt(i) == ',') {
					break;
				} else {
					field.append(rec.charAt(i));
				}//end if
				// a quoted field continues on the next input line
				while (i + 1 == rec.length()) {
					if (gotQ) {
						temp = fin.readLine();
						if (temp == null) break;
						rec += "\n";
						rec += temp;
					}
					else break;
				}
			}//end for
			
			// Step over a closing quote, then over the comma that ends the field, so the next pass
			// starts on the next field.
			if (i < rec.length()) 
				if (rec.charAt(i) == '"') i++;
			if (i < rec.length()) 
				if (rec.charAt(i) == ',') {
					i++;
					gotC = true;
				}
			line.addElement(field.toString());
		}
		//catch dangleing ,
		if (gotC) line.addElement("");
		
	}
	
	public CSVFileReader(String fileName, boolean firstLineIsNames) {
		this.fin = null;
		this.line = null;
		this.names = null;
		this.fileName = fileName;
		this.firstLineIsNames = firstLineIsNames;
	}
	
	public void open() throws IOException {
		fin = new BufferedReader(new FileReader(fileName));
		if (firstLineIsNames) {
			// An empty file has no header line, so no names.
			if (!readLine()) line = new Vector();
			names = new Hashtable();
			// A repeated name keeps the later column's position, since put overwrites the earlier
			// entry.
			for (int i = 0; i  < line.size(); i++) {
				names.put(line.elementAt(i).toString().toLowerCase(),
						new Integer(i));
			}
			line = null;
		}
	}
	
	public void close() throws IOException {
		if (fin == null) return;
		fin.close();
		fin = null;
		line = null;
		names = null;
	}
	
	public boolean readLine() throws IOException {
		String rec;
		rec = fin.readLine();
		if (rec == null) return(false);
		parseLine(rec);
		return(true);
	}
	
	
	public String getValue(int index) {
		if (index < 0 || index >= line.size()) return(null);
		return(line.elementAt(index).toString());
	} 
	
	/**
	 * Name lookup ignores case; an unknown name, or a reader opened without names, gives null.
	 */
	public String getValue(String name) {
		if (names == null) return(null);
		Integer index;
		index = (Integer) names.get(name.toLowerCase());
		if (index == null) return(null);
		return(getValue(index.intValue()));
	}
	
	public static void main(String []argv) throws IOException {
		CSVFileReader fin;
		fin = new CSVFileReader("test.csv", true);
		fin.open();
		while (fin.readLine()) {
			String name, age, test;
			name = fin.getValue("Name");
			age  = fin.getValue(1);
			test = fin.getValue("test");
			System.out.println("Name: " + name);
			System.out.println("Age: " + age);
			System.out.println("test: " + test);
		}
		fin.close();
 	}
}
