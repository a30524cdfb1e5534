/*
 * Contract for running a select over cursors and returning the result as a cursor.
 */
package com.quatanix.sqld.db;

import java.util.LinkedList;

public interface SelectEngine {

	public Curser select(Database db, Curser []obj, 
							Criteria c, LinkedList colList) throws DBException;
}
