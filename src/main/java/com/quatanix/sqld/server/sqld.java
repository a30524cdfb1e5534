/*
 * A multi-threaded SQL server. The constructor reads a properties file, opens the listening
 * socket, registers database implementation classes and loads each configured database, requiring
 * one named masterdb; it then builds a thread pool. run accepts connections and posts each one to
 * the pool as a HandlerTask. A HandlerTask authenticates the client against masterdb's Users table
 * and passes each semicolon-terminated statement to SQLParser along with an SQLDContext. The
 * context holds the session's current database and read/write flags, checked against masterdb's
 * Access table. It also shares a server-wide results table in which IDs are reserved with a
 * placeholder, filled by registerResults and taken by acquireResults.
 */
package com.quatanix.sqld.server;

import com.quatanix.sqld.SQLParser;
import com.quatanix.sqld.db.Curser;
import com.quatanix.sqld.db.DBException;
import com.quatanix.sqld.db.Database;
import com.quatanix.sqld.db.DatabaseFactory;
import com.quatanix.sqld.db.DatabaseImplManager;
import com.quatanix.sqld.db.SQLExpression;
import com.quatanix.sqld.db.SQLFunctions;
import com.quatanix.sqld.db.Table;
import com.quatanix.sqld.db.UserContext;
import com.quatanix.util.ThreadPool;

import cryptix.provider.Cryptix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class sqld implements Runnable {
   private ServerSocket _svr;
   private Properties _props;
   /**
    * Keys are lowercased database names, so any lookup must lowercase its name first.
    */
   private Hashtable _databaseTable;
   private Database _masterDB;
   /**
    * Maps a result-set ID to a bare placeholder Object until registerResults stores the real
    * value; acquireResults only returns a Curser or an Exception.
    */
   private Hashtable _resultsTable;
   /**
    * Maps each issued ID to the name of the database that was current when the ID was made, so
    * acquireResults can check read access against that database.
    */
   private Hashtable _resultsSourceTable = new Hashtable();
   private ThreadPool _threadPool;
   private static final SecureRandom _random = new SecureRandom();
   
   private void _debug(String msg) {
      System.out.println(msg);
   }
   
   /**
    * Settings are read as 1-based indexed keys, e.g. database.impl.n=2 reads database.impl.1.* and
    * database.impl.2.*. A missing or non-numeric setting throws out of the constructor, and main
    * then prints it and ends.
    */
   public sqld(String propFileName) throws Exception {
      _resultsTable = new Hashtable();

      FileInputStream fin = new FileInputStream(propFileName);
      BufferedInputStream bin = new BufferedInputStream(fin);
      _props = new Properties();
      _props.load(bin);
      fin.close();
      
      // Create the server-listener socket
      _svr = new ServerSocket(
         Integer.parseInt(_props.getProperty("server.port")),
         Integer.parseInt(_props.getProperty("server.backlog")),
         InetAddress.getByName(_props.getProperty("server.bindAddress")));
      
      // Load all of the data files
      _databaseTable = new Hashtable();
      
      // Load database implementations
      int n = Integer.parseInt(_props.getProperty("database.impl.n"));
      String name;
      for (int i = 1; i <= n; i++) {
         name = _props.getProperty("database.impl." + i + ".name");
         String className = _props.getProperty("database.impl." + i + ".class");
         Class clazz = Class.forName(className);
         DatabaseImplManager.registerImpl(name, clazz);
      }
      
      // Load databases
      n = Integer.parseInt(_props.getProperty("database.n"));
      for (int i = 1; i <= n; i++) {
         name = _props.getProperty("database." + i + ".name");
         // Lowercased so that changeCurrentDatabase, which lowercases its argument, and the
         // masterdb lookup below both find the entry whatever case the file uses.
         name = name.toLowerCase();
         String dir = _props.getProperty("database." + i + ".dir");
         String type = _props.getProperty("database." + i + ".type");
         type.toLowerCase();
         
         _debug("LOADING-DATABASE(" + name + "," + dir + "," + type + ")");
         
         Database db = DatabaseFactory.getDatabase(type, name, dir);
         if (db == null) {
            throw new DBException("Unable to load database:\n   Database type: " + type + "\n   For database: " + name + "\n   In directory: " + dir);
         }
         _databaseTable.put(name, db);
      }
      
      // Authentication and every access check read tables from this database, so the server
      // refuses to start without it.
      _masterDB = (Database)_databaseTable.get("masterdb");
      if (_masterDB == null) throw new DBException("No master database found!");
      
      _threadPool = new ThreadPool(
         Integer.parseInt(_props.getProperty("server.threadPool.min")),
         Integer.parseInt(_props.getProperty("server.threadPool.max")),
         new Long(_props.getProperty("server.threadPool.timeout")),
         Integer.parseInt(_props.getProperty("server.threadPool.maxQueue")));
   }
   
   class HandlerTask implements Runnable {
      private String _username;
      private Socket _sock;
      
      /**
       * Guarded by _killLock and checked before each command is read, so setting it ends the
       * session after the statement in progress.
       */
      private boolean _killSwitch = false;
      private Object _killLock = new Object();
      
      private void _killThread() {
         synchronized (_killLock) {
            _killSwitch = true;
         }
      }
      private boolean _killed() {
         synchronized (_killLock) {
            return _killSwitch;
         }
      }
      
      /**
       * The UserContext given to the parser for one connection. _db starts null and _read/_write
       * start false until changeCurrentDatabase grants access.
       */
      public class SQLDContext implements UserContext {
         private Database _db = null;
         private boolean _exited = false;
         private PrintStream _printer;
         private boolean _read = false;
         private boolean _write = false;
         private BufferedInputStream _bin;
         
         private SQLDContext(PrintStream printer, BufferedInputStream bin) {
            _printer = printer;
            _bin = bin;
         }
         
         public ThreadPool threadPool() { return _threadPool; }
         
         /**
          * Reads from the same buffered stream as the command loop, so a statement can consume
          * further client input. An IOException is reported as null, just like end of stream.
          */
         public String readLine() {
            try {
               return HandlerTask.this.readCommand(_bin);
            } catch (IOException ioe) {
               return null;
            }
         }
         
         public String username() { return _username; }
         public Database currentDatabase() { return _db; }
         
         /**
          * Scans Access rows in table order, and the first row whose lowercased username and
          * dbname patterns both LIKE-match decides the result. For example, with rows
          * ('a%','sales',false,false) then ('%','%',true,true), user alice asking for sales stops
          * at the first row and is refused. On refusal, _db, _read and _write keep their previous
          * values.
          */
         public boolean changeCurrentDatabase(String dbName) {
            dbName = dbName.toLowerCase();
            Object o = _databaseTable.get(dbName);
            if (o == null) return false;
            
            // Check access rights:
            Table access = _masterDB.getTable("Access");
            Curser curser = access.getNewCurser();
            
            boolean hasAccess = false;
            String lowUN = _username.toLowerCase();
            while (curser.next()) {
               if (SQLExpression.like(lowUN, ((String)curser.getValue("username")).toLowerCase())) {
                  if (SQLExpression.like(dbName, ((String)curser.getValue("dbname")).toLowerCase())) {
                     String r = (String)curser.getValue("readAccess");
                     String w = (String)curser.getValue("writeAccess");
                     if ((r.equalsIgnoreCase("true")) || (w.equalsIgnoreCase("true"))) {
                        hasAccess = true;
                        // Boolean's String constructor yields true only for "true" in any case,
                        // matching the equalsIgnoreCase test above.
                        _read = (new Boolean(r)).booleanValue();
                        _write = (new Boolean(w)).booleanValue();
                     }
                     break;
                  }
               }
            }
            curser.close();
                        
            if (!hasAccess) return false;
            
            _db = (Database)o;
            return true;
         }
         
         // The databases changeCurrentDatabase would open; the current one stays as it was.
         public String[] databaseNames() {
            // Each successful probe overwrites the flags, so all three are saved here and restored
            // after the loop; names come in Hashtable order, unsorted.
            Database db = _db;
            boolean read = _read, write = _write;
            Vector names = new Vector();
            for (Enumeration e = _databaseTable.keys(); e.hasMoreElements();) {
               String name = (String)e.nextElement();
               if (changeCurrentDatabase(name)) names.add(name);
            }
            _db = db;
            _read = read;
            _write = write;
            return (String[])names.toArray(new String[0]);
         }
         
         // Get a unique, 50 character alphanumeric key
         public String getNextResultSetID() {
            // The key is 'A' followed by 49 characters drawn from the 62 in choices. The check and
            // the reservation happen under one lock on _resultsTable, so two sessions cannot claim
            // the same key. _db must already be set, because its name is recorded for the later
            // access check.
            boolean found;
            String key;
            String choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            do {
               StringBuffer keyBuf = new StringBuffer();
               keyBuf.append('A');
               for (int i = 0; i < 49; i++) {
                  keyBuf.append(choices.charAt(_random.nextInt(choices.length())));
               }
               key = keyBuf.toString();
               synchronized (_resultsTable) {
                  if (_resultsTable.get(key) == null) {
                     found = false;
                     _resultsTable.put(key, new Object());
                     synchronized (_resultsSourceTable) {
                        _resultsSourceTable.put(key, _db.name());
                     }
                  } else found = true;
               }
            } while (found);
            
            return key;
         }
         
         /**
          * Replaces the placeholder and notifies on the old value, waking an acquireResults that
          * waits on it. For an ID never issued, put returns null, so no notify happens. Such an ID
          * also has no source entry, so acquireResults returns null for it.
          */
         public void registerResults(String id, Object results) {
            Object ref = null;
            synchronized (_resultsTable) {
               ref = _resultsTable.put(id, results);
            }
            if (ref != null) {               
               synchronized (ref) {
                  ref.notify();
               }
            }
         }
         
         public boolean exited() { return _exited; }
         
         public void exit() { _exited = true; }
         public PrintStream out() { return _printer; }
         public boolean readAccess() { return _read; }
         public boolean writeAccess() { return _write; }
         
         /**
          * Returns null when the ID is unknown or when the first matching Access row for the
          * source database lacks read access. Otherwise it loops, waiting on the placeholder until
          * a Curser or an Exception is stored. Both table entries are removed before returning, so
          * each ID can be acquired only once and a second call returns null.
          */
         public Object acquireResults(String id) {
            String dbname;
            synchronized (_resultsSourceTable) {
               dbname = (String)_resultsSourceTable.get(id);
            }
            if (dbname == null) return null;
                        
            // Check access rights:
            Table access = _masterDB.getTable("Access");
            Curser curser = access.getNewCurser();            
            boolean hasAccess = false;
            String lowUN = _username.toLowerCase();
            while (curser.next()) {
               if (SQLExpression.like(lowUN, ((String)curser.getValue("username")).toLowerCase())) {
                  if (SQLExpression.like(dbname, ((String)curser.getValue("dbname")).toLowerCase())) {                  
                     String r = (String)curser.getValue("readAccess");
                     if (r.equalsIgnoreCase("true")) {
                        hasAccess = true;
                     }
                     break;
                  }
               }
            }
            curser.close();
            if (!hasAccess) return null;
            
            boolean found;
            Object ref;
            do {
               found = false;
               synchronized (_resultsTable) {
                  ref = _resultsTable.get(id);
               }
               // After stop swaps in an empty table and notifies the placeholder, this lookup
               // finds nothing, and the waiting caller gets null.
               if (ref == null) return null;
                     
               if (ref instanceof Exception) {
                  found = true;
               }
               else if (ref instanceof Curser) {
                  found = true;
               }
               else {
                  synchronized (ref) {
                     try {
                        // registerResults notifies under ref only after its put, so a table that
                        // still holds ref here means the notify is yet to come
                        if (_resultsTable.get(id) == ref) ref.wait();
                     } catch (InterruptedException ie) { }
                  }
               }
            } while (!found);
            
            synchronized (_resultsTable) {
               _resultsTable.remove(id);
            }
            synchronized (_resultsSourceTable) {
               _resultsSourceTable.remove(id);
            }
            return ref;
         }
      }
      
      HandlerTask(Socket client) {
         _sock = client;
      }
      
      /**
       * Each byte is appended as one char, up to and including the first ';'. For example, the
       * input "use db;" returns "use db;". If the stream ends first, any partial text is dropped
       * and null is returned.
       */
      String readCommand(InputStream in) throws IOException {
         StringBuffer buffer = new StringBuffer();
         int ch;
         while ((ch = in.read()) >= 0) {
            buffer.append((char)ch);
            if (ch == ';') break;
         }
         if (ch < 0) return null;
         return buffer.toString();
      }
      
      /**
       * The protocol is as follows: the server sends "Authentication", the client sends the
       * username and the password as two ';'-terminated commands, and the server answers "OK" on
       * success. From then on, each command is parsed against ctx.
       */
      public void run() {
         SQLDContext ctx = null;
         try {
            InputStream in = _sock.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);
            OutputStream out = _sock.getOutputStream();
            BufferedOutputStream bout = new BufferedOutputStream(out);
            PrintStream printer = new PrintStream(bout);
            ctx = new SQLDContext(printer, bin);
            printer.println("Authentication");
            printer.flush();
            
            _username = readCommand(bin);
            if (_username == null) return;
            _username = _username.trim();
            // A non-null readCommand result always ends in ';'. trim removes leading whitespace,
            // such as a newline left from the previous line, and this line drops the semicolon, so
            // "\nbob;" becomes "bob".
            _username = _username.substring(0, _username.length()-1);
            String password = readCommand(bin);
            if (password == null) return;
            password = password.trim();
            password = password.substring(0, password.length()-1);
            Table users = _masterDB.getTable("Users");
            Curser curser = users.getNewCurser();
            boolean found = false;
            while (curser.next()) {
               // The username must match exactly, including case, and the first row with that name
               // decides.
               if (((String)curser.getValue("username")).compareTo(_username) == 0) {
                  // crypt takes its salt from the first two characters of the stored hash
                  String stored = (String)curser.getValue("password");
                  // Hashing the supplied password with the stored value reproduces the stored hash
                  // only when the password is the same.
                  if (stored.compareTo(SQLFunctions.crypt(stored, password)) == 0) {
                     found = true;
                  }
                  break;
               }
            }
            curser.close();
            // A failed login returns without a message, and the finally block closes the socket.
            if (!found) return;
            printer.println("OK");
            printer.flush();
            String s;
            // A failing statement does not end the session. The client gets ERROR, the message, a
            // blank line and the end marker, and the next command is read.
            while (!_killed() && (s = readCommand(bin)) != null) {
               try {
                  SQLParser.parseStatement(s, ctx);
                  if (ctx.exited()) break;
               }
               catch (Throwable th) {
                  th.printStackTrace();
                  printer.println("ERROR");
                  printer.println(th.getMessage());
                  printer.println();
                  printer.println("~~~END-OF-ERROR-MESSAGE~~~");
                  printer.flush();
               }
            }
         }
         catch (Throwable th) {
            th.printStackTrace();
         }
         finally {
            try {
               _sock.close();
            } catch (IOException ioe) {}
            // Only the database current at disconnect is synced, and it is saved only if modified.
            if (ctx != null) {
               Database db = ctx.currentDatabase();
               if (db != null) {
                  db.sync();
                  if (db.modified()) db.save();
               }
            }
         }
      }
   }
   
   /**
    * Prints the pool's statistics every two seconds for as long as the process runs, ignoring any
    * interruption of its sleep.
    */
   private static class StatThread extends Thread {
      private final sqld server;
      
      private StatThread(sqld server) {
         this.server = server;
      }
      
      public void run() {
         while (true) {
            System.out.println(server._threadPool.getStats().toString());
            try {
               Thread.sleep(2000);
            } catch (Throwable t) {}
         }
      }
   }
   
   /**
    * Runs on the calling thread. Errors from accept or from posting a task are printed, and
    * accepting continues until stop closes the socket, which makes accept throw and ends the loop.
    */
   public void run() {
      Socket client;
      HandlerTask task;
      
      new StatThread(this).start();
      
      // Run the SQLD:
      do {
         try {
            client = _svr.accept();
            task = new HandlerTask(client);
            _threadPool.postTaskForExecution(task);
         } catch (Throwable t) {        
            t.printStackTrace();
         }
      } while (!_svr.isClosed());
   }
   
   /**
    * The pool is stopped first and the socket closed to end the accept loop. The databases are
    * then closed under the table lock, and the table is replaced with an empty one.
    */
   public void stop() {
      _threadPool.stop();    
      try { _svr.close(); } catch (IOException ioe) {}
      
      Enumeration enumeration;
      synchronized (_databaseTable) {
         enumeration = _databaseTable.keys();
         while (enumeration.hasMoreElements()) {
            Database db = (Database)_databaseTable.get(enumeration.nextElement());
            db.close();
         }
         _databaseTable = new Hashtable();
      }
      
      // The table is swapped first and its placeholders notified outside its lock, since a FETCH
      // reads the table while it holds a placeholder.
      Hashtable results;
      synchronized (_resultsTable) {
         results = _resultsTable;
         _resultsTable = new Hashtable();
      }
      enumeration = results.keys();
      while (enumeration.hasMoreElements()) {
         Object o = results.get(enumeration.nextElement());
         // Cursers are closed, and every entry is notified so that a waiting acquireResults wakes,
         // finds its ID absent from the new table and returns null.
         if (o instanceof Curser) ((Curser)o).close();
         synchronized (o) {
            o.notify();
         }
      }
   }
   
   public static void main(String[] args) {
      sqld svr;
      // The security provider is registered before the server is built, ahead of any use of the
      // cryptography library.
      Security.addProvider(new Cryptix());
      
      if (args.length != 1) {
         System.err.println("Usage: com.quatanix.sqld.server.sqld <properties file name>");
         System.exit(1);
      }
      try {
         svr = new sqld(args[0]);
         // run blocks here serving clients. Any startup failure is printed by the catch, and no
         // server runs.
         svr.run();
      }
      catch (Throwable t) {
         t.printStackTrace();
      }
   }
}
