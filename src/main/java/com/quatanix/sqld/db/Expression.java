/*
 * Evaluates to a value from the current rows of the given lookups.
 */
package com.quatanix.sqld.db;

public interface Expression {
	
	public Object eval(ValueLookup []record) throws DBException;

}
