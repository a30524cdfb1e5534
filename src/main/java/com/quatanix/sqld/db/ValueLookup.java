/*
 * In cols(), each row holds the name at index 0 and the type at index 1, which is how the cursers
 * above read it.
 */
package com.quatanix.sqld.db;

public interface ValueLookup {
  public String getValue(String columnName);
  public String getValue(int columnIndex);
  public String getType(String colName);
  public int size();
  public String[][] cols();
}
