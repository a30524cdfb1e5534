package com.quatanix.sqld.db;

/**
 * Row filter; tbl holds one lookup for each source, each at its current row.
 */
public interface Criteria {

	//Returns true if the table row matches the then current 
	//curser location...
	public boolean match(ValueLookup []tbl) 
		throws DBException;
	
}
