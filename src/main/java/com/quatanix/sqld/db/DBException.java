/*
 * Checked exception with a message, thrown by the database operations here.
 */
package com.quatanix.sqld.db;

public class DBException extends Exception {

	public DBException(String e) {
		super(e);
	}
	
}
