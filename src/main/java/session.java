/*
 * Greets a visitor by a name kept in the HTTP session. A GET with no stored name and no name
 * parameter returns an entry form. A GET with the parameter stores the name and redirects back to
 * this servlet, and that request then prints the greeting. The session expires after 30 seconds of
 * inactivity, and the form appears again.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class session extends HttpServlet {
	public void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException  {      
		PrintWriter out;
		HttpSession httpSession = req.getSession (true);
		// The value is in seconds.
		httpSession.setMaxInactiveInterval (30);
		String name = (String) httpSession.getAttribute ("name");
		if (name == null) {
			name = req.getParameter ("name");
			if (name == null) {
				res.setContentType ("text/html");
				out = res.getWriter ();
				out.println ("<FORM METHOD=GET ACTION=/servlet/session>Name: <INPUT TYPE=TEXT NAME=name><INPUT TYPE=SUBMIT>");
				out.flush ();
			} else {
				httpSession.setAttribute ("name", name);
				// The follow-up GET has no parameter, but the session now holds the name, so it
				// takes the greeting branch.
				res.sendRedirect ("/servlet/session");
			}
		} else {
			res.setContentType ("text/html");
			out = res.getWriter ();
			// The name comes from the client, so it is escaped before it is written into the HTML.
			out.println ("<H1>Hello, " + escapeHtml (name) + "!</H1>");
			out.flush ();
		}
	}

	// Escape characters that have a meaning in HTML.
	private static String escapeHtml (String text) {
		StringBuffer buf = new StringBuffer ();
		for (int i = 0; i < text.length (); i++) {
			char c = text.charAt (i);
			// Replaces each of the five listed characters with its entity and copies all others
			// unchanged; for example, a<b becomes a&lt;b.
			switch (c) {
			case '<': buf.append ("&lt;"); break;
			case '>': buf.append ("&gt;"); break;
			case '&': buf.append ("&amp;"); break;
			case '"': buf.append ("&quot;"); break;
			case '\'': buf.append ("&#39;"); break;
			default: buf.append (c);
			}
		}
		return buf.toString ();
	}
}
