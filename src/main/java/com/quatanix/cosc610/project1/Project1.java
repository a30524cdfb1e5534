package com.quatanix.cosc610.project1;

import com.quatanix.util.FormEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Main servlet
  * COSC 610.001 Project 1<br>
  *
  * This servlet takes care of a data file in the form of a 
  * serialized list of Person objects.<br><br>
  *
  * This data file is written to each time data is changed
  * so that the persistent nature of the data file is kept
  * intact.  Also, this file is not written to until the data actually
  * changes so unnecessary write cycles are not wasted by the I/O
  * subsystem.<br><br>
  *
  * Basic design of this servlet:<br>
  * - init() initializes the program.<br>
  * - service() forwards to the appropriate function based on the<br>
  *   "event" parameter in the HttpServletRequest object.<br>
  * - all requests are made to this servlet albeit different
  *   "event" parameters are supplied for different tasks.<br>
  * - each task's method name is prefixed with an '_'; the methods
  *   are public so that they can be looked up by reflection.<br>
  * - the Person objects are stored in a TreeMap; they are
  *   synchronized to allow multiple connections to the data.<br>
  *   Persistence to the data file is also synchronized. Persistence
  *   to the Person objects is synchronized.<br><br>
  *
  * @see Person
  * @see PersonCompFactory
  */
public class Project1 extends HttpServlet {

   /** Maximum number of seconds a male can live.
     */
   public static final long MAX_MALE_AGE   = 70L*365L*24L*60L*60L;

   /** Maximum number of seconds a female can live.
     */
   public static final long MAX_FEMALE_AGE = 80L*365L*24L*60L*60L; 

   /** The person data file name.
     *
     * @see #init
     */
   private String _personFileName;

   /** The person map with the key as the person ID.
     */
   private TreeMap _personMap = new TreeMap();

   /** The event handler map.
     * Key is String, value is Method.
     */
   private TreeMap _eventHandlerMap = new TreeMap();

   /** The current ID int.
     *
     * @see #_idLock
     */
   private int _currentId    = 0;

   /** The lock object for accessing the "_currentId" object.
     */
   private Object _idLock = new Object();

   /** Initializes the program--sets up the classes' variables,
     * the lookup map for the event names, and the Person map.
     *
     * If any exceptions occur, a ServletException is thrown.
     *
     * @throws ServletException
     */
   public void init(ServletConfig config) throws ServletException {

      // Call the base class's init()
      super.init(config);

      // Get the servlet's init' parameters
      _personFileName  = config.getInitParameter("personFileName");

      // Use default values if necessary
      if(_personFileName == null) {

         _personFileName  = "person.dat";

      } // if

      // Set up the method objects (with the their corresponding object)
      //    Assuming this class is in the classpath
      Class c = null;
      Class[] paramaterTypes;

      // Get the class file for this object (using cached classes if possible)
      if(projectClass == null) {

         projectClass = classForName("com.quatanix.cosc610.project1.Project1");
   
      } // if
      c = projectClass;

      // Parameter list (cached classes if possible)
      if(httpServletRequestClass == null) {

         httpServletRequestClass = classForName("javax.servlet.http.HttpServletRequest");

      } // if

      if(httpServletResponseClass == null) {

         httpServletResponseClass = classForName("javax.servlet.http.HttpServletResponse");

      } // if

      paramaterTypes = new Class[] {httpServletRequestClass, httpServletResponseClass};

      // Setup the method objects
      try {

         // *******
         Method m;


         // *******
         m = c.getMethod("_onShowMainPage", paramaterTypes);
         _eventHandlerMap.put("onShowMainPage", m);

         // *******
         m = c.getMethod("_onShowAddPersonPage", paramaterTypes);
         _eventHandlerMap.put("onShowAddPersonPage", m);

         // *******
         m = c.getMethod("_onAddPerson", paramaterTypes);
         _eventHandlerMap.put("onAddPerson", m);

         // *******
         m = c.getMethod("_onShowPersonListPage", paramaterTypes);
         _eventHandlerMap.put("onShowPersonListPage", m);

         // *******
         m = c.getMethod("_onShowEditPersonPage", paramaterTypes);
         _eventHandlerMap.put("onShowEditPersonPage", m);

         // *******
         m = c.getMethod("_onEditPerson", paramaterTypes);
         _eventHandlerMap.put("onEditPerson", m);

         // *******
         m = c.getMethod("_onShowLifePage", paramaterTypes);
         _eventHandlerMap.put("onShowLifePage", m);

         // *******
         m = c.getMethod("_onDeletePerson", paramaterTypes);
         _eventHandlerMap.put("onDeletePerson", m);


      } catch(Throwable e) {

         // Wrap the exeception
         throw new ServletException(e.getMessage(), e);

      } // try/catch

      // Try to load the data file if it exists
      try {

         File f = new File(_personFileName);

         if(f.exists()) {

            // Open the file
            FileInputStream fin = new FileInputStream(_personFileName);
            BufferedInputStream bin = new BufferedInputStream(fin);
            ObjectInputStream oin = new ObjectInputStream(bin);
            Person p;

            // Load the person objects
            try {

               // Get the current ID
               _currentId = oin.readInt();

               // Read persons
               while((p = (Person)oin.readObject()) != null) {

                  _personMap.put(p.id() + "", p);
   
               } // while
   
            } catch(EOFException e) {
   
               // End of file reached; all persons are loaded
   
            } // try/catch
   
            // Close the file
            fin.close();

         } // if

      } catch(Throwable e) {

         // Wrap the exeception
         throw new ServletException(e.getMessage(), e);

      } // try/catch

   } // init(ServletConfig)

   /** Sends an error page to the browser with an error message.
     *
     * @param response  HttpServletResponse
     * @param error     The error message string
     *
     * A IOException is thrown if any I/O errors occur in this method.
     *
     * @throws IOException
     */
   private void _sendErrorPage(HttpServletResponse response, String error) throws IOException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Error</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Error</H1>");
      out.println("<FONT FACE=\"Arial\" COLOR=\"red\">");
      out.println(error);
      out.println("</FONT><BR><BR>");
      out.println("<A HREF=\"javascript:history.go(-1);\">Back</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _sendErrorPage(HttpServletResponse, String)

   /** This method reports the status to the user.
     *
     * @param response  HttpServletResponse
     * @param report    The status report
     *
     * A IOException is thrown if any I/O errors occur in this method.
     *
     * @throws IOException
     */
   private void _sendReportPage(HttpServletResponse response, String report) throws IOException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Report</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Report</H1>");
      out.println(report);
      out.println("<BR><A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowMainPage\">Main Page</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _sendReportPage

   /** Prints date HTML to the supplied PrintWriter.<br><br>
     *
     * Format:<br>
     * o &lt;SELECT NAME="month"&gt;<br>
     * o &lt;SELECT NAME="day"&gt; / [INPUT here.] <br>
     * o &lt;INPUT NAME="year" TYPE="TEXT" SIZE="4" MAXLENGTH="4"&gt;<br><br>
     *
     * An IOException is thrown is there is a stream error.
     *
     * @param selectedM  The selected month.  If -1, none are selected.
     * @param selectedD  The selected day.  If -1, none are selected.
     * @param year       The year inputted.
     * @param out        The PrintWriter for the output.
     *
     * @throws IOException
     */
   private void _printDateHTML(int selectedM, int selectedD, int year, PrintWriter out) throws IOException {

      // Print the combo box
      out.println("<SELECT NAME=\"month\">");

      for(int i = 1; i <= 12; i++) {

         if(i == selectedM) {

            out.println("<OPTION SELECTED VALUE=\"" + i + "\">" + i + "</OPTION>");

         } else {

            out.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");

         } // if/else

      } // for

      out.println("</SELECT>");

      // Print the other combo box
      out.println(" / <SELECT NAME=\"day\">");

      for(int i = 1; i <= 31; i++) {

         if(i == selectedD) {

            out.println("<OPTION SELECTED VALUE=\"" + i + "\">" + i + "</OPTION>");

         } else {

            out.println("<OPTION VALUE=\"" + i + "\">" + i + "</OPTION>");

         } // if/else
            
      } // for

      out.println("</SELECT>");

      // Print the text field
      out.println(" / <INPUT NAME=\"year\" TYPE=\"TEXT\" SIZE=\"4\" "
         + "MAXLENGTH=\"4\" VALUE=\"" + year + "\">");

   } // _printDateHTML(int, int, int, PrintWriter)

   /** Saves the objects into the file.
     *
     * An IOException is thrown if an error occurs.
     *
     * @throws IOException
     */
   private synchronized void _saveData() throws IOException {

      // Open the output streams
      FileOutputStream fout = new FileOutputStream(_personFileName);
      BufferedOutputStream bout = new BufferedOutputStream(fout);
      ObjectOutputStream oout = new ObjectOutputStream(bout);
      Person p;

      // Save the data
      synchronized(_idLock) {

         oout.writeInt(_currentId);

      } // synchronized

      synchronized(_personMap) {

         // Loop thru list and save all persons
         Iterator personItr = _personMap.values().iterator();

         while(personItr.hasNext()) {

            p = (Person)personItr.next();

            // Make sure no others are writing to the object
            synchronized(p) {

               // Write the file
               oout.writeObject(p);

            } // synchronized

         } // while

      } // synchronized

      // Flush and close the stream
      oout.flush();
      fout.close();

   } // _saveData()

   /** Prints the options for sorting.<br><br>
     *
     * Format:<br>
     * o &lt;OPTION [SELECTED] VALUE="value"&gt;Display name&lt;/OPTION&gt;<br><br>
     *
     * @param out     A PrintWriter to the output stream.
     * @param sortBy  The value of the option to select (ex. firstName).
     */
   private void _printSortByOptions(PrintWriter out, String sortBy) {

      final String[][] OPTIONS = {{"ID", "ID"}, {"firstName", "First name"},
         {"lastName", "Last name"}, {"birth", "Birth date"},
         {"sex", "Sex"}, {"zip", "Zip"}};

      // Print the options
      for(int i = 0; i < OPTIONS.length; i++) {

         if(sortBy.compareTo(OPTIONS[i][0]) == 0) {

            out.println("<OPTION SELECTED VALUE=\"" + OPTIONS[i][0] + "\">"
               + OPTIONS[i][1] + "</OPTION>");

         } else {

            out.println("<OPTION VALUE=\"" + OPTIONS[i][0] + "\">" + OPTIONS[i][1]
               + "</OPTION>");

         } // if/else

      } // for

      // Flush the stream
      out.flush();

   } // _printSortByOptions(PrintWriter, String)

   /** Prints the sort form to the supplied PrintWriter.
     *
     * @param event  The event name string.
     * @param out    A PrintWriter for the output stream.
     * @param sortBy The sort by field name.
     * @param order  The order string ("ASC" or "DESC").
     */
   private void _printSortForm(String event, PrintWriter out, String sortBy, String order) {

      // Print the start of the form
      out.println("<FORM METHOD=\"GET\" ACTION=\"/servlet/com.quatanix.cosc610.project1.Project1\">");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"event\" VALUE=\"" + event + "\">");
      out.println("Sort by <SELECT NAME=\"sortBy\">");
      _printSortByOptions(out, sortBy);
      out.println("</SELECT> in ");

      // Print the order options
      out.println("<SELECT NAME=\"order\">");

      if(order.compareTo("ASC") == 0) {

         out.println("<OPTION SELECTED VALUE=\"ASC\">ascending</OPTION>");
         out.println("<OPTION VALUE=\"DESC\">descending</OPTION>");

      } else {

         out.println("<OPTION VALUE=\"ASC\">ascending</OPTION>");
         out.println("<OPTION SELECTED VALUE=\"DESC\">descending</OPTION>");

      } // if

      out.println("</SELECT> order ");

      // Print the submit button
      out.println("<INPUT TYPE=SUBMIT VALUE=\"Sort\">");
      out.println("</FORM><BR>");

   } // _printSortForm(String, PrintWriter, String, String)

   /** Forwards the request to the event method named by the "event"
     * parameter.  If there is no "event" parameter, the main page is shown.<br><br>
     *
     * A ServletException wraps any error raised by an unknown event name
     * or by the event method.
     *
     * @param request HttpServletRequest - The HTTP request object.
     * @param response HttpServletResponse - The HTTP response object.
     *
     * @throws IOException
     * @throws ServletException
     */
   public void service(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      String event = request.getParameter("event");

      if(event == null) {

         _onShowMainPage(request, response);

      } else {

         try {

            Method m = (Method)_eventHandlerMap.get(event);

            if(m == null) {

               throw new ServletException("Bad event name!");

            } // if

            m.invoke(this, request, response);

         } catch(Throwable e) {

            // Wrap the exeception
            throw new ServletException(e.getMessage(), e);

         } // try/catch

      } // if/else

   } // service(HttpServletRequest, HttpServletResponse)

   // Event methods

   /** The main servet event. This event occurs when the user first
     * loads the servlet.<br><br>
     *
     * The URL for the servlet's event is: "event=onShowMainPage".<br><br>
     *
     * An IOException is thrown if there are any I/O errors.<br>
     * A ServletException is thrown if there is any error with the servlet.<br><br>
     *
     * @param request HttpSevletRequest - The HTTP request object.
     * @param response HttpSevletResponse - The HTTP response object.
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onShowMainPage(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Main Page</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>COSC 610.001 Project 1 -- Main Page</H1>");
      out.println("<FONT SIZE=\"1\"><I>By: Alex Example</I></FONT><BR>");
      out.println("<UL><LI><A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowAddPersonPage\">");
      out.println("Add Person</A> -- Add a person</LI>");
      out.println("<LI><A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowPersonListPage\">");
      out.println("Show Person List</A> -- Display the person list</LI>");
      out.println("<LI><A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowLifePage\">");
      out.println("Life</A> -- Display the remaining life for each person</LI>");
      out.println("</UL></FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _onShowMainPage(HttpServletRequest, HttpServletResponse)

   /** Event that shows the add person page.<br><br>
     *
     * The URL for the servlet's event is: "event=onShowAddPersonPage".<br><br>
     *
     * An IOException is thrown if there are any I/O errors.<br>
     * A ServletException is thrown if there is any error with the servlet.<br><br>
     *
     * @param request HttpSevletRequest - The HTTP request object.
     * @param response HttpSevletResponse - The HTTP response object.
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onShowAddPersonPage(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Add Person Page</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Add Person Page</H1>");
      out.println("<FORM METHOD=\"POST\" ACTION=\"/servlet/com.quatanix.cosc610.project1.Project1\">");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"event\" VALUE=\"onAddPerson\">"); 
      out.println("<TABLE BORDER=\"1\">");
      out.println("<TR><TD>First name:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"firstName\"></TD></TR>");
      out.println("<TR><TD>Last name:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"lastName\"></TD></TR>");
      out.println("<TR><TD>Birth date:</TD><TD>");

      // Print the date HTML
      _printDateHTML(3, 25, 1976, out);

      out.println("</TD></TR>");
      out.println("<TR><TD>Sex:</TD><TD><SELECT NAME=\"sex\"><OPTION></OPTION><OPTION VALUE=\"true\">Male</OPTION>");
      out.println("<OPTION VALUE=\"false\">Female</OPTION></SELECT></TD></TR>");
      out.println("<TR><TD>Zip:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"zip\"></TD></TR>");
      out.println("<TR><TD COLSPAN=\"2\"><CENTER><INPUT TYPE=SUBMIT> *<INPUT TYPE=RESET></CENTER></TD></TR>");
      out.println("</TABLE>");
      out.println("</FORM><BR>");
      out.println("<A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowMainPage\">Main Page</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _onShowAddPersonPage(HttpServletRequest, HttpServletResponse)

   /** Event add person event.
     *
     * @param request HttpServletRequest - The HTTP request object.
     * @param response HttpServletResponse - The HTTP response object.
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onAddPerson(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Get a ref to a StringBuffer for error checking
      StringBuffer sb = new StringBuffer();

      // Local variables
      String field = null;
      String firstName, lastName, zip;
      Date birthDate = null;
      boolean sex = false; // indeterminate
      int cid;
      Person p;

      // Extract the parameters
      // First name
      field = "firstName";
      field = request.getParameter(field);

      if(field == null || field.length() == 0) {

         sb.append("Please fill out the first name field.<BR>\n");

      } // if

      firstName = field;

      // Last name
      field = "lastName";
      field = request.getParameter(field);

      if(field == null || field.length() == 0) {

         sb.append("Please fill out the last name field.<BR>\n");

      } // if

      lastName = field;

      // Birth date
      try {

         String month = request.getParameter("month");
         String day   = request.getParameter("day");
         String year  = request.getParameter("year");

         SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyyy");
         String date = month + "/" + day + "/" + year;
         ParsePosition pos = new ParsePosition(0);

         // A day the month doesn't have, or anything after the year, is no valid date
         sdf.setLenient(false);
         birthDate = sdf.parse(date, pos);

         if(pos.getIndex() != date.length()) {

            throw new ParseException(date, pos.getIndex());

         } // if

      } catch(Throwable e) {

         // Exception parsing the date
         sb.append("Please select a valid birth date. (m/d/yyyy)<BR>\n");

      } // try/catch

      // Sex
      try {

         field = request.getParameter("sex");

         // Only "true" and "false" name a sex; the blank option names none
         if(!"true".equals(field) && !"false".equals(field)) {

            throw new IllegalArgumentException("sex = " + field);

         } // if

         sex = new Boolean(field);

      } catch(Throwable e) {

         // The sex parameter could not be read
         sb.append("Please select a sex.<BR>\n");

      } // try/catch

      // Zip code
      field = "zip";
      field = request.getParameter(field);
     
      if(field == null || field.length() != 5) {

         sb.append("Zip field must be 5 digits long.<BR>\n");

      } else {

         // Make sure all chars are digits
         for(int i = 0; i < field.length(); i++) {

            if(!Character.isDigit(field.charAt(i))) {

               // Bad character
               sb.append("Zip field must be 5 digits long.<BR>\n");
               break;

            } // if

         } // for

      } // if/else

      zip = field;

      // If there are no errors, add the person object to the list
      if(sb.length() == 0) {

         // Get a new ID
         synchronized(_idLock) {

            cid = _currentId;
            _currentId++;

         } // synchronized

         // Save
         p = new Person(cid, firstName, lastName, birthDate, sex, zip);

         // At this point, no one should know of this object so synchronization 
         //    isn't needed
         synchronized(_personMap) {

            // Add to map
            _personMap.put(p.id() + "", p);

         } // synchronized

         // Save the data file
         _saveData();

         // Print a success message
         _sendReportPage(response, "New person added ID = " + p.id() + "<BR>\n");

      } else {

         // Send error message
         _sendErrorPage(response, sb.toString());

      } // if/else

   } // _onAddPerson(HttpSevletRequest, HttpServletResponse)

   /** Show person list event.
     *
     * sortBy is "ID" by default and order by is "ASC" by default.
     *
     * @param request HttpServletRequest - The HTTP request object.
     * @param response HttpServletResponse - The HTTP response object.
     * @throws IOException
     * @throws ServletException
     */
   public void _onShowPersonListPage(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Person List</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Person List</H1>");

      // Print the Sort form
      String sortBy;
      String order;

      // Get the sort by
      if((sortBy = request.getParameter("sortBy")) == null) {

         sortBy = "ID";

      } // if

      // Get the order
      if((order = request.getParameter("order")) == null) {

         order = "ASC";

      } // if

      // Print the form
      _printSortForm("onShowPersonListPage", out, sortBy, order);

      // Print out the table
      out.println("<TABLE BORDER=\"1\">");
      out.println("<TR><TD><B>ID</B></TD>");
      out.println("<TD><B>First name</B></TD>");
      out.println("<TD><B>Last name</B></TD>");
      out.println("<TD><B>Birth date</B></TD>");
      out.println("<TD><B>Sex</B></TD>");
      out.println("<TD><B>Zip</B></TD>");
      out.println("<TD><B>Edit</B></TD>");
      out.println("<TD><B>Delete</B></TD>");
      out.println("</TR>");

      // Get and create a Collection of Person objects
      LinkedList l = new LinkedList();

      synchronized(_personMap) {

         Person p;

         // Add the objects to Collection
         Iterator itr = _personMap.values().iterator();

         while(itr.hasNext()) {

            p = (Person)itr.next();
            l.add(p);

         } // while

      } // synchronized

      // Sort the collection by the requested field and order
      Collections.sort(l, PersonCompFactory.createComp(sortBy, order));

      // Go thru person objects and output table
      Iterator itr = l.iterator();
      SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
      Person p;

      while(itr.hasNext()) {
         
         p = (Person)itr.next();

         // Make sure no one modifies this object while we're working on it
         synchronized(p) {

            // Show the attributes
            out.println("<TR><TD>" + p.id() + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.firstName()) + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.lastName()) + "</TD>");
            out.println("<TD>" + sdf.format(p.birthDate()) + "</TD>");
            out.println("<TD>" + (p.isMale() ? "Male" : "Female") + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.zip()) + "</TD>");

            // Show the edit anchor (IDs can't be changed)
            out.println("<TD><A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=" +
               "onShowEditPersonPage&id=" + p.id() + "\">Edit</A></TD>");

            // Show the delete anchor
            // Print some custom JavaScript for the confirmation box
            out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
            out.println("function del_" + p.id() + "() {");
            out.println("   if(confirm(\"Delete person with ID = " + p.id() + "?\")) {");
            out.println("      document.location = \"/servlet/com.quatanix.cosc610.project1.Project1?" +
               "event=onDeletePerson&id=" + p.id() + "\";");
            out.println("   }");
            out.println("}");
            out.println("</SCRIPT>");
            out.println("<TD><A HREF=\"javascript:del_" + p.id() + "();\">Delete</A></TD>");

         } // synchronized
         
         // End the row
         out.println("</TR>");

      } // while
      
      // End the HTML and add in the main page anchor
      out.println("</TABLE><BR><BR>");
      out.println("<A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowMainPage\">Main Page</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _onShowPersonListPage

   /** Event deletes person.
     *
     * @param request HttpServletRequest - The HTTP Request object
     * @param response HttpServletResponse - The HTTP Response object
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onDeletePerson(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Get the person ID
      String id;

      id = request.getParameter("id");

      // Delete from the Map
      synchronized(_personMap) {

         _personMap.remove(id);

      } // synchronized

      // Save the data file
      _saveData();

      // Send a report
      _sendReportPage(response, "User ID = " + FormEncoder.encode(String.valueOf(id)) + " removed.<BR>");

   } // _onDeletePerson

   /** Show edit person page event.
     *
     * @param request HttpServletRequest - The HTTP Request object
     * @param response HttpServletResponse - The HTTP Response object
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onShowEditPersonPage(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Get the person object
      Person p = null;
      String id = request.getParameter("id");

      synchronized(_personMap) {

         if(id == null || (p = (Person)_personMap.get(id)) == null) {

            // Show error
            _sendErrorPage(response, "Bad person ID!<BR>\n");
            return;

         } // if

      } // synchronized

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Edit Person Page</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Edit Person Page</H1>");
      out.println("<FORM METHOD=\"POST\" ACTION=\"/servlet/com.quatanix.cosc610.project1.Project1\">");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"event\" VALUE=\"onEditPerson\">");

      // Make sure that no other thread is modifying this person's attributes
      synchronized(p) {

         out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"id\" VALUE=\"" + p.id() + "\">");
         out.println("<TABLE BORDER=\"1\">");

         // ID -- can't be changed
         out.println("<TR><TD>ID:</TD><TD>" + p.id() + "</TD></TR>");

         out.println("<TR><TD>First name:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"firstName\" VALUE=\"" +
            FormEncoder.encode(p.firstName()) + "\"></TD></TR>");
         out.println("<TR><TD>Last name:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"lastName\" VALUE=\"" +
            FormEncoder.encode(p.lastName()) + "\"></TD></TR>");
         out.println("<TR><TD>Birth date:</TD><TD>");

         // Determine the month, day, and year
         Calendar cal = new GregorianCalendar();
         int m, d, y;
       
         cal.setTime(p.birthDate());
         m = cal.get(Calendar.MONTH) + 1; // Calendar months start at index 0
         d = cal.get(Calendar.DATE);
         y = cal.get(Calendar.YEAR);
      
         // Print the date HTML
         _printDateHTML(m, d, y, out);
      
         // Sex
         out.println("</TD></TR>");
         out.println("<TR><TD>Sex:</TD><TD><SELECT NAME=\"sex\"><OPTION " + (p.isMale() ? "SELECTED" : "") 
            + " VALUE=\"true\">Male</OPTION>"); 
         out.println("<OPTION " + (p.isFemale() ? "SELECTED" : "") 
            + " VALUE=\"false\">Female</OPTION></SELECT></TD></TR>");

         // Zip code
         out.println("<TR><TD>Zip:</TD><TD><INPUT TYPE=\"TEXT\" NAME=\"zip\" VALUE=\"" +
            FormEncoder.encode(p.zip()) + "\"></TD></TR>");

      } // synchronized

      // Print submit and reset buttons
      out.println("<TR><TD COLSPAN=\"2\"><CENTER><INPUT TYPE=SUBMIT> *<INPUT TYPE=RESET></CENTER></TD></TR>");

      // Print ending tags
      out.println("</TABLE>");
      out.println("</FORM><BR>");
      out.println("<A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowMainPage\">Main Page</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _onShowEditPersonPage

   /** Edit person page event.
     *
     * @param request HttpServletRequest - The HTTP Request object
     * @param response HttpServletResponse - The HTTP Response object
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onEditPerson(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Get a ref to a StringBuffer for error checking
      StringBuffer sb = new StringBuffer();

      // Local variables
      String field = null;
      String firstName, lastName, zip;
      Date birthDate = null;
      boolean sex = false; // indeterminate
      Person p;

      // Extract the parameters
      // First name
      field = "firstName";
      field = request.getParameter(field);

      if(field == null || field.length() == 0) {

         sb.append("Please fill out the first name field.<BR>\n");

      } // if

      firstName = field;

      // Last name
      field = "lastName";
      field = request.getParameter(field);

      if(field == null || field.length() == 0) {

         sb.append("Please fill out the last name field.<BR>\n");

      } // if

      lastName = field;

      // Birth date
      try {

         String month = request.getParameter("month");
         String day   = request.getParameter("day");
         String year  = request.getParameter("year");

         SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyyy");
         String date = month + "/" + day + "/" + year;
         ParsePosition pos = new ParsePosition(0);

         // A day the month doesn't have, or anything after the year, is no valid date
         sdf.setLenient(false);
         birthDate = sdf.parse(date, pos);

         if(pos.getIndex() != date.length()) {

            throw new ParseException(date, pos.getIndex());

         } // if

      } catch(Throwable e) {

         // Exception parsing the date
         sb.append("Please select a valid birth date. (m/d/yyyy)<BR>\n");

      } // try/catch

      // Sex
      try {

         field = request.getParameter("sex");

         // Only "true" and "false" name a sex; the blank option names none
         if(!"true".equals(field) && !"false".equals(field)) {

            throw new IllegalArgumentException("sex = " + field);

         } // if

         sex = new Boolean(field);

      } catch(Throwable e) {

         // The sex parameter could not be read
         sb.append("Please select a sex.<BR>\n");

      } // try/catch

      // Zip code
      field = "zip";
      field = request.getParameter(field);
     
      if(field == null || field.length() != 5) {

         sb.append("Zip field must be 5 digits long.<BR>\n");

      } else {

         // Make sure all chars are digits
         for(int i = 0; i < field.length(); i++) {

            if(!Character.isDigit(field.charAt(i))) {

               // Bad character
               sb.append("Zip field must be 5 digits long.<BR>\n");
               break;

            } // if

         } // for

      } // if/else

      zip = field;

      // Get the ID so we can find the person instance
      String id = request.getParameter("id");
      p = null;

      synchronized(_personMap) {
       
         if(id == null || (p = (Person)_personMap.get(id)) == null) {

            sb.append("Person not found!<BR>\n");

         } // if

      } // synchronized

      // If there are no errors, send a message; otherwise
      //    print the error message
      if(sb.length() == 0) {

         // Update person object while holding its lock so other
         //    threads see a consistent set of attributes
         synchronized(p) {

            p.setFirstName(firstName);
            p.setLastName(lastName);
            p.setBirthDate(birthDate);
            p.setSex(sex);
            p.setZip(zip);

         } // synchronized

         // Save the data file
         _saveData();

         // Send a report
         _sendReportPage(response, "Person updated.<BR>\n");

      } else {

         _sendErrorPage(response, sb.toString());

      } // if/else

   } // _onEditPerson

   /** Shows the person's life remaining.
     *
     * @param request HttpServletRequest - The HTTP Request object
     * @param response HttpServletResponse - The HTTP Response object
     *
     * @throws IOException
     * @throws ServletException
     */
   public void _onShowLifePage(HttpServletRequest request, HttpServletResponse response) 
      throws IOException, ServletException {

      // Output the HTML
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      // Print the HTML
      out.println("<HTML><HEAD><TITLE>Project 1 -- Life</TITLE></HEAD>");
      out.println("<BODY BGCOLOR=\"WHITE\"><FONT FACE=\"Arial\">");
      out.println("<H1>Project 1 -- Life</H1>");

      // Print the Sort form
      String sortBy;
      String order;

      // Get the sort by
      if((sortBy = request.getParameter("sortBy")) == null) {

         sortBy = "ID";

      } // if

      // Get the order
      if((order = request.getParameter("order")) == null) {

         order = "ASC";

      } // if

      // Print the form
      _printSortForm("onShowLifePage", out, sortBy, order);

      // Print out the table
      out.println("<TABLE BORDER=\"1\">");
      out.println("<TR><TD><B>ID</B></TD>");
      out.println("<TD><B>First name</B></TD>");
      out.println("<TD><B>Last name</B></TD>");
      out.println("<TD><B>Birth date</B></TD>");
      out.println("<TD><B>Sex</B></TD>");
      out.println("<TD><B>Zip</B></TD>");
      out.println("<TD><B>Life Remaining (in seconds)</B></TD>");
      out.println("</TR>");

      // Get and create a Collection of Person objects
      LinkedList l = new LinkedList();

      synchronized(_personMap) {

         Person p;

         // Add the objects to Collection
         Iterator itr = _personMap.values().iterator();

         while(itr.hasNext()) {

            p = (Person)itr.next();
            l.add(p);

         } // while

      } // synchronized

      // Sort the collection by the requested field and order
      Collections.sort(l, PersonCompFactory.createComp(sortBy, order));

      // Go thru person objects and output table
      Iterator itr = l.iterator();
      SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
      Person p;
      long remaining;
      int index = 0;

      while(itr.hasNext()) {
         
         p = (Person)itr.next();

         // Make sure no one modifies this object while we're working on it
         synchronized(p) {

            // Show the attributes
            out.println("<TR><TD>" + p.id() + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.firstName()) + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.lastName()) + "</TD>");
            out.println("<TD>" + sdf.format(p.birthDate()) + "</TD>");
            out.println("<TD>" + (p.isMale() ? "Male" : "Female") + "</TD>");
            out.println("<TD>" + FormEncoder.encode(p.zip()) + "</TD>");

            // Print the life remaining
            remaining = Math.abs(new Date().getTime() - p.birthDate().getTime()) / 1000L;

            if(p.isMale()) {

               remaining = MAX_MALE_AGE - remaining;

            } else {

               remaining = MAX_FEMALE_AGE - remaining;

            } // if

            // Get rid of negative numbers
            if(remaining < 0) {

               remaining = 0L;

            } // if

            out.println("<TD><FORM onSubmit=\"return false;\" NAME=\"form"
               + index + "\"><INPUT TYPE=\"TEXT\" NAME=\"lifeRemaining\" "
               + "VALUE=\"" + remaining + "\"></FORM></TD>");

            // Print the JavaScript which counts the numbers down
            out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
            out.println("function countDown" + index + "() {");
            out.println("   if(parseInt(document.form" + index + ".lifeRemaining.value) <= 0) {");
            out.println("      document.form" + index + ".lifeRemaining.value = \"Dead :(\";");
            out.println("      return;");
            out.println("   }");
            out.println("   document.form" + index + ".lifeRemaining.value = "
               + "parseInt(document.form" + index + ".lifeRemaining.value) - 1;");
            out.println("   setTimeout('countDown" + index + "()', 1000);");
            out.println("}");
            out.println("countDown" + index + "();");
            out.println("</SCRIPT>");

         } // synchronized
      
         // End the row
         index++;
         out.println("</TR>");

      } // while
      
      // End the HTML and add in the main page anchor
      out.println("</TABLE><BR><BR>");
      out.println("<FONT FACE=\"Arial\" SIZE=\"2\">I guess my point hear is that every second is oh so important!"
         + "<BR><BR>Alex Example<BR>;)<BR><BR></FONT>");
      out.println("<A HREF=\"/servlet/com.quatanix.cosc610.project1.Project1?event=onShowMainPage\">Main Page</A>");
      out.println("</FONT></BODY></HTML>");

      // Flush the stream
      out.flush();

   } // _onShowLifePage

   /** Looks up a class by name, turning a ClassNotFoundException
     * into a NoClassDefFoundError.
     *
     * @param className The class name.
     * @return Class    The Class representation of the type.
     * @throws NoClassDefFoundError
     */
   static Class classForName(String className) {

      try {

         return Class.forName(className);

      } catch(ClassNotFoundException e) {

         throw new NoClassDefFoundError(e.getMessage());

      } // try/catch
 
   } // classForName

   /** The class object for this class.
     */
   static Class projectClass = null;

   /** The HttpServletRequest class.
     */
   static Class httpServletRequestClass = null;

   /** The HttpServletResponse class.
     */
   static Class httpServletResponseClass = null;

} // Project1
