/*
 * Contract for deleting matching rows across update cursors; returns an int.
 */
package com.quatanix.sqld.db;

public interface DeleteEngine {
	
	public int delete(UpdateCurser []obj, Criteria c) throws DBException;
	
}
