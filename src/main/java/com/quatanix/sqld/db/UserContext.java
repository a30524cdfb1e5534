/*
 * Per-user session interface: user name, current database and switching between databases, exit
 * state, result-set IDs with register and acquire, an output stream, access flags, line input and
 * a thread pool.
 */
package com.quatanix.sqld.db;

import com.quatanix.util.ThreadPool;

import java.io.PrintStream;

public interface UserContext {
  String username();
  Database currentDatabase();
  boolean changeCurrentDatabase(String dbName);
  String[] databaseNames();
  boolean exited();
  void exit();
  String getNextResultSetID();
  void registerResults(String rsID,Object results);
  Object acquireResults(String rsID);
  PrintStream out();
  boolean readAccess();
  boolean writeAccess();
  String readLine();
  ThreadPool threadPool();
}
