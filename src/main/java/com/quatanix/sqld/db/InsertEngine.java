/*
 * Contract for inserting values for listed columns into listed tables of a Database.
 */
package com.quatanix.sqld.db;

import java.util.LinkedList;

public interface InsertEngine {

	public int insert(Database db,
			LinkedList colList,
			LinkedList valueList,
			LinkedList tableList) throws DBException;
	
}
