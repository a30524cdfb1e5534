/*
 * A Curser that also offers remove, setValue by column, and notNull by column, each returning a
 * boolean.
 */
package com.quatanix.sqld.db;

public interface UpdateCurser extends Curser {
  boolean remove();
  boolean setValue(String column,String value);
  boolean notNull(String column);
}
