/*
 * Starts the httpd server on a background thread from httpd/httpd-file.properties, rewritten so
 * the port is 8076 and the session folder, log and Project1 person file sit in a temporary folder.
 * It then sends raw HTTP/1.0 requests over sockets and checks status lines, headers and bodies.
 * All tests share the one server, its session folder and the person file. writeSession plants
 * session files that the server's cleaner and session servlet then read. stopApplication ends the
 * server after the last test.
 */
package com.quatanix.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts httpd as its main does, from the file-session settings moved to port 8076, with its
 * session folder, log and person file in a temporary folder, and talks to it over HTTP.
 */
public class HttpdTest {

  private static final int PORT = 8076;
  private static final String P1 = "/servlet/com.quatanix.cosc610.project1.Project1";
  /**
   * Set once by start; writeSession and the Project1 test read files under it.
   */
  private static File tmp;

  @BeforeClass
  public static void start() throws Exception {
    tmp = Files.createTempDirectory("httpd").toFile();
    // The session folder must exist before the server starts, since the save dir setting points
    // into it.
    new File(tmp, "sessions").mkdir();
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream("httpd/httpd-file.properties")) {
      props.load(in);
    }
    props.setProperty("server.port", "" + PORT);
    props.setProperty("server.session.save.dir", tmp + "/sessions");
    props.setProperty("server.servlet.log.file", tmp + "/httpd.log");
    // A short cleaner period lets the expiry test's polling, which lasts up to five seconds, see
    // the stale file go.
    props.setProperty("server.run.clean.thread.every", "1");
    props.setProperty("server.handler.thread.timeout", "1000");
    // Project1 reads its person file name from this name=value init parameter, so its records land
    // in the temporary folder where person.dat can be checked.
    props.setProperty("com.quatanix.cosc610.project1.Project1.initParameters",
        "personFileName=" + tmp + "/person.dat");
    File propFile = new File(tmp, "test.properties");
    try (FileOutputStream out = new FileOutputStream(propFile)) {
      props.store(out, null);
    }
    // main runs on its own thread. The loop below waits for the port by connecting up to 100
    // times, 100 ms apart (about 10 seconds), and returns on the first success. If none succeeds,
    // start returns anyway and the first request fails.
    new Thread(() -> httpd.main(new String[] {propFile.getPath()})).start();
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", PORT)) {
        return;
      } catch (java.io.IOException notYet) {
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stop() {
    httpd.stopApplication();
  }

  /** Sends one raw request and returns the whole answer, one char per byte. */
  private static String send(String request) throws Exception {
    // One socket per request; transferTo reads until the server closes the connection, so the
    // answer is complete only once the server ends it after replying.
    try (Socket s = new Socket("127.0.0.1", PORT)) {
      // ISO-8859-1 maps every char to one byte and back, so binary bodies such as the gzip test's
      // survive as a String.
      s.getOutputStream().write(request.getBytes("ISO-8859-1"));
      InputStream in = s.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      in.transferTo(buf);
      return buf.toString("ISO-8859-1");
    }
  }

  private static String get(String path, String... headers) throws Exception {
    return send("GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n");
  }

  private static String post(String path, String form) throws Exception {
    // Content-Length uses form.length(), which is the byte count here because every form is ASCII
    // sent as ISO-8859-1.
    return send("POST " + path + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
        + "Content-Length: " + form.length() + "\r\n\r\n" + form);
  }

  private static String body(String answer) {
    // Returns everything after the first blank line. With no blank line, indexOf gives -1 and the
    // result starts at the answer's fourth char.
    return answer.substring(answer.indexOf("\r\n\r\n") + 4);
  }

  /** Saves a session last used an hour ago, with the given name and interval, as the server does. */
  private static File writeSession(String id, String name, int interval) throws Exception {
    SessionData sd = new SessionData();
    sd.id = id;
    sd.attrs = new Hashtable();
    sd.attrs.put("name", name);
    // Both dates are an hour back (3600000 ms), so a session with interval 30 is past due for the
    // cleaner, while -1 tests the case that must not expire.
    sd.creationDate = sd.lastAccessedDate = new Date(System.currentTimeMillis() - 3600000L);
    sd.maxInactiveInterval = interval;
    sd.valid = true;
    // The session id plus .dat in the sessions folder matches the name the session test finds for
    // sessions the server creates.
    File f = new File(tmp, "sessions/" + id + ".dat");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
      out.writeObject(sd);
    }
    return f;
  }

  private static String basic(String userPassword) {
    // Returns a whole header line with its CRLF, ready to pass to get.
    return "Authorization: Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes()) + "\r\n";
  }

  @Test
  public void staticFilesDefaultDocumentAndErrorPage() throws Exception {
    String home = get("/");
    assertTrue(home.startsWith("HTTP/1.0 200 OK"));
    assertTrue(home.contains("Content-Type: text/html"));
    assertTrue(body(home).contains("httpd is running"));
    assertTrue(get("/test.jsp").contains("Content-Type: text/html"));
    String missing = get("/nope.html");
    assertTrue(missing.startsWith("HTTP/1.0 404 Not Found"));
    assertTrue(body(missing).contains("<H1>404 Not Found</H1>"));
    // the file exists beside the document root, but a path with .. is never translated
    assertTrue(get("/../httpd-file.properties").startsWith("HTTP/1.0 404"));
    // The .htaccess file of a protected folder is not served itself.
    assertTrue(get("/private/.htaccess").startsWith("HTTP/1.0 404"));
  }

  @Test
  public void htaccessAsksForTheRightUser() throws Exception {
    // With no Authorization header the answer is 401, with the realm named in the challenge.
    String none = get("/private/");
    assertTrue(none.startsWith("HTTP/1.0 401"));
    assertTrue(none.contains("WWW-Authenticate: Basic realm=\"Private\""));
    String ok = get("/private/", basic("guest:guest"));
    assertTrue(ok.startsWith("HTTP/1.0 200"));
    assertTrue(ok.contains("Private page"));
    // A known user with the wrong password is refused the same way.
    assertTrue(get("/private/", basic("guest:wrong")).startsWith("HTTP/1.0 401"));
    // the realm line is no user, even with its own value as password
    assertTrue(get("/private/", basic("realm:Private")).startsWith("HTTP/1.0 401"));
  }

  @Test
  public void hello2ByGetPostAndBoundPath() throws Exception {
    assertTrue(get("/servlet/hello2?name=Ann").contains("<H1>Hello, Ann</H1>"));
    // The form decodes to "Bob <b>", which the page must show escaped. A POST is answered
    // directly, with no redirect.
    String posted = post("/servlet/hello2", "name=Bob+%3Cb%3E");
    assertTrue(posted.contains("Content-Type: text/html"));
    assertFalse(posted.contains("Location:"));
    assertTrue(body(posted).contains("<H1>Hello, Bob &lt;b&gt;</H1>"));
    // /hello is a bound path that answers with the same greeting.
    assertTrue(get("/hello?name=Cy").contains("<H1>Hello, Cy</H1>"));
    // a binding pattern must match the whole path
    assertTrue(get("/hello/x").startsWith("HTTP/1.0 404"));
    assertTrue(get("/xhello").startsWith("HTTP/1.0 404"));
  }

  /**
   * Set only if NotAServlet's static initializer runs, so it shows whether the server initialised
   * the class it looked up.
   */
  static boolean notAServletLoaded;

  /** A class on the class path that is no servlet. */
  public static class NotAServlet {
    static {
      notAServletLoaded = true;
    }
  }

  @Test
  public void servletPrefixRunsServletsOnly() throws Exception {
    // The $ names the nested class; the server must answer 500 without initialising it, which
    // notAServletLoaded checks.
    String other = get("/servlet/com.quatanix.httpd.HttpdTest$NotAServlet");
    assertTrue(other.startsWith("HTTP/1.0 500"));
    assertTrue(other.contains("No such servlet"));
    assertFalse(notAServletLoaded);
    assertTrue(get("/servlet/NoSuchServletClass").contains("No such servlet"));
  }

  /** Answers the X-Count int header and whether getSession(false) found a session. */
  public static class RequestProbe extends HttpServlet {
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
      PrintWriter out = res.getWriter();
      // getIntHeader gives -1 for a missing header, and getSession(false) finds a session without
      // creating one.
      out.println("count=" + req.getIntHeader("X-Count") + " session=" + (req.getSession(false) != null));
      out.flush();
    }
  }

  @Test
  public void requestWithoutHeaderOrSession() throws Exception {
    String answer = get("/servlet/com.quatanix.httpd.HttpdTest$RequestProbe");
    assertTrue(answer.contains("count=-1 session=false"));
    assertFalse(answer.contains("Set-Cookie"));
  }

  @Test
  public void sessionAsksStoresAndGreets() throws Exception {
    // Without a name the servlet shows its form. With one, it stores the name in a new session,
    // redirects back and sets SESSIONID, whose file must then exist in the session folder.
    assertTrue(body(get("/servlet/session")).contains("<FORM"));
    String stored = get("/servlet/session?name=Dee");
    assertTrue(stored.contains("Location: /servlet/session"));
    Matcher m = Pattern.compile("Set-Cookie: SESSIONID=(\\w+)").matcher(stored);
    assertTrue(m.find());
    assertTrue(new File(tmp, "sessions/" + m.group(1) + ".dat").exists());
    // Sending the cookie back finds the stored name.
    assertTrue(get("/servlet/session", "Cookie: SESSIONID=" + m.group(1) + "\r\n").contains("<H1>Hello, Dee!</H1>"));
  }

  @Test
  public void expiredSessionFileIsDropped() throws Exception {
    File f = writeSession("expiredSession", "Old", 30);
    // Polls up to 50 times at 100 ms, about 5 seconds, and stops as soon as the cleaner has
    // deleted the file.
    for (int i = 0; i < 50 && f.exists(); i++) {
      Thread.sleep(100);
    }
    assertFalse(f.exists());
    // Once the file is gone the id finds no session, so the form is shown again.
    assertTrue(body(get("/servlet/session", "Cookie: SESSIONID=expiredSession\r\n")).contains("<FORM"));
  }

  @Test
  public void sessionWithNegativeIntervalNeverExpires() throws Exception {
    // An interval of -1 must survive several cleaner runs even though the session's last use is an
    // hour old.
    File f = writeSession("foreverSession", "Eve", -1);
    Thread.sleep(2500); // the cleaner runs every second
    assertTrue(f.exists());
    assertTrue(get("/servlet/session", "Cookie: SESSIONID=foreverSession\r\n").contains("<H1>Hello, Eve!</H1>"));
  }

  @Test
  public void cookieSetsTwoAndListsThoseSent() throws Exception {
    String first = get("/servlet/cookie");
    assertTrue(first.contains("Set-Cookie: Alex=Sample\r\n"));
    assertTrue(first.contains("Set-Cookie: Alex2=Sample2;domain=127.0.0.1;expires="));
    assertTrue(body(first).contains("NO COOKIES!"));
    String back = body(get("/servlet/cookie", "Cookie: Alex=Sample; Alex2=Sample2\r\n"));
    // The listing ends lines with the platform separator, so the expected text is built with it.
    String nl = System.lineSeparator();
    assertTrue(back.contains("name=Alex" + nl + "value=Sample" + nl));
    assertTrue(back.contains("name=Alex2" + nl + "value=Sample2" + nl));
  }

  @Test
  public void redirSendsAnyMethodToTestJsp() throws Exception {
    String answer = post("/servlet/redir", "x=1");
    assertTrue(answer.startsWith("HTTP/1.0 302"));
    // Any method, here a POST, gets a 302 to this fixed location.
    assertTrue(answer.contains("Location: http://127.0.0.1:8066/test.jsp\r\n"));
  }

  @Test
  public void gzipFilterCompressesOnlyForGzipClients() throws Exception {
    // gzip need not be the first listed encoding to be chosen.
    String zipped = get("/servlet/hello2?name=Zed", "Accept-Encoding: deflate, gzip\r\n");
    assertTrue(zipped.contains("Content-Encoding: gzip"));
    // Turning the body back into bytes with ISO-8859-1 gives the raw gzip stream.
    byte[] data = body(zipped).getBytes("ISO-8859-1");
    String page = new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes());
    assertTrue(page.contains("<H1>Hello, Zed</H1>"));
    String plain = get("/servlet/hello2?name=Zed");
    assertFalse(plain.contains("Content-Encoding"));
    assertTrue(body(plain).contains("<H1>Hello, Zed</H1>"));
  }

  @Test
  public void project1AddsListsEditsAndDeletes() throws Exception {
    String person = "&month=3&day=25&year=1976&sex=false";
    // IDs start at 0 in a fresh person file, so the second person gets 1.
    assertTrue(post(P1, "event=onAddPerson&firstName=Ann&lastName=Alpha&zip=12345" + person).contains("New person added ID = 0"));
    assertTrue(post(P1, "event=onAddPerson&firstName=Bob&lastName=Zulu&zip=54321" + person).contains("New person added ID = 1"));
    // An empty first name and a zip with a letter are both reported in one answer, and the person
    // is not stored, as the later list shows.
    String bad = post(P1, "event=onAddPerson&firstName=&lastName=Cee&zip=12a45" + person);
    assertTrue(bad.contains("Please fill out the first name field."));
    assertTrue(bad.contains("Zip field must be 5 digits long."));
    // /people reaches the list page; sorting by last name DESC puts Zulu above Alpha.
    String list = get("/people?event=onShowPersonListPage&sortBy=lastName&order=DESC");
    assertTrue(list.indexOf("Zulu") < list.indexOf("Alpha"));
    assertFalse(list.contains("Cee"));
    assertTrue(get(P1 + "?event=onShowEditPersonPage&id=0").contains("VALUE=\"Alpha\""));
    assertTrue(post(P1, "event=onEditPerson&id=0&firstName=Ann&lastName=Beta&zip=11111" + person).contains("Person updated."));
    assertTrue(get(P1 + "?event=onDeletePerson&id=1").contains("User ID = 1 removed."));
    // After person 0 is edited to Beta and person 1 is deleted, the life page lists only Beta and
    // has a lifeRemaining field.
    String life = get(P1 + "?event=onShowLifePage");
    assertTrue(life.contains("<TD>Beta</TD>"));
    assertFalse(life.contains("Zulu"));
    assertTrue(life.contains("NAME=\"lifeRemaining\""));
    assertTrue(new File(tmp, "person.dat").length() > 0);
    // An unknown event ends in a 500 page that points at the log.
    String unknown = get(P1 + "?event=noSuchEvent");
    assertTrue(unknown.startsWith("HTTP/1.0 500"));
    assertTrue(unknown.contains("Servlet exception.  Check log file."));
  }

  @Test
  public void project1AsksForASexWhenTheBlankOptionIsSent() throws Exception {
    // An empty sex value, the blank option, is refused with a prompt and nothing is added.
    String page = post(P1, "event=onAddPerson&firstName=Dee&lastName=Delta&zip=12345&month=3&day=25&year=1976&sex=");
    assertTrue(page.contains("Please select a sex."));
    assertFalse(page.contains("New person added"));
  }
}
