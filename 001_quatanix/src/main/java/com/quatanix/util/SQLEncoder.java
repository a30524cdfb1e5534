package com.quatanix.util;

/**
 * Escapes text for use inside an SQL string literal '...': a quote is doubled.
 */
public class SQLEncoder {
  public static String encode(String s) {
    return s.replace("'", "''");
  }
}
