/*
 * Answers every request by redirecting the client to a single JSP page.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class redir extends HttpServlet {

   /**
    * Overriding service rather than doGet gives every HTTP method the same redirect.
    */
   public void service (HttpServletRequest req, 
      HttpServletResponse res) throws ServletException, IOException {

      res.sendRedirect ("http://127.0.0.1:8066/test.jsp");
   }

}
