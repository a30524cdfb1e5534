// Stand-in for Berkeley DB's com.sleepycat.db (see Db.java): the error its calls throw.
package com.sleepycat.db;

public class DbException extends Exception {
  public DbException(String message) {
    super(message);
  }
}
