/*
 * Row cursor adding reset, next, close and a record count to value lookup.
 */
package com.quatanix.sqld.db;

public interface Curser extends ValueLookup {
	
	public boolean reset();
	public boolean next();
	public boolean close();
	public int recCount();
	
}
