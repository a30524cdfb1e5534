/*
 * A negative result puts c1 before c2, which is how the merge sort reads it.
 */
package com.quatanix.sqld.db;

public interface ValueLookupComparator {
  public int compare(ValueLookup c1, ValueLookup c2) throws DBException;
}
