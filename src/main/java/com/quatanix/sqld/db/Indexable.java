/*
 * Contract pairing a boolean index(key, value) with a no-argument doNotIndex.
 */
package com.quatanix.sqld.db;

public interface Indexable {
	public boolean index(String key, Object value);
	public void doNotIndex();			
}
