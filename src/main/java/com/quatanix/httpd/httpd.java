/*
 * Runs a standalone HTTP/1.0 server that reads its settings from a properties file, opens a plain
 * or TLS listening socket, and answers each connection through a small implementation of the
 * servlet API. Accepter threads take connections and post a Handler to a thread pool. The handler
 * reads the header lines, splits the path from the query, builds a request and a response, and
 * then either runs the filters whose patterns match or calls the servlet for the path. Servlets
 * are found by a "/servlet/<class>" prefix or by regex bindings, kept in a cache, and replaced
 * when their class file is newer; any other path goes to a file servlet that checks Basic
 * credentials against .htaccess files. Sessions are kept in a memory table or as serialized files
 * guarded by per-id read-write locks, run() expires them periodically, and a static stop flag ends
 * both run() and the accepter loops.
 */
package com.quatanix.httpd;

import com.quatanix.util.ReadWriteLock;
import com.quatanix.util.TemplateWebPage;
import com.quatanix.util.ThreadPool;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Base64;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class httpd implements Runnable {

  /**
   * Sent as the Server header of every response and returned by getServerInfo.
   */
  final public static String VERSION = "Servlet Factory V0.0.1b";

  /**
   * Set from server.debug.mode in the constructor; gates _debug, which traces socket traffic such
   * as header lines read and written.
   */
  private boolean _debugMode;

  /**
   * Set from server.debug2.mode; gates _debug2, which traces calls into the servlet API objects.
   */
  private boolean _debugMode2;

  /**
   * Each line is prefixed with the current thread name so that output from concurrent pool threads
   * can be told apart.
   */
  private void _debug(String msg){
    if (_debugMode){
      System.out.println("["+Thread.currentThread().getName()+"]"+msg);
    }
  }

  private void _debug2(String msg){
    if (_debugMode2){
      System.out.println("["+Thread.currentThread().getName()+"]"+msg);
    }
  }


  /**
   * Holds every configuration key the server reads after the constructor loads it: server.*,
   * servlet.*, filter.*, content.type.*, session.cookie.id and <class>.initParameters.
   */
  private Properties _props;

  private String _propFileName;

  /**
   * A single listening socket shared by all accepter threads; _stop closes it so that their
   * blocked accept calls throw and their loops end.
   */
  private ServerSocket _svr;

  /**
   * Prefix that _translatePath and getRealPath concatenate with request paths; no separator is
   * inserted, so the path's leading '/' supplies it.
   */
  private String _docRoot;

  /**
   * Applied in milliseconds with setSoTimeout to each client socket before any header is read.
   */
  private int _timeout;

  /**
   * Upper bound on lines _readHeaderList collects per request, counting the request line.
   */
  private int _maxHeaders;

  /**
   * Servlet instances keyed by class name, created lazily by _findServlet; its monitor also
   * serializes creation and reload.
   */
  private Hashtable _servletTable;

  /**
   * Last-modified time in milliseconds of each cached servlet's class file, recorded when the
   * instance was created; compared with the disk to decide on a reload.
   */
  private Hashtable _servletLastMod;

  /**
   * Loaded once from server.error.page; sendError builds a new TemplateWebPage from it per
   * response and expands the placeholders on that one.
   */
  private TemplateWebPage _errorPage;

  /**
   * Fallback servlet that _findServlet returns for paths without the /servlet/ prefix and without
   * a matching binding.
   */
  private FileServlet _fileServlet;

  // source of session ids
  private static final SecureRandom _random = new SecureRandom();


  /**
   * Defines servlet classes from the bytes of their .class resources, so that a newer class file
   * can be loaded into a new loader while older instances stay in use.
   */
  private static class ServletClassLoader extends ClassLoader {

    private final httpd server;

    private ServletClassLoader(httpd server){
      this.server = server;
    }

    /**
     * Class.forName goes through loadClass, which asks the parent loader first, so this runs only
     * for names the parent cannot load; the reload path in _findServlet calls it directly. A fresh
     * class is defined when the name is not cached or its file is newer than the recorded time;
     * otherwise the cached instance's class is returned.
     */
    public Class findClass(String name) throws ClassNotFoundException {
      HttpServlet hs = (HttpServlet)server._servletTable.get(name);
      if (hs==null){
        byte[] b;
        try {
          b = loadClassData(name);
        } catch (IOException ioe){
          throw new ClassNotFoundException(ioe.getMessage());
        }
        return defineClass(name, b, 0, b.length);
      } else {
        // A cached instance exists, so the class file's timestamp on disk is compared with the one
        // recorded when that instance was made.
        Long lm = (Long)server._servletLastMod.get(name);
        URL url = getResource(name.replace('.', '/')+".class");
        // url.getFile gives only the path part of the resource URL; File.lastModified returns 0
        // when that path names no file, so a class that is not a plain file is never seen as
        // newer.
        File f = new File(url.getFile());
        if (f.lastModified()>lm.longValue()){
          byte[] b;
          try {
            b = loadClassData(name);
          } catch (IOException ioe){
            throw new ClassNotFoundException(ioe.getMessage());
          }
          return defineClass(name, b, 0, b.length);
        } else {
          return hs.getClass();
        }
      }
    }

    /**
     * Reads the resource one byte at a time into a list of boxed Bytes, then copies them into an
     * array sized to the count; the stream is closed even when reading fails, and a missing
     * resource becomes a FileNotFoundException that findClass turns into ClassNotFoundException.
     */
    private byte[] loadClassData(String name) throws IOException {
      LinkedList list = new LinkedList();
      java.io.InputStream in = getResourceAsStream(name.replace('.', '/')+".class");
      if (in==null){
        throw new java.io.FileNotFoundException(name);
      }
      try {
        int read;
        while ((read=in.read())!=-1){
          list.add(new Byte((byte)read));
        }
      } finally {
        in.close();
      }
      byte[] ret = new byte[list.size()];
      for (int i=0;i<ret.length;i++){
        ret[i] = ((Byte)list.get(i)).byteValue();
      }
      return ret;
    }
  }


  /**
   * Pairs a gnu.regexp pattern from servlet.<i>.pattern with the class name from
   * servlet.<i>.class; _findServlet tries bindings in configuration order and uses the first that
   * matches.
   */
  private class ServletBinding {

    private RE _re;
    private String _className;

    private ServletBinding(String expr, String className) throws Exception {
      _re = new RE(expr);
      _className = className;
    }

    /**
     * getMatch finds the first match anywhere in the string, so only one spanning the whole URI
     * counts. Example: pattern "/app/.*" against "/app/x" matches from 0 to 6 and returns true;
     * against "/other/app/x" the first match starts at 6, so the result is false.
     */
    private boolean _isMatch(String uri){
      REMatch m = _re.getMatch(uri);
      boolean ret = false;
      if (m!=null){
        if ((m.getStartIndex()==0)&&(m.getEndIndex()==uri.length())){
          ret = true;
        }
      }
      return ret;
    }
  }

  /**
   * Both formats are set to GMT in the constructor; SimpleDateFormat keeps internal state, so
   * every user synchronizes on the instance before format or parse.
   */
  private SimpleDateFormat _dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
  /**
   * Same fields as _dateFormat but with dashes inside the date, used for the expires attribute of
   * Set-Cookie lines.
   */
  private SimpleDateFormat _cookieDateFormat = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss z");
  /**
   * Filters in filter.<i> order; _patternList holds each filter's compiled pattern at the same
   * index, and _getFilterList walks both lists in step, so they must always be appended together.
   */
  private LinkedList _filterList = new LinkedList();
  private LinkedList _patternList = new LinkedList();
  /**
   * Shared by servlet contexts, the Handler, request processing and the session code for error
   * entries.
   */
  private LogFile _servletLogFile;
  private AccepterThread[] _accepterThreadArray;
  private ThreadPool _threadPool;
  /**
   * In-memory sessions keyed by id, used only when session management is not "file"; the cleanup
   * pass in run() locks it while removing expired entries.
   */
  private Hashtable _sessionTbl = new Hashtable();
  /**
   * One ReadWriteLock per session id, created on demand under this table's monitor; session file
   * reads take the read lock and writes or deletions take the write lock.
   */
  private Hashtable _sessionReadWriteLockTbl = new Hashtable();
  /**
   * True when server.session.management is "file": sessions are then serialized to
   * <saveDir>/<id>.dat when response headers are written, instead of being kept in _sessionTbl.
   */
  private boolean _sessionManagement;
  private String _sessionSaveDir;
  /**
   * Built from servlet.n and servlet.1 to servlet.n in the constructor; the array order is the
   * matching order.
   */
  private ServletBinding[] _servletBindingArray;

  /**
   * Set by main; _stop reaches the socket and thread pool through it, so stopApplication requires
   * main to have constructed the server.
   */
  private static httpd _server = null;

  /**
   * Guarded by _stopFlagMutex; the run loop and every accepter loop test it once per iteration
   * through _isRunning.
   */
  private static boolean _stopFlag = false;
  private static Object _stopFlagMutex = new Object();

  private static boolean _isRunning(){
    synchronized (_stopFlagMutex){
      return !_stopFlag;
    }
  }

  /**
   * The flag is set and the socket closed under the same mutex, so no accepter can see the server
   * as running after the socket is closed; close errors are ignored, and the thread pool is
   * stopped after the lock is released.
   */
  private static void _stop(){
    synchronized (_stopFlagMutex){
      _stopFlag = true;
      try {
        _server._svr.close();
      } catch (Throwable nfa){
      }
    }
    _server._threadPool.stop();
  }

  /**
   * Runs one connection on a pool thread; the socket is closed in the inner finally whether
   * handling succeeds or fails.
   */
  private class Handler implements Runnable {

    Socket _client;

    public Handler(Socket client){
      _client = client;
    }

    /**
     * Socket errors are only printed; any other failure is also written to the servlet log with an
     * empty servlet name.
     */
    public void run(){
      try {
        try {
          _handleClient(_client);
        } finally {
          _client.close();
        }
      } catch (SocketException se){
        se.printStackTrace();
      } catch (Throwable t){
        t.printStackTrace();
        _servletLogFile.log("", "Handle client error", t);
      }
    }
  }


  /**
   * Several of these threads share the one server socket, and any throwable from accept ends this
   * thread's loop, including the one raised when _stop closes the socket.
   */
  private static class AccepterThread extends Thread {

    private final httpd server;

    private AccepterThread(httpd server){
      this.server = server;
    }

    /**
     * accept runs inside a block synchronized on the socket, so only one accepter waits in accept
     * at a time while the others queue on the monitor.
     */
    public void run(){
      try {
        while (_isRunning()){
          Socket client;
          synchronized (server._svr){
            client = server._svr.accept();
          }
          server._debug("ACCEPT: "+client.getInetAddress().getHostName());
          try {
            // Handler is an inner class, so it is created through the server instance; a failure
            // to post the task is printed and the loop goes on accepting.
            server._threadPool.postTaskForExecution(server.new Handler(client));
          } catch (Throwable throwable){
            throwable.printStackTrace();
          }
        }
      } catch (Throwable t){
        t.printStackTrace();
      }
    }
  }


  /**
   * Appends entries to a file opened in append mode; each entry is written and flushed inside a
   * block synchronized on the log, so entries from concurrent threads do not interleave. Its own
   * date format is not set to GMT and uses the default time zone.
   */
  private class LogFile {

    private PrintWriter _out;
    private String _fileName;
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");

    /**
     * The file is opened here and stays open until close; an unwritable path makes the server
     * constructor fail.
     */
    LogFile(String fileName) throws IOException {
      _fileName = fileName;
      _out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_fileName, true))));
    }

    void log(String servlet, Exception exception, String msg){
      synchronized (this){
        _out.println(servlet+":"+exception.getMessage());
        _out.println("MESSAGE: "+msg);
        _out.println("DATE: "+_dateFormat.format(new Date()));
        exception.printStackTrace(_out);
        _out.flush();
      }
    }

    void log(String servlet, String msg){
      synchronized (this){
        _out.println(servlet+":"+msg);
        _out.println("DATE: "+_dateFormat.format(new Date()));
        _out.flush();
      }
    }

    /**
     * Entry layout is "<servlet>:<throwable message>", a MESSAGE line, a DATE line, then the stack
     * trace; callers that pass a null servlet get the text "null" as prefix.
     */
    void log(String servlet, String message, Throwable throwable){
      synchronized (this){
        _out.println(servlet+":"+throwable.getMessage());
        _out.println("MESSAGE: "+message);
        _out.println("DATE: "+_dateFormat.format(new Date()));
        throwable.printStackTrace(_out);
        _out.flush();
      }
    }

    void close() throws IOException {
      synchronized (this){
        _out.flush();
        _out.close();
      }
    }
  }

  /**
   * Serves static files below server.document.root for GET requests, choosing the content type by
   * extension and requiring Basic credentials when an .htaccess file lies between the file and the
   * root.
   */
  private static class FileServlet extends HttpServlet {

    private String _def;

    private int _maxBuffer;

    private String _root;

    private final httpd server;

    /**
     * Reads the server's properties directly, so it must be built after the constructor has loaded
     * them; a missing or non-numeric server.max.buffer throws NumberFormatException.
     */
    private FileServlet(httpd server){
      super();
      this.server = server;
      _def = this.server._props.getProperty("server.default.content.type");
      _maxBuffer = Integer.parseInt(this.server._props.getProperty("server.max.buffer"));
      _root = this.server._props.getProperty("server.document.root");
    }

    // looks for the nearest .htaccess file between the file and the document root
    private String _htaccess(String path){
      // Works on path strings only: each pass cuts the last segment, tests "<dir>/.htaccess" and
      // stops once the cut path equals _root. Example with root "/www" and path "/www/a/b.html":
      // it tests "/www/a/.htaccess", then "/www/.htaccess", then temp equals "/www" and null is
      // returned. The path begins with _root as written in the properties, because _translatePath
      // prefixes the same value.
      String temp = path;
      while (temp.compareTo(_root)!=0){
        int index = temp.lastIndexOf('/');
        if (index<0){
          return null;
        }
        temp = temp.substring(0,index);
        temp = temp+"/.htaccess";
        File f = new File(temp);
        if (f.exists()){
          return temp;
        }
        temp = temp.substring(0,index);
      }
      return null;
    }

    /**
     * Missing files and paths containing ".." arrive here as null from _translatePath and are
     * answered with 404.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
      String path = req.getRequestURI();
      path = server._translatePath(path);
      // The .htaccess files hold the password list, so requests for them are answered 404; the
      // lower-casing also catches names such as ".HTACCESS".
      if ((path==null)||(path.toLowerCase().endsWith("/.htaccess"))){
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else {
        // The extension is taken after the last dot of the whole path and looked up as
        // content.type<ext>, e.g. "/www/a.HTML" gives key "content.type.html". With
        // "/www/v1.2/README" the extension is ".2/readme", which matches no key and falls back to
        // the default type.
        int index = path.lastIndexOf('.');
        String contentType;
        if (index>=0){
          String ext = path.substring(index).toLowerCase();
          contentType = server._props.getProperty("content.type"+ext);
          if (contentType==null){
            contentType = _def;
          }
        } else {
          contentType = _def;
        }
        // The .htaccess file is a properties file: the key realm names the realm, every other key
        // is a user name whose value is the password.
        String htaccess = _htaccess(path);
        if (htaccess!=null){
          File f = new File(htaccess);
          Properties users = new Properties();
          FileInputStream fin = new FileInputStream(f);
          BufferedInputStream bin = new BufferedInputStream(fin);
          users.load(bin);
          fin.close();
          String realm = users.getProperty("realm");
          // Without credentials the client gets 401 with a Basic challenge for the configured
          // realm, and nothing of the file is sent.
          String auth = req.getHeader("Authorization");
          if (auth==null){
            res.setHeader("WWW-Authenticate", "Basic realm=\""+realm+"\"");
            res.sendError(res.SC_UNAUTHORIZED);
            return;
          }
          boolean ok = false;
          // Assumes the header starts with the six characters "Basic " and decodes the rest as
          // Base64 "user:password".
          auth = auth.substring(6);
          String up = new String(Base64.getDecoder().decode(auth));
          int i = up.indexOf(':');
          // Requires a colon followed by at least one character, so an empty password is never
          // accepted; the user name "realm" is refused because that key holds the realm text.
          if ((i>=0)&&(i+1<up.length())){
            String u = up.substring(0,i);
            String p = up.substring(i+1);
            String rp = users.getProperty(u);
            if (rp!=null){
              if ((rp.compareTo(p)==0)&&(u.compareTo("realm")!=0)){
                ok = true;
              }
            }
          }
          if (!ok){
            res.setHeader("WWW-Authenticate", "Basic realm=\""+realm+"\"");
            res.sendError(res.SC_UNAUTHORIZED);
            return;
          }
        }
        File f = new File(path);
        // These headers only go into the response's list; they are written when the first flush
        // commits the response.
        res.addDateHeader("Last-Modified", f.lastModified());
        res.setContentLength((int)f.length());
        res.setContentType(contentType);
        java.io.OutputStream out = res.getOutputStream();
        server._debug("SENDING FILE: "+path);
        FileInputStream fin = new FileInputStream(path);
        try {
          DataInputStream din = new DataInputStream(fin);
          // Copies in chunks of server.max.buffer bytes and flushes after each; the response
          // stream collects bytes one at a time through write(int), and the first flush commits
          // the headers. For an empty file the loop never runs and _handleClient's flushBuffer
          // sends the headers.
          byte[] buffer = new byte[_maxBuffer];
          int read;
          while ((read=din.read(buffer))>0){
            out.write(buffer, 0, read);
            out.flush();
          }
        } finally {
          fin.close();
        }
      }
    }
  }


  /**
   * Context for one servlet or filter, holding its own attributes and the init parameters parsed
   * from <class>.initParameters; attributes set in one context are invisible to others.
   */
  private class ContextImpl implements ServletContext {

    private Hashtable _attrs = new Hashtable();
    private Hashtable _initParams = new Hashtable();
    private String _servlet;

    /**
     * Splits on '&' and then at the first '=', without URL decoding; a later duplicate name
     * overwrites an earlier one. Example: "a=1&b&c=" gives a to "1", b to "" and c to "".
     */
    ContextImpl(String servlet, String initParameters){
      super();
      if (initParameters==null){
        initParameters = "";
      }
      StringTokenizer sTok = new StringTokenizer(initParameters, "&");
      while (sTok.hasMoreTokens()){
        String temp = sTok.nextToken();
        String name, value;
        int index = temp.indexOf("=");
        if (index<0){
          name = temp;
          value = "";
        } else {
          name = temp.substring(0,index);
          if (index+1<temp.length()){
            value = temp.substring(index+1);
          } else {
            value = "";
          }
        }
        _initParams.put(name, value);
      }
      _servlet = servlet;
    }

    String name(){
      return _servlet;
    }

    public Object getAttribute(String name){
      _debug2("getAttribute(\""+name+"\")");
      return _attrs.get(name);
    }

    public Enumeration getAttributeNames(){
      return _attrs.keys();
    }

    /**
     * Resolves the path through _findServlet, which may create or reload a servlet, and returns
     * that servlet's context; a lookup failure gives null.
     */
    public ServletContext getContext(String uripath){
      Servlet servlet = null;
      try {
        servlet = _findServlet(uripath);
      } catch (Exception ex){
        return null;
      }
      if (servlet==null){
        return null;
      }
      return (servlet.getServletConfig().getServletContext());
    }

    public String getInitParameter(String name){
      _debug2("getInitParameter(\""+name+"\")");
      Object ip = _initParams.get(name);
      if (ip==null){
        return null;
      }
      _debug2("returning=\""+ip.toString()+"\"");
      return ip.toString();
    }

    public Enumeration getInitParameterNames(){
      return _initParams.keys();
    }

    public int getMajorVersion(){
      return 0;
    }

    /**
     * Uses the same content.type<ext> keys as FileServlet but returns null, not the default type,
     * when no key matches; "Index.HTML" looks up "content.type.html".
     */
    public String getMimeType(String file){
      String s = file.toLowerCase();
      int i = s.lastIndexOf('.');
      if (i>=0){
        s = s.substring(i);
        return _props.getProperty("content.type"+s);
      } else {
        return null;
      }
    }

    public int getMinorVersion(){
      return 0;
    }

    public RequestDispatcher getNamedDispatcher(String name){
      _debug("getNameDispatcher");
      return null;
    }

    /**
     * Unlike _translatePath this does not map a directory to its default document; the joined path
     * is returned only if it exists.
     */
    public String getRealPath(String path){
      _debug2("getRealPath(\""+path+"\")");
      if (path.indexOf("..")>=0){
        return null;
      }
      String f = _docRoot+path;
      File ff = new File(f);
      _debug2("ff="+ff.getAbsolutePath());
      if (ff.exists()){
        return f;
      } else {
        return null;
      }
    }

    public RequestDispatcher getRequestDispatcher(String path){
      _debug("getRequestDispatcher");
      return null;
    }

    public URL getResource(String path){
      _debug2("getResource");
      String file = _translatePath(path);
      _debug2("translated="+file);
      if (file==null){
        return null;
      }
      try {
        return new URL("file://"+file);
      } catch (MalformedURLException mue){
        mue.printStackTrace();
        return null;
      }
    }

    public java.io.InputStream getResourceAsStream(String path){
      _debug2("getResourceAsStream(\""+path+"\")");
      String file = _translatePath(path);
      _debug2("translated="+file);
      if (file==null){
        return null;
      }
      try {
        return new FileInputStream(file);
      } catch (IOException ioe){
        ioe.printStackTrace();
        return null;
      }
    }

    /**
     * Always an empty set, whatever the path.
     */
    public Set getResourcePaths(String path){
      _debug2("getResourcePaths");
      return new TreeSet();
    }

    public String getServerInfo(){
      return VERSION;
    }

    public Servlet getServlet(String name){
      _debug2("getServlet");
      return null;
    }

    public String getServletContextName(){
      _debug2("getServletContextName");
      return null;
    }

    public Enumeration getServletNames(){
      _debug2("getServletNames");
      return null;
    }

    public Enumeration getServlets(){
      _debug2("getServlets");
      return null;
    }

    /**
     * The three log methods pass this context's servlet name as the prefix of the entry.
     */
    public void log(Exception exception, String msg){
      _servletLogFile.log(_servlet, exception, msg);
    }

    public void log(String msg){
      _servletLogFile.log(_servlet, msg);
    }

    public void log(String message, Throwable throwable){
      _servletLogFile.log(_servlet, message, throwable);
    }

    public void removeAttribute(String name){
      _attrs.remove(name);
    }

    public void setAttribute(String name, Object object){
      _attrs.put(name, object);
    }
  }


  /**
   * Thin view over a ContextImpl: name, init parameters and context all come from it.
   */
  private class ConfigImpl implements ServletConfig {

    private ContextImpl _ctx;

    ConfigImpl(ContextImpl ctx){
      super();
      _ctx = ctx;
    }

    public String getInitParameter(String name){
      return _ctx.getInitParameter(name);
    }

    public Enumeration getInitParameterNames(){
      return _ctx.getInitParameterNames();
    }

    public ServletContext getServletContext(){
      return _ctx;
    }

    public String getServletName(){
      return _ctx.name();
    }
  }


  /**
   * Session state lives either in the object kept in _sessionTbl or is copied to and from
   * SessionData for the file store. The valid flag is read and changed under the session's
   * monitor, while attribute access relies on the Hashtable's own locking.
   */
  private class HttpSessionImpl implements HttpSession {

    private boolean _isNew;
    private Hashtable _attrs;
    private Date _creationDate;
    private String _id;
    private Date _lastAccessedDate;
    private int _maxInactiveInterval;
    private boolean _valid;
    private ServletContext _servletCtx;

    /**
     * The attribute table is handed over as is, so every attribute value must be Serializable for
     * the session file write in _writeHeaders to succeed.
     */
    private SessionData _getSessionData(){
      SessionData sd = new SessionData();
      sd.isNew = _isNew;
      sd.attrs = _attrs;
      sd.creationDate = _creationDate;
      sd.id = _id;
      sd.lastAccessedDate = _lastAccessedDate;
      sd.maxInactiveInterval = _maxInactiveInterval;
      sd.valid = _valid;
      return sd;
    }

    /**
     * Rebuilds a session from deserialized data; the context is not part of the saved data, so the
     * caller supplies it.
     */
    private HttpSessionImpl(SessionData sd, ServletContext ctx){
      _isNew = sd.isNew;
      _attrs = sd.attrs;
      _creationDate = sd.creationDate;
      _id = sd.id;
      _lastAccessedDate = sd.lastAccessedDate;
      _maxInactiveInterval = sd.maxInactiveInterval;
      _valid = sd.valid;
      _servletCtx = ctx;
    }

    /**
     * A new session starts valid with an interval of -1, which the cleanup pass treats as never
     * expiring. The id is 20 characters drawn with SecureRandom from the 62 letters and digits,
     * redrawn while it collides with an existing session file in file mode or a table entry in
     * memory mode.
     */
    private HttpSessionImpl(ServletContext ctx){
      super();
      _servletCtx = ctx;

      _isNew = true;
      _attrs = new Hashtable();
      _creationDate = new Date();
      _lastAccessedDate = new Date();
      _maxInactiveInterval = -1;
      _valid = true;
      String from = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      int len = 20, randIndex;
      Object ref;
      do {
        StringBuffer key = new StringBuffer();
        for (int index=0;index<len;index++){
          randIndex = _random.nextInt(from.length());
          key.append(from.charAt(randIndex));
        }
        _id = key.toString();
        // In file mode an id whose file does not exist is accepted at once; the file itself is
        // created only when _writeHeaders saves the session.
        if (_sessionManagement){
          if (!(new File(_sessionSaveDir+"/"+_id+".dat")).exists()){
            return;
          }
          ref = null;
        } else {
          synchronized (_sessionTbl){
            ref = _sessionTbl.get(_id);
          }
        }
      } while (ref!=null);
    }

    /**
     * Validity is checked under the session lock and the table is read afterwards; the attribute,
     * value and creation-time methods below follow the same pattern and throw
     * IllegalStateException once the session is invalid.
     */
    public Object getAttribute(String name) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      return _attrs.get(name);
    }

    public Enumeration getAttributeNames() throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      return _attrs.keys();
    }

    public long getCreationTime() throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      return _creationDate.getTime();
    }

    public String getId(){
      return _id;
    }

    public long getLastAccessedTime(){
      synchronized (this){
        return _lastAccessedDate.getTime();
      }
    }

    public int getMaxInactiveInterval(){
      synchronized (this){
        return _maxInactiveInterval;
      }
    }

    public ServletContext getServletContext(){
      return _servletCtx;
    }

    public HttpSessionContext getSessionContext(){
      return null;
    }

    public Object getValue(String name) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      return _attrs.get(name);
    }

    /**
     * Names come in the Hashtable's enumeration order, not insertion order.
     */
    public String[] getValueNames() throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      String[] array = new String[_attrs.size()];
      Enumeration keys = _attrs.keys();
      int index = 0;
      while (keys.hasMoreElements()){
        array[index] = keys.nextElement().toString();
        index++;
      }
      return array;
    }

    /**
     * Only clears the flag: the session stays in _sessionTbl, but getSession returns null for it
     * afterwards, and in file mode the saved copy carries the cleared flag.
     */
    public void invalidate() throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
        _valid = false;
      }
    }

    public boolean isNew(){
      return _isNew;
    }

    public void putValue(String name, Object value) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      _attrs.put(name, value);
    }

    public void removeAttribute(String name) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      _attrs.remove(name);
    }

    public void removeValue(String name) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      _attrs.remove(name);
    }

    public void setAttribute(String name, Object value) throws IllegalStateException {
      synchronized (this){
        if (!_valid){
          throw new IllegalStateException("Session is invalid");
        }
      }
      _attrs.put(name, value);
    }

    /**
     * Seconds of inactivity after which the cleanup pass in run() expires the session; a negative
     * value never expires. _writeHeaders also sends it as the cookie max age when it is not -1.
     */
    public void setMaxInactiveInterval(int interval){
      synchronized (this){
        _maxInactiveInterval = interval;
      }
    }
  }

  /**
   * Built once per connection from the header lines; cookies, the query string and urlencoded POST
   * bodies are parsed eagerly in the constructor. A session created or loaded during the request
   * is remembered in _newSession so every later lookup in the request sees the same object.
   */
  private static class RequestImpl implements HttpServletRequest {

    private Socket _client;
    private LinkedList _headerList;
    private String _method;
    private String _mMethod;
    private String _path;
    private Cookie[] _cookieArray;
    private String _queryString;
    private Vector _paramVec;
    private HashMap _paramMap;
    private String _contentType;
    private int _contentLength;
    private BufferedReader _br;
    private StringBufferInputStream _sbi;
    private Hashtable _attrs;

    private String _newSessionID;
    private HttpSessionImpl _newSession;

    private final httpd server;

    /**
     * Without a buffered POST body it reads from the connection's reader and stops after
     * Content-Length characters; with one it replays the buffered body. When the content length is
     * -1 the first read returns -1.
     */
    public static class InputStream extends ServletInputStream {

      private int _nleft;

      private final RequestImpl request;

      public InputStream(RequestImpl request){
        super();
        this.request = request;
        _nleft = this.request._contentLength;
      }

      /**
       * Values come from a BufferedReader, so they are decoded characters rather than the raw
       * bytes of the body.
       */
      public int read() throws IOException {
        if (request._sbi==null){
          if (_nleft<=0){
            return -1;
          }
          _nleft--;
          return request._br.read();
        } else {
          return request._sbi.read();
        }
      }
    }

    /**
     * One decoded name and value; each is kept both in the ordered vector and in the list for its
     * name.
     */
    private class Parameter {
      String name;
      String value;

      Parameter(String name, String value){
        this.name = name;
        this.value = value;
      }
    }

    /**
     * The reader is the one _readHeaderList used, so body reads continue exactly after the header
     * block.
     */
    RequestImpl(httpd server, Socket client, LinkedList headerList, String method, String path, String queryString, BufferedReader br) throws IOException {
      super();
      this.server = server;

      _cookieArray = null;
      _paramVec = new Vector();
      _paramMap = new HashMap();
      _contentLength = -1;
      _sbi = null;
      _attrs = new Hashtable();
      _newSessionID = null;
      _newSession = null;

      _br = br;
      _queryString = queryString;
      _client = client;
      _headerList = headerList;
      _method = method;
      _path = path;
      // Takes the text before the first whitespace of the request line, e.g. "POST /form HTTP/1.0"
      // gives "POST"; if the line holds no whitespace _mMethod stays null.
      for (int i = 0;i<_method.length();i++){
        if (Character.isWhitespace(_method.charAt(i))){
          _mMethod = _method.substring(0, i);
          break;
        }
      }

      // The Cookie header is split on ';' and each part at its first '='; only the name is
      // trimmed, both parts are URL-decoded, and parts without '=' are dropped. Example: "sid=abc;
      // theme=dark" gives sid to "abc" and theme to "dark".
      String cookieString = this.server._headerValue(_headerList, "Cookie");
      if (cookieString!=null){
        StringTokenizer sTok = new StringTokenizer(cookieString, ";");
        LinkedList cookieList = new LinkedList();
        int i;
        while (sTok.hasMoreTokens()){
          String c = sTok.nextToken();
          i = c.indexOf('=');
          if (i>=0){
            String name = c.substring(0,i);
            name = name.trim();
            String value;
            if (i+1<c.length()){
              value = c.substring(i+1);
            } else {
              value = "";
            }
            this.server._debug("COOKIE("+name+","+value+")");
            Cookie cookie = new Cookie(URLDecoder.decode(name), URLDecoder.decode(value));
            cookieList.add(cookie);
          }
        }
        if (cookieList.size()>0){
          _cookieArray = new Cookie[cookieList.size()];
          for (i=0;i<cookieList.size();i++){
            _cookieArray[i] = (Cookie)cookieList.get(i);
          }
        }
      }

      // Query parameters are parsed before any body, so for a POST with both, getParameter returns
      // the query value first.
      if (_queryString!=null){
        _parseFormData(_queryString);
      }

      // Without a Content-Length header the length of the query string is used, which lets the
      // input stream read that many characters of the body; for "/a?x=1" that is 3.
      String temp = this.server._headerValue(_headerList, "Content-Length");
      if (temp!=null){
        _contentLength = Integer.parseInt(temp);
      } else if (_queryString!=null){
        _contentLength = _queryString.length();
      }
      _contentType = this.server._headerValue(_headerList, "Content-Type");
      if (_contentType!=null){
        // The content type must equal "application/x-www-form-urlencoded" exactly; a value with
        // parameters such as a charset does not match, and the body is then left for the servlet
        // to read.
        if (_contentType.compareTo("application/x-www-form-urlencoded")==0){
          if (_mMethod.equalsIgnoreCase("POST")){
            if (_contentLength!=-1){
              // Reads in chunks of at most server.max.buffer characters and never more than
              // Content-Length in total; with length 10 and buffer 4 the reads take 4, 4 and 2.
              // The loop ends early if the reader returns 0 or -1, and the collected text is both
              // parsed and kept for the input stream.
              char[] buffer = new char[Math.min(_contentLength, Integer.parseInt(this.server._props.getProperty("server.max.buffer")))];
              StringBuffer buf = new StringBuffer();
              int n = -1,nn=0;
              while ((nn<_contentLength)&&((n=_br.read(buffer, 0, Math.min(buffer.length, _contentLength-nn)))>0)){
                nn+=n;
                this.server._debug("READ: "+new String(buffer,0,n));
                buf.append(new String(buffer, 0, n));
              }
              _sbi = new StringBufferInputStream(buf.toString());
              _parseFormData(buf.toString());
            }
          }
        }
      }
    }

    /**
     * Pairs are split on '&' or ';' and then at the first '='; pairs without '=' are skipped, and
     * names and values are URL-decoded. Example: "a=1&b=&a=2" stores a with ["1","2"] and b with
     * [""], and the vector keeps the order a, b, a.
     */
    private void _parseFormData(String data){
      StringTokenizer sTok = new StringTokenizer(data, ";&");
      while (sTok.hasMoreTokens()){
        String tok = sTok.nextToken();
        int i = tok.indexOf('=');
        if (i>=0){
          String name = tok.substring(0,i), value;
          i++;
          if (i<tok.length()){
            value = tok.substring(i);
          } else {
            value = "";
          }
          name = URLDecoder.decode(name);
          value = URLDecoder.decode(value);
          Parameter param = new Parameter(name, value);
          _paramVec.addElement(param);
          LinkedList l = (LinkedList) _paramMap.get(name);
          if (l==null){
            l = new LinkedList();
            l.add(param);
            _paramMap.put(name, l);
          } else {
            l.add(param);
            _paramMap.put(name, l);
          }
        }
      }
    }

    public String getAuthType(){
      server._debug2("getAuthType()");
      return null;
    }

    public String getContextPath(){
      server._debug2("getContextPath()");
      return "";
    }

    public Cookie[] getCookies(){
      server._debug2("getCookies()");
      return _cookieArray;
    }

    /**
     * A missing header gives -1; a value the GMT HTTP date format cannot parse raises
     * IllegalArgumentException, and parsing is synchronized on the shared format.
     */
    public long getDateHeader(String name) throws IllegalArgumentException {
      server._debug2("getDateHeader("+name+")");
      String value = server._headerValue(_headerList, name);
      if (value==null){
        return -1;
      }
      try {
        synchronized (server._dateFormat){
          return server._dateFormat.parse(value).getTime();
        }
      } catch (Throwable t){
        throw new IllegalArgumentException("Unable to parse date header");
      }
    }

    public String getHeader(String name){
      server._debug2("getHeader("+name+")");
      return server._headerValue(_headerList, name);
    }

    /**
     * Names come in arrival order and repeat when a header is sent more than once.
     */
    public Enumeration getHeaderNames(){
      server._debug2("getHeaderNames()");
      Vector v = new Vector();
      Iterator it = _headerList.iterator();
      while (it.hasNext()){
        String h = it.next().toString();
        int i = h.indexOf(':');
        if (i>=0){
          v.addElement(h.substring(0,i));
        }
      }
      return v.elements();
    }

    /**
     * Returns every header with the name, matched case-insensitively, with leading whitespace
     * removed; headers whose value is empty are left out, unlike _headerValue, which returns "".
     */
    public Enumeration getHeaders(String name){
      server._debug2("getHeaders("+name+")");
      Vector v = new Vector();
      Iterator it = _headerList.iterator();
      while (it.hasNext()){
        String h = it.next().toString();
        int i = h.indexOf(':');
        if (i>=0){
          if (h.substring(0,i).equalsIgnoreCase(name)){
            i++;
            while (i <h.length()){
              if (Character.isWhitespace(h.charAt(i))){
                i++;
              } else {
                break;
              }
            }
            if (i<h.length()){
              h = h.substring(i);
              v.addElement(h);
            }
          }
        }
      }
      return v.elements();
    }

    /**
     * A missing header gives -1; a non-numeric value throws NumberFormatException from parseInt.
     */
    public int getIntHeader(String name){
      server._debug2("getHeader("+name+")");
      String value = server._headerValue(_headerList, name);
      if (value==null){
        return -1;
      }
      return Integer.parseInt(value);
    }

    public String getMethod(){
      server._debug2("getMethod()");
      return _mMethod;
    }

    public String getPathInfo(){
      server._debug2("getPathInfo()");
      return "";
    }

    public String getPathTranslated(){
      server._debug2("getPathTranslated()");
      return server._translatePath(_path);
    }

    public String getQueryString(){
      server._debug2("getQueryString()");
      return _queryString;
    }

    /**
     * Decodes like FileServlet but returns null on a short header or bad Base64; the password is
     * not checked here.
     */
    public String getRemoteUser(){
      String auth = getHeader("Authorization");
      if ((auth==null)||(auth.length()<6)){
        return null;
      }
      auth = auth.substring(6);
      String up;
      try {
        up = new String(Base64.getDecoder().decode(auth));
      } catch (IllegalArgumentException iae){
        return null;
      }
      int i = up.indexOf(':');
      if (i>=0){
        return up.substring(0,i);
      } else {
        return null;
      }
    }

    public String getRequestedSessionId(){
      server._debug2("getRequestedSessionId()");
      return _getSessionId();
    }

    public String getRequestURI(){
      server._debug2("getRequestURI("+_path+")");
      return _path;
    }

    public StringBuffer getRequestURL(){
      server._debug2("getRequestURL()");
      return null;
    }

    public String getServletPath(){
      server._debug2("getServletPath()");
      return _path;
    }

    /**
     * Returns the value of the first cookie whose name equals the session.cookie.id property, or
     * null when no such cookie was sent.
     */
    private String _getSessionId(){
      String id = null;
      Cookie[] c = getCookies();
      String sid = server._props.getProperty("session.cookie.id");
      if (c!=null){
        for (int i =0;i<c.length;i++){
          if (c[i].getName().compareTo(sid)==0){
            id = c[i].getValue();
            break;
          }
        }
      }
      return id;
    }

    /**
     * Returns the session cached for this request first. Otherwise it reads the id from the cookie
     * and either loads the session file under that id's read lock or looks the id up in the memory
     * table; ids holding path separators or without a file give null, and so does an invalidated
     * session.
     */
    public HttpSession getSession(){
      server._debug2("getSession()");
      if (_newSession!=null){
        return _newSession;
      }
      String id;
      id = _getSessionId();
      if (id==null){
        return null;
      }
      HttpSessionImpl ret;
      if (server._sessionManagement){
        File f = new File(server._sessionSaveDir+"/"+id+".dat");
        // session ids never contain path separators
        if ((id.indexOf('/')>=0)||(id.indexOf('\\')>=0)||(!f.exists())){
          ret = null;
        } else {
          // Any failure while loading, including the lookup of the servlet whose context the
          // session receives, is logged and treated as no session.
          try {
            ReadWriteLock rwLock;
            synchronized (server._sessionReadWriteLockTbl){
              rwLock = (ReadWriteLock)server._sessionReadWriteLockTbl.get(id);
              if (rwLock==null){
                rwLock = new ReadWriteLock();
                server._sessionReadWriteLockTbl.put(id, rwLock);
              }
            }
            rwLock.readLock();
            try {
              FileInputStream fin = new FileInputStream(f);
              Object o;
              try {
                BufferedInputStream bin = new BufferedInputStream(fin);
                ObjectInputStream oin = new ObjectInputStream(bin);
                o = oin.readObject();
              } finally {
                fin.close();
              }
              if (o==null){
                ret = null;
              } else if (o instanceof SessionData){
                ret = server.new HttpSessionImpl((SessionData)o, server._findServlet(_path).getServletConfig().getServletContext());
                // Caching the loaded session means later calls in this request, including the one
                // in _writeHeaders, see the same object and its changes instead of rereading the
                // file.
                _newSession = ret;
                _newSessionID = ret._id;
              } else {
                ret = null;
              }
            } finally {
              rwLock.readUnlock();
            }
          } catch (Throwable th){
            server._servletLogFile.log(null, "error reading session from file!", th);
            ret = null;
          }
        }
      } else {
        synchronized (server._sessionTbl){
          ret = (HttpSessionImpl)server._sessionTbl.get(id);
        }
      }
      if (ret!=null){
        synchronized (ret){
          if (!ret._valid){
            return null;
          }
        }
      }
      return ret;
    }

    /**
     * The new session's cookie and, in file mode, its file are written only when the response is
     * first flushed, so a session must be created before the response is committed.
     */
    public HttpSession getSession(boolean create){
      server._debug2("getSession("+create+")");
      HttpSessionImpl ret;
      ret = (HttpSessionImpl)getSession();
      if ((ret==null)&&create){ // create session
        Servlet servlet;
        try {
          servlet = server._findServlet(_path);
        } catch (Throwable t){
          // If the path lookup throws, the session is bound to the file servlet's context instead.
          servlet = server._fileServlet;
        }
        ret = server.new HttpSessionImpl(servlet.getServletConfig().getServletContext());
        _newSessionID = ret.getId();
        _newSession = ret;
        // The lock entry is registered now so that the write in _writeHeaders and later reads of
        // the file share one lock for this id.
        ReadWriteLock rwLock = new ReadWriteLock();
        synchronized (server._sessionReadWriteLockTbl){
          server._sessionReadWriteLockTbl.put(_newSessionID, rwLock);
        }
        if (!server._sessionManagement){
          synchronized (server._sessionTbl){
            server._sessionTbl.put(ret.getId(), ret);
          }
        }
      }
      return ret;
    }

    public Principal getUserPrincipal(){
      server._debug2("getUserPrincipal()");
      return null;
    }

    public boolean isRequestedSessionIdFromCookie(){
      server._debug2("isRequestedSessionIdFromCookie()");
      return true;
    }

    public boolean isRequestedSessionIdFromUrl(){
      server._debug2("isRequestedSessionIdFromUrl()");
      return false;
    }

    public boolean isRequestedSessionIdFromURL(){
      server._debug2("isRequestedSessionIdFromURL()");
      return false;
    }

    /**
     * Only checks that a session cookie is present, not that a session with that id exists.
     */
    public boolean isRequestedSessionIdValid(){
      server._debug2("isRequestedSessionIdValid()");
      String id;
      id = _getSessionId();
      if (id==null){
        return false;
      }
      return true;
    }

    public boolean isUserInRole(String role){
      server._debug2("isUserInRole("+role+")");
      return false;
    }

    public Object getAttribute(String name){
      server._debug2("getAttribute("+name+")");
      return _attrs.get(name);
    }

    public Enumeration getAttributeNames(){
      server._debug2("getAttributeNames()");
      return _attrs.keys();
    }

    public String getCharacterEncoding(){
      server._debug2("getCharacterEncoding()");
      return null;
    }

    public int getContentLength(){
      server._debug2("getContentLength()");
      return _contentLength;
    }

    public String getContentType(){
      server._debug2("getContentType()");
      return _contentType;
    }

    public ServletInputStream getInputStream(){
      server._debug2("getInputStream()");
      return new InputStream(this);
    }

    public Locale getLocale(){
      server._debug2("getLocale()");
      return null;
    }

    public Enumeration getLocales(){
      server._debug2("getLocales()");
      return null;
    }

    /**
     * Returns the earliest value when a name occurs more than once.
     */
    public String getParameter(String name){
      server._debug2("getParameter("+name+")");
      LinkedList l = (LinkedList)_paramMap.get(name);
      if (l==null){
        return null;
      } else if (l.size()==0){
        return null;
      } else {
        Parameter p = (Parameter)l.get(0);
        return p.value;
      }
    }

    /**
     * Each name maps to its first value as a String, not to an array of values.
     */
    public Map getParameterMap(){
      server._debug2("getParameterMap()");
      HashMap map = new HashMap();
      Set s = _paramMap.keySet();
      Iterator it = s.iterator();
      while(it.hasNext()){
        String key = it.next().toString();
        LinkedList l = (LinkedList)_paramMap.get(key);
        if (l!=null){
          if (l.size()>0){
            Parameter p = (Parameter)l.get(0);
            map.put(key, p.value);
          }
        }
      }
      return map;
    }

    /**
     * One entry per parsed pair in arrival order, so "a=1&a=2" lists "a" twice.
     */
    public Enumeration getParameterNames(){
      server._debug2("getParameterNames()");
      Vector v = new Vector();
      for (int i=0;i<_paramVec.size();i++){
        Parameter p = (Parameter)_paramVec.elementAt(i);
        v.addElement(p.name);
      }
      return v.elements();
    }

    public String[] getParameterValues(String name){
      server._debug2("getParameterValues("+name+")");
      LinkedList l = (LinkedList)_paramMap.get(name);
      if (l==null){
        return null;
      } else if (l.size()==0){
        return null;
      } else {
        String[] array = new String[l.size()];
        for (int i = 0;i<l.size();i++){
          array[i] = ((Parameter)l.get(i)).value;
        }
        return array;
      }
    }

    public String getProtocol(){
      server._debug2("getProtocol()");
      if (isSecure()){
        return "https";
      } else {
        return "http";
      }
    }

    public BufferedReader getReader(){
      server._debug2("getReader()");
      return null;
    }

    public String getRealPath(String path){
      server._debug2("getRealPath("+path+")");
      return server._translatePath(path);
    }

    public String getRemoteAddr(){
      server._debug2("getRemoteAddr()");
      return _client.getInetAddress().getHostAddress();
    }

    public String getRemoteHost(){
      server._debug2("getRemoteHost()");
      return _client.getInetAddress().getHostName();
    }

    public RequestDispatcher getRequestDispatcher(String path){
      server._debug2("getRequestDispatcher("+path+")");
      return null;
    }

    public String getScheme(){
      server._debug2("getScheme()");
      if (isSecure()){
        return "https";
      } else {
        return "http";
      }
    }

    public String getServerName(){
      server._debug2("getServerName()");
      return server._svr.getInetAddress().getHostName();
    }

    public int getServerPort(){
      server._debug2("getServerPort()");
      return server._svr.getLocalPort();
    }

    /**
     * True only when server.type is exactly "TLS", the same test that chose the socket factory at
     * startup.
     */
    public boolean isSecure(){
      server._debug2("isSecure()");
      return (server._props.getProperty("server.type").compareTo("TLS")==0);
    }

    public void removeAttribute(String name){
      server._debug2("removeAttribute("+name+")");
      _attrs.remove(name);
    }

    public void setAttribute(String name, Object o){
      server._debug2("setAttribute("+name+","+o.toString()+")");
      _attrs.put(name,o);
    }

    public void setCharacterEncoding(String env){
      server._debug2("setCharacterEncoding("+env+")");
    }
  }



  /**
   * Collects status, headers, cookies and body bytes until the first flush. That flush writes the
   * session cookie and file, the status line, the headers, the cookies and then the Content-Type
   * or Location line, followed by the body; afterwards getWriter, getOutputStream and sendError
   * throw IllegalStateException.
   */
  private static class ResponseImpl implements HttpServletResponse {

    private Socket _client;
    private String _contentType;
    private boolean _isCommitted;
    private LinkedList _headerList;
    private int _status;
    private String _statusMessage;
    private LinkedList _cookieList;
    private Locale _loc;
    private OutputStream _out;

    private java.io.OutputStream _os;

    private String _location;

    private RequestImpl _req;

    private final httpd server;

    /**
     * Writes one Set-Cookie line per cookie with URL-encoded name and value. Example:
     * ("sid","abc") with max age 3600 and path "/" gives "Set-Cookie: sid=abc;expires=<GMT time
     * one hour ahead>;path=/"; max age -1 omits expires.
     */
    private void _setCookies(PrintWriter out){
      if (_cookieList.size()>0){
        Iterator it = _cookieList.iterator();
        while (it.hasNext()){
          Cookie c = (Cookie)it.next();
          StringBuffer buf = new StringBuffer();
          buf.append("Set-Cookie: ");
          buf.append(URLEncoder.encode(c.getName())+"="+URLEncoder.encode(c.getValue()));
          if (c.getDomain()!=null){
            buf.append(";domain="+c.getDomain());
          }
          // The expiry is the current time plus max age seconds, formatted with the shared GMT
          // cookie format under its lock.
          if (c.getMaxAge()!=-1){
            GregorianCalendar gc = new GregorianCalendar();
            gc.add(gc.SECOND, c.getMaxAge());
            synchronized (server._cookieDateFormat){
              buf.append(";expires="+server._cookieDateFormat.format(gc.getTime()));
            }
          }
          if (c.getPath()!=null){
            buf.append(";path="+c.getPath());
          }
          if (c.getSecure()){
            buf.append(";secure");
          }
          server._debug("WRITE: "+buf.toString());
          buf.append("\r\n");
          out.print(buf.toString());
          out.flush();
        }
      }
    }

    /**
     * Runs once, on the first flush. It fetches the request's session, which may load it from its
     * file, marks it no longer new, stamps the access time and adds the session cookie before the
     * headers are written.
     */
    protected void _writeHeaders() throws IOException {
      HttpSessionImpl session = (HttpSessionImpl)_req.getSession();
      if (session!=null){
        session._isNew = false;
        session._lastAccessedDate = new Date();
        String s = server._props.getProperty("session.cookie.id");
        Cookie c = new Cookie(s, session.getId());
        if (session.getMaxInactiveInterval()!=-1){
          c.setMaxAge(session.getMaxInactiveInterval());
        }
        addCookie(c);
        // In file mode the session is serialized under the id's write lock; a failure is only
        // logged, so the response is still sent.
        if (server._sessionManagement){
          ReadWriteLock rwLock;
          synchronized (server._sessionReadWriteLockTbl){
            rwLock = (ReadWriteLock)server._sessionReadWriteLockTbl.get(session._id);
            if (rwLock==null){
              rwLock = new ReadWriteLock();
              server._sessionReadWriteLockTbl.put(session._id, rwLock);
            }
          }
          rwLock.writeLock();
          try {
            File f = new File(server._sessionSaveDir+"/"+session._id+".dat");
            FileOutputStream fout = new FileOutputStream(f);
            try {
              BufferedOutputStream bout = new BufferedOutputStream(fout);
              ObjectOutputStream oout = new ObjectOutputStream(bout);
              oout.writeObject(session._getSessionData());
              oout.flush();
            } finally {
              fout.close();
            }
          } catch (Throwable th){
            server._servletLogFile.log(null, "error writeing session save file!", th);
          } finally {
            rwLock.writeUnlock();
          }
        }
      }
      // The writer wraps the socket's own stream and is flushed but never closed, since closing a
      // socket's stream closes the socket.
      PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_os)));
      server._debug("WRITE: HTTP/1.0 "+_status+" "+_statusMessage);
      out.print("HTTP/1.0 "+_status+" "+_statusMessage+"\r\n");
      Iterator it = _headerList.iterator();
      while (it.hasNext()){
        String h = it.next().toString();
        server._debug("WRITE: "+h);
        out.print(h+"\r\n");
        out.flush();
      }
      _setCookies(out);
      // Either line carries the blank line that ends the header block, so anything written after
      // it is body.
      if (_location==null){
        server._debug("WRITE: Content-Type: "+_contentType+"\r\n");
        out.print("Content-Type: "+_contentType+"\r\n\r\n");
      } else {
        server._debug("Location: "+_location+"\r\n");
        out.print("Location: "+_location+"\r\n\r\n");
      }
      out.flush();
    }

    /**
     * Collects every byte as a boxed Integer until flush; array writes inherited from
     * java.io.OutputStream also go through write(int) one byte at a time.
     */
    private static class OutputStream extends ServletOutputStream {

      LinkedList _charList;

      private final ResponseImpl response;

      private OutputStream(ResponseImpl response){
        super();
        this.response = response;
        _charList = new LinkedList();
      }

      /**
       * Only the low 8 bits are kept when the list is turned into bytes at flush; write(0x141)
       * sends 0x41.
       */
      public void write(int b) throws IOException {
        _charList.add(new Integer(b));
      }

      /**
       * The first flush commits and writes the headers; each flush then sends the collected bytes
       * and starts a new list.
       */
      public void flush() throws IOException {
        if (!response._isCommitted){
          response._isCommitted = true;
          response._writeHeaders();
        }
        Iterator it = _charList.iterator();
        byte[] buf = new byte[_charList.size()];
        Integer ii;
        int i = 0;
        while (it.hasNext()){
          ii = (Integer)it.next();
          buf[i] = (byte)ii.intValue();
          i++;
        }
        response._os.write(buf);
        response._os.flush();
        _charList = new LinkedList();
      }
    }

    /**
     * Starts as 200 OK with the default content type and with Server and Date already in the
     * header list, so containsHeader("Date") is true from the start.
     */
    ResponseImpl(httpd server, Socket client, RequestImpl req) throws IOException {
      super();
      this.server = server;
      this._contentType = this.server._props.getProperty("server.default.content.type");
      _isCommitted = false;
      _headerList = new LinkedList();
      _status = SC_OK;
      _statusMessage = "OK";
      _cookieList = new LinkedList();
      _loc = Locale.getDefault();
      _location = null;
      _req = req;
      _client = client;
      _os = _client.getOutputStream();
      _out = new OutputStream(this);
      addHeader("Server", VERSION);
      addDateHeader("Date", (new Date()).getTime());
    }

    public void addCookie(Cookie cookie){
      _cookieList.add(cookie);
    }

    public void addDateHeader(String name, long date){
      synchronized (server._dateFormat){
        _headerList.add(name+": "+server._dateFormat.format(new Date(date)));
      }
    }

    public void addHeader(String name, String value){
      _headerList.add(name+": "+value);
    }

    public void addIntHeader(String name, int value){
      _headerList.add(name+": "+value);
    }

    /**
     * Matches names case-insensitively with the same parsing used for request headers.
     */
    public boolean containsHeader(String name){
      return (server._headerValue(_headerList, name)!=null);
    }

    public String encodeRedirectUrl(String url){return null;}
    public String encodeRedirectURL(String url){return null;}
    public String encodeUrl(String url){return null;}
    public String encodeURL(String url){return null;}

    /**
     * Sets the status and text/html, fills the code, status phrase and an empty optional message
     * into a page built from the loaded template, and writes it through a new writer over the
     * buffered stream.
     */
    public void sendError(int sc) throws IOException, IllegalStateException {
      if (_isCommitted){
        throw new IllegalStateException("Response has been committed");
      }
      setStatus(sc);
      setContentType("text/html");
      TemplateWebPage errorPage = new TemplateWebPage(server._errorPage);
      errorPage.expandTemplate("#error.code#", sc+"");
      errorPage.expandTemplate("#error.message#", _statusMessage);
      errorPage.expandTemplate("#optional.message#", "");
      errorPage.sendTo(getWriter());
    }

    public void sendError(int sc, String msg) throws IOException, IllegalStateException {
      if (_isCommitted){
        throw new IllegalStateException("Response has been committed");
      }
      setStatus(sc);
      setContentType("text/html");
      TemplateWebPage errorPage = new TemplateWebPage(server._errorPage);
      errorPage.expandTemplate("#error.code#", sc+"");
      errorPage.expandTemplate("#error.message#", _statusMessage);
      errorPage.expandTemplate("#optional.message#", msg);
      errorPage.sendTo(getWriter());
    }

    /**
     * Sets 302 and records the location; flushing a new writer commits the response, which then
     * writes the Location line in place of Content-Type. After commit, getWriter throws
     * IllegalStateException.
     */
    public void sendRedirect(String location) throws IOException {
      setStatus(SC_MOVED_TEMPORARILY);
      _location = location;
      getWriter().flush();
    }

    /**
     * Replaces the first header with this name, matched case-insensitively, or appends one;
     * setHeader and setIntHeader below work the same way.
     */
    public void setDateHeader(String name, long date){
      Iterator it = _headerList.iterator();
      int index = 0;
      boolean found = false;
      while (it.hasNext()){
        String h = it.next().toString();
        int i = h.indexOf(':');
        if (i>=0){
          h = h.substring(0,i);
          if (name.equalsIgnoreCase(h)){
            synchronized (server._dateFormat){
              _headerList.set(index, name+": "+server._dateFormat.format(new Date(date)));
            }
            found = true;
            break;
          }
        }
        index++;
      }
      if (!found){
        addDateHeader(name, date);
      }
    }

    public void setHeader(String name, String value){
      Iterator it = _headerList.iterator();
      int index = 0;
      boolean found = false;
      while (it.hasNext()){
        String h = it.next().toString();
        int i = h.indexOf(':');
        if (i>=0){
          h = h.substring(0,i);
          if (name.equalsIgnoreCase(h)){
            _headerList.set(index, name+": "+value);
            found = true;
            break;
          }
        }
        index++;
      }
      if (!found){
        addHeader(name, value);
      }
    }

    public void setIntHeader(String name, int value){
      Iterator it = _headerList.iterator();
      int index = 0;
      boolean found = false;
      while (it.hasNext()){
        String h = it.next().toString();
        int i = h.indexOf(':');
        if (i>=0){
          h = h.substring(0,i);
          if (name.equalsIgnoreCase(h)){
            _headerList.set(index, name+": "+value);
            found = true;
            break;
          }
        }
        index++;
      }
      if (!found){
        addIntHeader(name, value);
      }
    }

    /**
     * Stores the code and picks the reason phrase used on the status line and in error pages.
     */
    public void setStatus(int sc){
      _status = sc;
      switch (_status){
        case SC_ACCEPTED: _statusMessage = "Accepted";
                          break;
        case SC_BAD_GATEWAY: _statusMessage = "Bad Gateway";
                             break;
        case SC_BAD_REQUEST: _statusMessage = "Bad Request";
                             break;
        case SC_CREATED: _statusMessage = "Created";
                         break;
        case SC_FORBIDDEN: _statusMessage = "Forbidden";
                           break;
        case SC_INTERNAL_SERVER_ERROR: _statusMessage = "Internal Server Error";
                                       break;
        case SC_MOVED_PERMANENTLY: _statusMessage = "Moved Permanently";
                                   break;
        case SC_MOVED_TEMPORARILY: _statusMessage = "Moved Temporarily";
                                   break;
        case SC_MULTIPLE_CHOICES: _statusMessage = "Multiple Choices";
                                  break;
        case SC_NO_CONTENT: _statusMessage = "No Content";
                            break;
        case SC_NOT_FOUND: _statusMessage = "Not Found";
                           break;
        case SC_NOT_IMPLEMENTED: _statusMessage = "Not Implemented";
                                 break;
        case SC_NOT_MODIFIED: _statusMessage = "Not Modified";
                              break;
        case SC_OK: _statusMessage = "OK";
                    break;
        case SC_SERVICE_UNAVAILABLE: _statusMessage = "Service Unavailable";
                                     break;
        case SC_UNAUTHORIZED: _statusMessage = "Unautorized";
                              break;
        default: _statusMessage = "OK";
      }
    }

    public void setStatus(int sc, String sm){
      setStatus(sc);
    }

    /**
     * Commits the response on the first call, then sends whatever bytes are buffered.
     */
    public void flushBuffer() throws IOException {
      _out.flush();
    }

    /**
     * Number of bytes currently buffered, not a capacity.
     */
    public int getBufferSize(){
      return _out._charList.size();
    }

    public String getCharacterEncoding(){
      return null;
    }

    public Locale getLocale(){
      return _loc;
    }

    public ServletOutputStream getOutputStream() throws IOException {
      if (_isCommitted){
        throw new IllegalStateException("Response has been committed");
      }
      return _out;
    }

    /**
     * Each call wraps _out in a new PrintWriter; text reaches _out only when that writer is
     * flushed or closed.
     */
    public PrintWriter getWriter() throws IOException {
      if (_isCommitted){
        throw new IllegalStateException("Response has been committed");
      }
      return new PrintWriter(new OutputStreamWriter(_out));
    }

    public boolean isCommitted(){
      return _isCommitted;
    }

    /**
     * Clears status, headers (including Server and Date) and cookies, but keeps buffered body
     * bytes and a redirect location.
     */
    public void reset(){
      _status = SC_OK;
      _statusMessage = "OK";
      _headerList = new LinkedList();
      _contentType = this.server._props.getProperty("server.default.content.type");
      _cookieList = new LinkedList();
    }

    public void resetBuffer(){
    }

    public void setBufferSize(int size){
    }

    /**
     * Stored as a header that replaces any earlier Content-Length.
     */
    public void setContentLength(int len){
      setIntHeader("Content-Length", len);
    }

    public void setContentType(String type){
      _contentType = type;
    }

    public void setLocale(Locale loc){
      _loc = loc;
    }
  }

  /**
   * Configuration handed to a filter's init; its init parameters are always null.
   */
  public class FilterConfigImpl implements FilterConfig {

    private String _filterName;
    private String _pattern;
    private String _className;

    FilterConfigImpl(String filterName, String pattern, String className){
      _filterName = filterName;
      _pattern = pattern;
      _className = className;
    }

    public String getFilterName(){
      return _filterName;
    }

    public String getInitParameter(String name){
      return null;
    }

    public Enumeration getInitParameterNames(){
      return null;
    }

    /**
     * Each call builds a new context from <className>.initParameters, so attributes set through
     * one call are not seen through the next.
     */
    public ServletContext getServletContext(){
      return new ContextImpl(_className, _props.getProperty(_className+".initParameters"));
    }
  }

  /**
   * One chain per request: its iterator walks the matched filters, each doFilter(request,
   * response, this) advancing to the next, and past the last filter the servlet for the path runs;
   * the chain is not reusable.
   */
  private class FilterChainImpl implements FilterChain {

    private LinkedList _filterList;
    private Iterator _it;
    private String _path;

    FilterChainImpl(LinkedList filterList, String path){
      _filterList = filterList;
      _path = path;
      _it = _filterList.iterator();
    }

    /**
     * Because the iterator is shared state, each filter's call to the chain advances it for all
     * callers.
     */
    public void doFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException {
      if (_it.hasNext()){
        _debug("FILTER NEXT");
        Filter f = (Filter) _it.next();
        f.doFilter(request, response, this);
        // The response is flushed after each filter returns, committing it if nothing did so yet.
        response.flushBuffer();
      } else {
        try {
          _debug("BOTTOM OF THE FILTER CHAIN CALLING A SERVLET!");
          _debug2("Find servlet next...");
          Servlet s = _findServlet(_path);
          _debug2("Back from call to findServlet...");
          if (s!=null){
            _debug2("Calling service...");
            s.service(request, response);
            _debug2("Back from call to service...");
            response.flushBuffer();
          }
        } catch(Exception ex){
          if (ex instanceof ServletException){
            ServletException se = (ServletException)ex;
            se.printStackTrace();
            boolean stop = false;
            Throwable rootCause;
            // Prints each nested ServletException root cause in turn and stops at the first cause
            // of another type.
            while (((rootCause=se.getRootCause())!=null)&&(!stop)){
              if (rootCause instanceof ServletException){
                se = (ServletException)rootCause;
              } else {
                stop = true;
              }
              rootCause.printStackTrace();
            }
          } else {
            ex.printStackTrace();
          }
          // Rethrows wrapped so _handleClient logs it and sends a 500 page if the response is not
          // yet committed.
          throw new ServletException(ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * Reads filter.n and then filter.1 to filter.n, loading, instantiating and initializing each
   * filter and compiling its pattern; filter.n is required, since a missing value makes parseInt
   * fail.
   */
  private void _loadFilters() throws Exception {
    int i, n;
    n = Integer.parseInt(_props.getProperty("filter.n"));
    for (i =1;i<=n;i++){
      String name = _props.getProperty("filter."+i+".name");
      String pattern = _props.getProperty("filter."+i+".pattern");
      String className = _props.getProperty("filter."+i+".className");
      Class c = Class.forName(className);
      Filter f = (Filter)c.newInstance();
      f.init(new FilterConfigImpl(name, pattern, className));
      _patternList.add(new RE(pattern));
      _filterList.add(f);
    }
  }

  /**
   * For "TLS" the keystore file is opened with server.keyfile.passphrase, its keys unlocked with
   * server.key.passphrase, and the context uses default trust managers and randomness; any other
   * type gives plain sockets.
   */
  private ServerSocketFactory _getServerSocketFactory(String type) throws Exception {
    if (type.compareTo("TLS")==0){
      SSLServerSocketFactory ssf = null;
      char[] passphrase = _props.getProperty("server.keyfile.passphrase").toCharArray();
      SSLContext ctx = SSLContext.getInstance("TLS");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(new FileInputStream(_props.getProperty("server.keyfile")), passphrase);
      kmf.init(ks, _props.getProperty("server.key.passphrase").toCharArray());
      ctx.init(kmf.getKeyManagers(), null, null);
      ssf = ctx.getServerSocketFactory();
      return ssf;
    } else {
      return ServerSocketFactory.getDefault();
    }
  }

  /**
   * Collects lines until a blank line, end of stream or _maxHeaders lines; the request line counts
   * toward the limit. With a limit of 3 the request line and two headers are kept, and the fourth
   * line is read and dropped before the loop ends.
   */
  private LinkedList _readHeaderList(Socket client, BufferedReader br) throws Exception {
    LinkedList l = new LinkedList();
    String s;
    while ((s=br.readLine())!=null){
      if (l.size()<_maxHeaders){
        _debug("READ: "+s);
        if (s.compareTo("")==0){
          break;
        } else {
          l.add(s);
        }
      } else {
        break;
      }
    }
    return l;
  }

  /**
   * Returns the value of the first header whose name matches case-insensitively, with leading
   * whitespace removed; "Content-Length:   42" gives "42", an empty value gives "", and an absent
   * header gives null.
   */
  private String _headerValue(LinkedList headerList, String headerName){
    Iterator it = headerList.iterator();
    String header, name, ret=null;
    while (it.hasNext()){
      header = it.next().toString();
      int i = header.indexOf(':');
      if (i<0){
        continue;
      }
      name = header.substring(0,i);
      if (name.equalsIgnoreCase(headerName)){
        i++;
        while (i <header.length()){
          if (Character.isWhitespace(header.charAt(i))){
            i++;
          } else {
            break;
          }
        }
        if (i<header.length()){
          ret = header.substring(i);
        } else {
          ret = "";
        }
        break;
      }
    }
    return ret;
  }

  /**
   * Returns the second whitespace-separated token of the request line: "GET /index.html?x=1
   * HTTP/1.0" gives "/index.html?x=1"; a line without a second token gives "".
   */
  private String _getPath(String method){
    int index=0, index2;
    while ((index<method.length())&&(!Character.isWhitespace(method.charAt(index)))){
      index++;
    }
    while ((index<method.length())&&(Character.isWhitespace(method.charAt(index)))){
      index++;
    }
    index2 = index;
    while ((index2<method.length())&&(!Character.isWhitespace(method.charAt(index2)))){
      index2++;
    }
    return method.substring(index,index2);
  }

  /**
   * Rejects any path containing "..", prefixes the document root and maps a directory to
   * server.default.document, adding a '/' when needed. With root "/www", path "/docs" naming a
   * directory and default "index.html", the result is "/www/docs/index.html" if that file exists,
   * otherwise null.
   */
  private String _translatePath(String path){
    if (path.indexOf("..")>=0){
      return null;
    }
    String f = _docRoot+path;
    File ff = new File(f);
    if (ff.isDirectory()){
      if (f.charAt(f.length()-1)!='/'){
        f = f+'/';
      }
      f = f+_props.getProperty("server.default.document");
      ff = new File(f);
    }
    if (ff.exists()){
      return f;
    } else {
      return null;
    }
  }

  /**
   * Paths starting with /servlet/ name a class directly; the cache lookup, creation and reload all
   * happen under _servletTable's monitor. Other paths are checked against the bindings, and the
   * first match is resolved as /servlet/<class>.
   */
  private Servlet _findServlet(String path) throws Exception {
    if (path.indexOf("/servlet/")==0){
      String servletName = path.substring("/servlet/".length());
      synchronized (_servletTable){
        Servlet servlet = (Servlet)_servletTable.get(servletName);
        if (servlet==null){
          Class servletClass;
          try {
            // Passing false defers static initialization until an instance is created; a fresh
            // loader is used because each loader can define a class name at most once.
            servletClass = Class.forName(servletName, false, new ServletClassLoader(this));
          } catch (ClassNotFoundException cnfe){
            return null;
          }
          // a class that is no servlet is neither initialized nor instantiated
          if (!Servlet.class.isAssignableFrom(servletClass)){
            return null;
          }
          servlet = (Servlet)servletClass.newInstance();
          servlet.init(new ConfigImpl(new ContextImpl(servletName, _props.getProperty(servletName+".initParameters"))));
          _servletTable.put(servletName, servlet);
          // The timestamp is taken from the loader that actually defined the class, which may be
          // the parent.
          HttpServlet hs = (HttpServlet)servlet;
          ClassLoader cl = hs.getClass().getClassLoader();
          URL classURL = cl.getResource(servletName.replace('.', '/')+".class");
          long lm = new File(classURL.getFile()).lastModified();
          _servletLastMod.put(servletName, new Long(lm));
          return servlet;
        } else {
          HttpServlet hs = (HttpServlet)servlet;
          // A fresh loader is made for each check so that a reload can define the class again.
          ServletClassLoader cl = new ServletClassLoader(this);
          URL classURL = cl.getResource(servletName.replace('.', '/')+".class");
          long lm = new File(classURL.getFile()).lastModified();
          Long llm = (Long)_servletLastMod.get(servletName);
          if (lm>llm.longValue()){
            _debug2("RELOAD "+servletName+" SERVLET CLASS FILE");
            // The old instance is destroyed before its replacement exists, while _servletTable is
            // still locked.
            hs.destroy();
            // findClass is called directly, so the class is defined from the current file bytes
            // instead of going through the parent first.
            servlet = (Servlet)cl.findClass(servletName).newInstance();
            servlet.init(new ConfigImpl(new ContextImpl(servletName, _props.getProperty(servletName+".initParameters"))));
            _servletTable.put(servletName, servlet);
            _servletLastMod.put(servletName, new Long(lm));
          }
          return servlet;
        }
      }
    } else {
      // A binding to a class that is not a servlet yields null, which _handleClient answers with a
      // 500 "No such servlet" page.
      for (int i = 0;i<_servletBindingArray.length;i++){
        if (_servletBindingArray[i]._isMatch(path)){
          return _findServlet("/servlet/"+_servletBindingArray[i]._className);
        }
      }
    }
    // Reached only for paths outside /servlet/ with no matching binding; the /servlet/ branch
    // always returns inside.
    return _fileServlet;
  }

  /**
   * Keeps the filters whose pattern spans the whole path, in configuration order; both iterators
   * advance together because the lists have the same length.
   */
  private LinkedList _getFilterList(String path){
    LinkedList filterList = new LinkedList();
    Iterator it = _filterList.iterator();
    Iterator it2 = _patternList.iterator();
    while (it.hasNext()){
      Filter f = (Filter)it.next();
      RE p = (RE)it2.next();
      REMatch m;
      if ((m=p.getMatch(path))!=null){
        if ((m.getStartIndex()==0)&&(m.getEndIndex()==path.length())){
          filterList.add(f);
        }
      }
    }
    return filterList;
  }

  /**
   * Handles one connection: reads the header lines, builds the request and response, runs the
   * filter chain or the servlet, and turns failures into a 500 page when nothing has been sent
   * yet.
   */
  private void _handleClient(Socket client) throws Exception {
    // Reads blocking longer than _timeout milliseconds throw, which ends handling of this
    // connection.
    client.setSoTimeout(_timeout);
    // Turns lingering off, so close returns at once.
    client.setSoLinger(false, 0);

    LinkedList headerList;
    java.io.InputStream in = client.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    headerList = _readHeaderList(client, br);
    // With no lines, for instance when the client closes at once, nothing is written and the
    // Handler just closes the socket.
    if (headerList.size()>0){
      String method = headerList.get(0).toString(), path;
      path = _getPath(method);
      String queryString = null;
      // Splits at the first '?': "/a?x=1" gives path "/a" and query "x=1", while "/a?" gives path
      // "/a" and a null query.
      int i = path.indexOf('?');
      if (i>=0){
        if (i+1<path.length()){
          queryString = path.substring(i+1);
        }
        path = path.substring(0,i);
      }
      // Filters are matched against the path without its query string.
      LinkedList filterList = _getFilterList(path);
      RequestImpl request = new RequestImpl(this, client, headerList, method, path, queryString, br);
      ResponseImpl response = new ResponseImpl(this, client, request);
      if (filterList.size()==0){
        Servlet servlet = _findServlet(path);
        if (servlet!=null){
          try {
            servlet.service(request, response);
            // flushBuffer commits even when the servlet wrote nothing, so the status and headers
            // always go out after a successful call; the access time is then stamped on the
            // session object.
            response.flushBuffer();
            HttpSessionImpl session = (HttpSessionImpl)request.getSession();
            if (session!=null){
              synchronized (session){
                session._lastAccessedDate = new Date();
              }
            }
          } catch (Throwable servletError){
            servletError.printStackTrace();
            _servletLogFile.log("httpd", "Servlet exception", servletError);
            // If part of the response is already sent, no error page can follow and the client
            // gets what was written.
            if (!response._isCommitted){
              response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, path+": Servlet exception.  Check log file.");
            }
          }
        } else {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, path+": No such servlet");
        }
      } else {
        // The chain flushes after each filter and after the servlet, so no extra flush is needed
        // on this path.
        FilterChain chain = new FilterChainImpl(filterList, path);
        try {
          chain.doFilter(request, response);
          HttpSessionImpl session = (HttpSessionImpl)request.getSession();
          if (session!=null){
            synchronized (session){
              session._lastAccessedDate = new Date();
            }
          }
        } catch (Throwable filterError){
          filterError.printStackTrace();
          _servletLogFile.log("httpd", "Filter exception", filterError);
          if (!response._isCommitted){
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, path+": Filter exception.  Check log file.");
          }
        }
      }
    }
  }

  /**
   * Loads the properties, then settings, bindings, the listening socket (bound here), error page,
   * log, file servlet and filters. server.session.management, server.ifAddress and server.type
   * must be set, and a missing numeric property throws NumberFormatException.
   */
  public httpd(String propFileName) throws Exception {
    _dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    _cookieDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    _servletLastMod = new Hashtable();
    _propFileName = propFileName;
    FileInputStream fin = new FileInputStream(propFileName);
    _props = new Properties();
    _props.load(fin);
    fin.close();
    _maxHeaders = Integer.parseInt(_props.getProperty("server.max.headers"));
    _timeout = Integer.parseInt(_props.getProperty("server.timeout"));
    _docRoot = _props.getProperty("server.document.root");
    _debugMode = (Boolean.valueOf(_props.getProperty("server.debug.mode")).booleanValue());
    _debugMode2 = (Boolean.valueOf(_props.getProperty("server.debug2.mode")).booleanValue());
    // Only the exact value "file" enables file sessions; any other value keeps sessions in memory.
    if (_props.getProperty("server.session.management").compareTo("file")==0){
      _sessionManagement = true;
    } else {
      _sessionManagement = false;
    }
    _sessionSaveDir = _props.getProperty("server.session.save.dir");

    // Patterns are compiled now, so an invalid expression stops startup.
    _servletBindingArray = new ServletBinding[Integer.parseInt(_props.getProperty("servlet.n"))];
    for (int i = 1;i<=_servletBindingArray.length;i++){
      _servletBindingArray[i-1] = new ServletBinding(_props.getProperty("servlet."+i+".pattern"), _props.getProperty("servlet."+i+".class"));
    }

    ServerSocketFactory ssf = _getServerSocketFactory(_props.getProperty("server.type"));
    String addr = _props.getProperty("server.ifAddress");
    // "ANY" binds every local address; any other value is resolved as a host name or literal
    // address.
    if (addr.compareTo("ANY")==0){
      _svr = ssf.createServerSocket(Integer.parseInt(_props.getProperty("server.port")), Integer.parseInt(_props.getProperty("server.backlog")));
    } else {
      _svr = ssf.createServerSocket(Integer.parseInt(_props.getProperty("server.port")), Integer.parseInt(_props.getProperty("server.backlog")), InetAddress.getByName(addr));
    }
    _errorPage = new TemplateWebPage();
    _errorPage.loadTemplate(_props.getProperty("server.error.page"));
    _servletTable = new Hashtable();
    _servletLogFile = new LogFile(_props.getProperty("server.servlet.log.file"));

    _fileServlet = new FileServlet(this);
    // The file servlet's context is named by its class name and has no init parameters.
    _fileServlet.init(new ConfigImpl(new ContextImpl(_fileServlet.getClass().getName(), null)));
    // Filters are loaded last and each is initialized at once.
    _loadFilters();
  }

  /**
   * Must be called once after construction; it starts the workers and then keeps the calling
   * thread in the cleanup loop until the stop flag is set.
   */
  public void run(){
    int i;
    boolean printStats;

    _debug2("httpd.run()");

    // The pool must exist before the accepter threads start, because they post tasks to it.
    _threadPool = new ThreadPool(
            Integer.parseInt(_props.getProperty("server.min.handler.thread.pool.size"))
            ,Integer.parseInt(_props.getProperty("server.max.handler.thread.pool.size"))
            ,new Long(_props.getProperty("server.handler.thread.timeout"))
            ,Integer.parseInt(_props.getProperty("server.connection.queue.max.size"))
            );
    // server.accept.thread.pool.size threads share the listening socket.
    _accepterThreadArray = new AccepterThread[Integer.parseInt(_props.getProperty("server.accept.thread.pool.size"))];
    for (i=0;i<_accepterThreadArray.length;i++){
      AccepterThread at = new AccepterThread(this);
      _accepterThreadArray[i] = at;
      at.start();
    }
    // The interval is in seconds; sleep takes milliseconds, hence the factor 1000.
    int sleepN = Integer.parseInt(_props.getProperty("server.run.clean.thread.every"));
    printStats = (Boolean.valueOf(_props.getProperty("server.print.thread.pool.stats")).booleanValue());
    while (_isRunning()){
      try {
        // An interrupt only cuts the current sleep short.
        Thread.sleep(sleepN*1000);
      } catch (InterruptedException ie){
      }
      //--- Scan session table and invalidate old sessions ---//
      if (_sessionManagement){
        // The id is the file name up to its first dot, so "<id>.dat" gives "<id>"; names without a
        // dot are skipped.
        File dir = new File(_sessionSaveDir);
        String[] sessionFileArray = dir.list();
        for (i=0;i<sessionFileArray.length;i++){
          File f = new File(_sessionSaveDir+"/"+sessionFileArray[i]);
          if (!f.isDirectory()){
            String id = sessionFileArray[i];
            int index = id.indexOf('.');
            if (index>=0){
              id = id.substring(0,index);
              _debug2("CHECKING VALIDITY OF SESSION ID="+id);
              ReadWriteLock rwLock;
              synchronized (_sessionReadWriteLockTbl){
                rwLock = (ReadWriteLock)_sessionReadWriteLockTbl.get(id);
                if (rwLock==null){
                  rwLock = new ReadWriteLock();
                  _sessionReadWriteLockTbl.put(id, rwLock);
                }
              }
              try {
                SessionData sd;
                // The file is read under the read lock, and only if the session is expired is the
                // write lock taken to delete it.
                rwLock.readLock();
                try {
                  FileInputStream fin = new FileInputStream(f);
                  try {
                    BufferedInputStream bin = new BufferedInputStream(fin);
                    ObjectInputStream oin = new ObjectInputStream(bin);
                    sd = (SessionData)oin.readObject();
                  } finally {
                    fin.close();
                  }
                } finally {
                  rwLock.readUnlock();
                }
                // Elapsed time is cut to whole seconds; the session expires when that reaches the
                // interval. Example: interval 1800 and last access 1800500 ms ago give 1800
                // seconds, so the file is deleted.
                long dif = (new Date()).getTime()-sd.lastAccessedDate.getTime();
                dif/=1000;
                // a negative interval: the session never expires
                if ((sd.maxInactiveInterval>=0)&&(dif>=sd.maxInactiveInterval)){
                  _debug2("Invalidation of session id="+sd.id);
                  rwLock.writeLock();
                  try {
                    f.delete();
                    synchronized (_sessionReadWriteLockTbl){
                      // Removing the lock entry lets a later request for the id start with a fresh
                      // lock.
                      _sessionReadWriteLockTbl.remove(id);
                    }
                  } finally {
                    rwLock.writeUnlock();
                  }
                }
              } catch (Throwable th){
                _servletLogFile.log(null, "Unable to read session file ("+_sessionSaveDir+"/"+sessionFileArray[i]+")!", th);
              }
            }
          }
        }
      } else {
        // After each removal the enumeration is abandoned and restarted, so the table is never
        // changed while it is being walked; the loop ends after a pass that finds nothing to
        // expire.
        synchronized (_sessionTbl){
          while (true){
            Enumeration vals = _sessionTbl.elements();
            boolean found = false;
            while (vals.hasMoreElements()){
              HttpSessionImpl session = (HttpSessionImpl)vals.nextElement();
              synchronized (session){
                long dif = (new Date()).getTime()-session._lastAccessedDate.getTime();
                dif/=1000;
                if ((session._maxInactiveInterval>=0)&&(dif>=session._maxInactiveInterval)){
                  _debug2("Invalidation of session id="+session._id);
                  // Clearing the flag makes any handler still holding this session get
                  // IllegalStateException from its accessors.
                  session._valid = false;
                  _sessionTbl.remove(session._id);
                  found = true;
                  break;
                }
              }
            }
            if (!found){
              break;
            }
          }
        }
      }
      // Printed once per cleanup cycle when server.print.thread.pool.stats is true.
      if (printStats){
        System.out.print(_threadPool.getStats().toString()+"\n");
      }
    }
  }

  /**
   * Static entry point for stopping the running server through _stop.
   */
  public static void stopApplication(){
    _stop();
  }

  public static void main(String[] args){
    // Publishes the name of the static stop method under the system property shutdown.method.
    System.getProperties().put("shutdown.method", "stopApplication");
    if (args.length!=1){
      System.out.println("Usage: httpd <properties file>");
      System.exit(1);
    }
    try {
      // Any construction failure is printed and the process exits with status 1.
      _server = new httpd(args[0]);
    } catch (Throwable th){
      th.printStackTrace();
      System.exit(1);
    }
    // run keeps the main thread in the cleanup loop until the stop flag is set.
    _server.run();
  }
}
