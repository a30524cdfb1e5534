package com.quatanix.sqld;

import com.quatanix.sqld.db.*;

public class SQLParser {

  public static void parseStatement(String statement, UserContext ctx) throws Exception {
    throw new DBException("not yet");
  }
}
