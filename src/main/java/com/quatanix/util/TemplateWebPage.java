package com.quatanix.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A text template loaded from a file; expandTemplate replaces every occurrence of a key with a
 * value, and sendTo writes the result. The copy constructor lets one loaded template be expanded
 * many times.
 */
public class TemplateWebPage {
  private String _text = "";

  public TemplateWebPage() {}

  public TemplateWebPage(TemplateWebPage model) {
    _text = model._text;
  }

  public void loadTemplate(String fileName) throws IOException {
    StringBuffer buffer = new StringBuffer();
    FileReader in = new FileReader(fileName);
    try {
      char[] chars = new char[4096];
      int n;
      while ((n = in.read(chars)) > 0) buffer.append(chars, 0, n);
    } finally {
      in.close();
    }
    _text = buffer.toString();
  }

  public void expandTemplate(String key, String value) {
    _text = _text.replace(key, value);
  }

  public void sendTo(PrintWriter out) {
    out.print(_text);
    out.flush();
  }
}
