package com.quatanix.sqld.db;

import java.util.LinkedList;

/**
 * Base of the databases: select, insert, delete, update and sorting go through the engines, so a
 * subclass only manages its tables and files. createTable's flds hold {name, type (INT, FLOAT,
 * TEXT, BOOLEAN), "true" when NOT NULL, else "false"}. The cursers handed to select, update and
 * delete are the caller's to close: a table curser holds its table's read lock until then, and
 * the rows a delete marks go at close. Changes reach the files through sync() and save().
 */
public abstract class SimpleDatabase implements Database {

	private SelectEngine _selectEngine = new CSVSelectEngine();
	private InsertEngine _insertEngine = new SimpleInsertEngine();
	private DeleteEngine _deleteEngine = new SimpleDeleteEngine();

	/**
	 * colList holds SQLExpressions; the result is a curser over a temp file, closed by the caller.
	 */
	public Curser select(Curser []obj, Criteria c, LinkedList colList) throws DBException {
		return(_selectEngine.select(this, obj, c, colList));
	}

	public int insert(LinkedList colList, LinkedList valueList, LinkedList tableList)
		throws DBException {
		return(_insertEngine.insert(this, colList, valueList, tableList));
	}

	public int delete(UpdateCurser []obj, Criteria c) throws DBException {
		return(_deleteEngine.delete(obj, c));
	}

	/**
	 * setList holds Object[] {column name, Expression}. SimpleUpdateEngine keeps a count, so each
	 * update gets its own engine.
	 */
	public int update(UpdateCurser []obj, LinkedList setList, Criteria c) throws DBException {
		return(new SimpleUpdateEngine().update(obj, setList, c));
	}

	public Sorter getNewSorter() {
		return(new TwoWayMergeSort(this));
	}

}
