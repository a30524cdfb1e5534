/*
 * Contract for a database: creating, finding, listing and dropping tables, running select, insert,
 * delete and update, handing out temporary files and sorters, and saving, syncing and closing.
 */
package com.quatanix.sqld.db;

import java.io.File;
import java.util.LinkedList;

public interface Database {
	
	public Table createTable(String tblName, String [][]flds);
	public Curser select(Curser []obj, Criteria c, LinkedList colList) throws DBException;
	public int insert(LinkedList colList, LinkedList valueList, LinkedList tableList) throws DBException;	
	public int delete(UpdateCurser []obj, Criteria c) throws DBException;
	public int update(UpdateCurser []obj, LinkedList setList, Criteria c) throws DBException;
	public String name();
	/**
	 * CSVSelectEngine writes its result rows into the file returned here.
	 */
	public File getTempFile();
	public Table getTable(String tblName);
	public String [] tableNames();
	public boolean dropTable(String tblName);
	public boolean save();
	public boolean modified();
	public void sync();
	public void close();
	public Sorter getNewSorter();
	
}
