/*
 * One update call takes update cursers, a list of set items and criteria, and returns an int.
 */
package com.quatanix.sqld.db;

import java.util.LinkedList;

public interface UpdateEngine {
  int update(UpdateCurser[] obj,LinkedList setList,Criteria criteria) throws DBException;
}
