// Stand-in for Berkeley DB's com.sleepycat.db (see Db.java): the statistics Db.stat gives.
package com.sleepycat.db;

public class DbBtreeStat {
  public int bt_nkeys;
}
