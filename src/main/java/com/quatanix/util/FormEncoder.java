/*
 * Replaces each of the five characters & < > " and ' with its HTML entity and copies all other
 * characters unchanged.
 */
package com.quatanix.util;

/**
 * Escapes text for HTML pages and for form values inside "...".
 */
public class FormEncoder {
  public static String encode(String s) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Each character is looked at once, so the & of an inserted entity is never escaped again:
      // a<b gives a&lt;b.
      switch (ch) {
        case '&': buffer.append("&amp;"); break;
        case '<': buffer.append("&lt;"); break;
        case '>': buffer.append("&gt;"); break;
        case '"': buffer.append("&quot;"); break;
        case '\'': buffer.append("&#39;"); break;
        default: buffer.append(ch);
      }
    }
    return buffer.toString();
  }
}
