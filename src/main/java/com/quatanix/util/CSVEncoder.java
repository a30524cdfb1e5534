package com.quatanix.util;

/**
 * Escapes text for use inside a CSV field "...": a double quote is doubled.
 */
public class CSVEncoder {
  public static String encode(String s) {
    return s.replace("\"", "\"\"");
  }
}
