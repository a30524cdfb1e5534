/*
 * Serves an HTML greeting built from the name request parameter, plus two forms that submit back
 * to the same servlet, one by GET and one by POST; service answers both methods the same way.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test case genericimpl.
 */
public class hello2 extends HttpServlet {

public void service (HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    
    res.setContentType("text/html");
    PrintWriter out = new PrintWriter(res.getOutputStream());

    // A missing parameter becomes the string "null" through String.valueOf, so escapeHtml never
    // gets null, and the value is escaped before it enters the markup.
    out.println("<H1>Hello, " + escapeHtml(String.valueOf(req.getParameter("name"))) + "</H1>");
    out.println(
        "GET: <FORM METHOD=GET ACTION=/servlet/hello2>");
    out.println("<INPUT TYPE=TEXT NAME=name><INPUT TYPE=SUBMIT>");
    out.println("</FORM>");
    out.println(
        "POST: <FORM METHOD=POST ACTION=/servlet/hello2>");
    out.println("<INPUT TYPE=TEXT NAME=name><INPUT TYPE=SUBMIT>");
    out.println("</FORM>");
    // The PrintWriter was made without autoflush, so this call sends the buffered page.
    out.flush();
  }

  /** Escapes HTML special characters so request text is shown as plain text. */
  private static String escapeHtml(String s) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Replaces the five characters that can open a tag, start an entity or end an attribute
      // value; for example a<b becomes a&lt;b, and other characters pass through.
      switch (ch) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(ch);
      }
    }
    return buf.toString();
  }
}
