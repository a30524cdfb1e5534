package com.quatanix.util;

/**
 * Escapes text for use inside an SQL string literal '...': a quote is doubled. Null (an SQL NULL
 * read by getString) gives the empty text, which sqld stores as NULL.
 */
public class SQLEncoder {
  public static String encode(String s) {
    return s == null ? "" : s.replace("'", "''");
  }
}
