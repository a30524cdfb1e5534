/*
 * Sets two cookies on the response, one bare and one with comment, domain, path, version and max
 * age, then lists every cookie the request sent as plain text, one block each.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test case genericimpl.
 */
public class cookie extends HttpServlet {

public void service(HttpServletRequest req, HttpServletResponse res)
throws IOException, ServletException {

	Cookie c = new Cookie("Alex", "Sample");
	res.addCookie(c);

	c = new Cookie("Alex2", "Sample2");
	c.setComment("Test");
	c.setDomain("127.0.0.1");
	c.setPath("/");
	c.setVersion(1);
	// Max age is in seconds; 3600*24*365*30 is 946,080,000, which still fits in an int.
	c.setMaxAge(3600*24*365*30);
	res.addCookie(c);

	res.setContentType("text/plain");
	Cookie[] cookie = req.getCookies();
	PrintWriter out = res.getWriter();
	
	// getCookies returns null rather than an empty array when the request carries no cookies.
	if (cookie!=null) {
		for (int i=0; i<cookie.length; i++) {
			c = cookie[i];
			out.println("name="+c.getName());
			out.println("value="+c.getValue());
			out.println("comment="+c.getComment());
			out.println("domain="+c.getDomain());
			out.println("secure="+c.getSecure());
			out.println("maxage="+c.getMaxAge());
			out.println("path="+c.getPath());
			out.println();
		}
	} else {
		out.println("NO COOKIES!");
	}
	out.flush();
}

}
