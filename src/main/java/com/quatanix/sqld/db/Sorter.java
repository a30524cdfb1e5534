/*
 * Contract returning a cursor over a base cursor's rows, ordered by a comparator.
 */
package com.quatanix.sqld.db;

public interface Sorter {
	
	public Curser sort(Curser base, ValueLookupComparator comp) 
		throws DBException;
	
}
