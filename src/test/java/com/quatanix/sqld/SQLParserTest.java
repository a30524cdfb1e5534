/*
 * Copies sqld/data into a temporary folder and points every .dir setting of sqld/sqld.properties
 * at the copy, with port 2012. It then starts sqld on a daemon thread and talks to it over sockets
 * through Client. A client reads the Authentication line, sends user;password; and keeps the reply
 * line, then sends statements ending in ';'. ask reads one answer, and query turns a RESULTS id
 * into a FETCH. Tests share the server and its data; some stop it and call run again, which reuses
 * the same properties file.
 */
package com.quatanix.sqld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatanix.sqld.db.SQLExpression;
import com.quatanix.sqld.server.sqld;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * sqld over its socket, started as its main starts it, on a copy of the sample data.
 */
public class SQLParserTest {
   private static File _props;
   private static sqld _server;

   @BeforeClass
   public static void start() throws Exception {
      Path dir = Files.createTempDirectory("sqld");
      Path data = new File("sqld/data").toPath();
      // Files.walk also yields folders. Only files are copied, each after its parent folders are
      // made in the copy.
      for (Iterator it = Files.walk(data).iterator(); it.hasNext();) {
         Path p = (Path)it.next();
         if (p.toFile().isFile()) {
            Files.createDirectories(dir.resolve(data.relativize(p)).getParent());
            Files.copy(p, dir.resolve(data.relativize(p)));
         }
      }
      Properties props = new Properties();
      props.load(new FileInputStream("sqld/sqld.properties"));
      props.setProperty("server.port", "2012");
      for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
         String key = (String)it.next();
         // Only .dir values change: a value such as sqld/data/TestDB becomes the temporary folder
         // followed by /TestDB.
         if (key.endsWith(".dir")) props.setProperty(key, props.getProperty(key).replace("sqld/data", dir.toString()));
      }
      _props = dir.resolve("sqld.properties").toFile();
      props.store(new FileOutputStream(_props), null);
      run();
   }

   private static void run() throws Exception {
      // After stop() the old socket is released once its accept loop has left, so a restart waits
      for (int i = 0; ; i++) {
         try {
            _server = new sqld(_props.getPath());
            break;
         } catch (java.net.BindException e) {
            // Gives up after 51 tries, about 5 seconds of sleeps, and rethrows the last
            // BindException.
            if (i == 50) throw e;
            Thread.sleep(100);
         }
      }
      Thread t = new Thread(_server);
      // A daemon thread, so a server left running does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
   }

   @AfterClass
   public static void stop() {
      _server.stop();
   }

   private static class Client {
      Socket sock;
      BufferedReader in;
      OutputStream out;
      /**
       * Holds the reply to the credentials: OK when they are accepted, or null when the server
       * closes the connection instead, as for a wrong password.
       */
      String login;

      Client(String user, String password) throws Exception {
         sock = new Socket("127.0.0.1", 2012);
         in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
         out = sock.getOutputStream();
         assertEquals("Authentication", in.readLine());
         // User and password each end in ';' with no newline.
         out.write((user + ";" + password + ";").getBytes());
         login = in.readLine();
      }

      // One answer: an OK or RESULTS line, a result block or an error block
      String ask(String command) throws Exception {
         out.write(command.getBytes());
         StringBuffer buf = new StringBuffer();
         String line;
         while ((line = in.readLine()) != null) {
            buf.append(line).append('\n');
            // An answer ends at an OK or RESULTS line, at END after a result block, or at the ~~~
            // line that closes an error block. If the server closes the connection, the text read
            // so far is returned, which is empty after QUIT.
            if (line.startsWith("OK") || line.startsWith("RESULTS ") || line.equals("END") || line.startsWith("~~~")) break;
         }
         return buf.toString();
      }

      String query(String select) throws Exception {
         String id = ask(select);
         assertTrue(id, id.startsWith("RESULTS "));
         // substring(8) drops "RESULTS " and trim drops the newline that ask kept, so "RESULTS
         // 3\n" becomes "FETCH 3;".
         return ask("FETCH " + id.substring(8).trim() + ";");
      }
   }

   private static Client root(String db) throws Exception {
      Client c = new Client("root", "a");
      // USE answers OK 0 on success; root can open every database used here.
      assertEquals("OK 0\n", c.ask("USE " + db + ";"));
      return c;
   }

   @Test
   public void loginNeedsThePassword() throws Exception {
      assertEquals("OK", new Client("root", "a").login);
      // testuser's password is a, as accessFollowsTheAccessTable shows, so b is refused.
      assertNull(new Client("testuser", "b").login);
   }

   @Test
   public void loginTakesTheSaltOfTheStoredHash() throws Exception {
      Client c = root("masterdb");
      // The stored hash is made with salt xy, so logging in with b works only if the server hashes
      // the given password with the salt taken from the stored value.
      assertEquals("OK 1\n", c.ask("INSERT INTO Users VALUES ('salted', '" + com.quatanix.sqld.db.SQLFunctions.crypt("xy", "b") + "');"));
      assertEquals("OK", new Client("salted", "b").login);
   }

   @Test
   public void stoppedServerLeavesItsAcceptLoop() throws Exception {
      // stop must make the stopped server's accept loop return, so a fresh thread running it ends
      // within 5 seconds. run restarts the server before the assertion, so later tests have one
      // even if this check fails.
      stop();
      Thread loop = new Thread(_server);
      loop.start();
      loop.join(5000);
      boolean ended = !loop.isAlive();
      run();
      assertTrue(ended);
   }

   @Test
   public void selectFiltersComputesAndSorts() throws Exception {
      Client c = root("TestDB");
      // A result block lists COLUMNS n, one name\ttype line per column, then ROW with a V-prefixed
      // line per value, and ends with END. STATE DESC puts WA before CA.
      assertEquals("COLUMNS 2\nZIP_CODE\tTEXT\nSTATE\tTEXT\nROW\nV98101\nVWA\nROW\nV94103\nVCA\nEND\n",
         c.query("SELECT ZIP_CODE, STATE FROM zipcodes WHERE STATE LIKE '%a%' OR ZIP_CODE > '9' ORDER BY STATE DESC;"));
      // Left to right, 10-4-3+-(1+1) goes 6, 3, then 1, and 2*(3+1) is 8. An unnamed column takes
      // its source text, and 'it''s' reads as it's. x is true: -1.5 > 0.0 is false, its NOT is
      // true, and abs(-3) = 3 is true.
      assertEquals("COLUMNS 4\nd\tINT\n2*(3+1)\tINT\n'it''s'\tTEXT\nx\tBOOLEAN\nROW\nV1\nV8\nVit's\nVtrue\nEND\n",
         c.query("SELECT 10-4-3+-(1+1) AS d, 2*(3+1), 'it''s', NOT -1.5 > 0.0 AND JCALL('java.lang.Math','abs',-3) = 3 AS x FROM zipcodes WHERE ZIP_CODE = '10001';"));
   }

   @Test
   public void insertIntoSeveralTablesJoinedBySelect() throws Exception {
      Client c = root("Test2DB");
      // Bob is already in Person with zip 60601. After Zed and the zip row are added, the join
      // yields both people, with Zed first under Name DESC and columns named as written.
      assertEquals("OK 1\n", c.ask("INSERT INTO zipcodes (ZIP_CODE, STATE) VALUES ('60601', 'IL');"));
      assertEquals("OK 1\n", c.ask("INSERT INTO Person VALUES ('Zed', '60601');"));
      assertEquals("COLUMNS 3\nName\tTEXT\nPerson.Zip\tTEXT\nzipcodes.STATE\tTEXT\nROW\nVZed\nV60601\nVIL\nROW\nVBob\nV60601\nVIL\nEND\n",
         c.query("SELECT Name, Person.Zip, zipcodes.STATE FROM Person, zipcodes WHERE ZIP_CODE = Zip ORDER BY Name DESC;"));
      String all = c.query("SELECT * FROM Person, zipcodes;");
      // SELECT * over two tables names each column table.column, Person's two first, so 33 leaves
      // 31 for zipcodes.
      assertTrue(all, all.startsWith("COLUMNS 33\nPerson.Name\tTEXT\nPerson.Zip\tTEXT\nzipcodes.DETAIL_CD\tTEXT\n"));
   }

   @Test
   public void updateAndDeleteOnlyWhereCursersAllowThem() throws Exception {
      Client c = root("Test2DB");
      assertEquals("OK 0\n", c.ask("CREATE TABLE pets (name TEXT NOT NULL, age INT);"));
      c.ask("INSERT INTO pets VALUES ('Rex', 5);");
      c.ask("INSERT INTO pets VALUES ('Tom', 3);");
      // Rex goes from 5 to 6; then only Tom, at 3, is under 4 and deleted, leaving age 6.
      assertEquals("OK 1\n", c.ask("UPDATE pets SET age = age + 1 WHERE name = 'Rex';"));
      assertEquals("OK 1\n", c.ask("DELETE FROM pets WHERE age < 4;"));
      assertEquals("COLUMNS 1\nage\tINT\nROW\nV6\nEND\n", c.query("SELECT age FROM pets;"));
      c = root("TestDB");
      // TestDB's tables refuse UPDATE and DELETE, and the message gives the database name in lower
      // case.
      assertTrue(c.ask("DELETE FROM zipcodes;").startsWith("ERROR\nDatabase testdb does not support UPDATE or DELETE!"));
   }

   @Test
   public void tablesAndDropsSurviveARestartInEveryDatabaseType() throws Exception {
      String[] dbs = { "TestDB", "Test2DB", "BerkeleyDB" };
      for (int i = 0; i < dbs.length; i++) {
         Client c = root(dbs[i]);
         assertEquals("OK 0\n", c.ask("CREATE TABLE kept (name TEXT, n FLOAT);"));
         c.ask("INSERT INTO kept VALUES ('a\\b', 1.5);");
         c.ask("INSERT INTO kept (n) VALUES (-2);");
         // leaving a database saves it before the answer
         assertEquals("OK 0\n", c.ask("USE masterdb;"));
      }
      stop();
      run();
      for (int i = 0; i < dbs.length; i++) {
         // After the restart each database still has both rows. ORDER BY n puts the -2 row first,
         // stored as FLOAT -2.0, with its NULL name sent as a bare N line. The backslash in a\b
         // comes back doubled.
         assertEquals(dbs[i], "COLUMNS 2\nname\tTEXT\nn\tFLOAT\nROW\nN\nV-2.0\nROW\nVa\\\\b\nV1.5\nEND\n",
            root(dbs[i]).query("SELECT name, n FROM kept WHERE n < 10.0 ORDER BY n;"));
         Client c = root(dbs[i]);
         // DROP names the table Kept, so table names match regardless of case.
         assertEquals(dbs[i], "OK 0\n", c.ask("DROP TABLE Kept;"));
         assertFalse(dbs[i], c.ask("SHOW TABLES;").contains("kept"));
         assertTrue(dbs[i], c.ask("SELECT name FROM kept;").startsWith("ERROR"));
         c.ask("USE masterdb;");
      }
      // A second restart shows the drop was saved too, and the name can be created again as an
      // empty table.
      stop();
      run();
      for (int i = 0; i < dbs.length; i++) {
         Client c = root(dbs[i]);
         assertFalse(dbs[i], c.ask("SHOW TABLES;").contains("kept"));
         assertEquals("OK 0\n", c.ask("CREATE TABLE kept (name TEXT);"));
         assertEquals(dbs[i], "COLUMNS 1\nname\tTEXT\nEND\n", c.query("SELECT name FROM kept;"));
      }
   }

   @Test
   public void showCreateAndQuit() throws Exception {
      Client c = root("TestDB");
      assertEquals("OK 0\n", c.ask("CREATE TABLE gone (a BOOLEAN);"));
      assertTrue(c.ask("SHOW TABLES;").contains("ROW\nVgone\n"));
      // QUIT gets no reply before the stream ends, so ask returns an empty string.
      assertEquals("", c.ask("QUIT;"));
   }

   @Test
   public void errorsAnswerAndTheConnectionGoesOn() throws Exception {
      Client c = root("TestDB");
      // An error block is ERROR, the message, a blank line and the end marker.
      assertEquals("ERROR\nUnknown statement \"SELEC\"!\n\n~~~END-OF-ERROR-MESSAGE~~~\n", c.ask("SELEC 1;"));
      assertTrue(c.ask("SELECT x FROM zipcodes;").contains("Column name x was not found!"));
      // ZIP_CODE is TEXT and 10001 is an INT, so the comparison fails; such errors come back from
      // the FETCH.
      assertTrue(c.query("SELECT 1 FROM zipcodes WHERE ZIP_CODE = 10001;").contains("Data types must match to compare!"));
      assertTrue(c.query("SELECT 1 + 'a' FROM zipcodes;").contains("Bad types!"));
      assertTrue(c.ask("USE nowhere;").startsWith("ERROR"));
      // After all these errors the same connection still answers.
      assertTrue(c.query("SELECT ZIP_CODE FROM zipcodes WHERE ZIP_CODE = '10001';").contains("V10001"));
   }

   @Test
   public void accessFollowsTheAccessTable() throws Exception {
      Client c = new Client("testuser", "a");
      // testuser sees only testdb and may use it; reading works there but writing is refused.
      assertEquals("COLUMNS 1\nDATABASE_NAME\tTEXT\nROW\nVtestdb\nEND\n", c.ask("SHOW DATABASES;"));
      assertTrue(c.ask("USE Test2DB;").startsWith("ERROR"));
      assertEquals("OK 0\n", c.ask("USE testdb;"));
      assertTrue(c.query("SELECT STATE FROM zipcodes WHERE ZIP_CODE = '10001';").contains("VNY"));
      assertTrue(c.ask("INSERT INTO zipcodes (ZIP_CODE) VALUES ('1');").contains("has no write access"));
   }

   @Test
   public void likePatterns() {
      // % matches any run of characters, even none, _ matches exactly one, and a backslash makes
      // the next character literal.
      assertTrue(SQLExpression.like("abc", "a%"));
      assertTrue(SQLExpression.like("abc", "%b%"));
      assertTrue(SQLExpression.like("abc", "a_c"));
      assertFalse(SQLExpression.like("abc", "a_"));
      assertFalse(SQLExpression.like("abcd", "a%c"));
      assertTrue(SQLExpression.like("a_c", "a\\_c"));
      assertFalse(SQLExpression.like("abc", "a\\_c"));
      assertTrue(SQLExpression.like("50%", "50\\%"));
      assertTrue(SQLExpression.like("a\\b", "a\\\\b"));
      assertTrue(SQLExpression.like("", "%"));
      assertFalse(SQLExpression.like("", "a"));
   }

   @Test
   public void likeTriesALaterPlaceForTheTextAfterAWildcard() {
      // The first bc, at index 1, leaves text after it unmatched; only the bc at index 3 ends the
      // string, so the matcher must try a later place.
      assertTrue(SQLExpression.like("abcbc", "%bc"));
   }

   @Test
   public void updateCountsEachRowOnce() throws Exception {
      Client c = root("Test2DB");
      c.ask("CREATE TABLE counted (name TEXT, n INT);");
      c.ask("INSERT INTO counted VALUES ('a', 1);");
      c.ask("INSERT INTO counted VALUES ('b', 2);");
      // Setting two columns on each of two rows must report 2, not a count per column.
      assertEquals("OK 2\n", c.ask("UPDATE counted SET name = 'c', n = 3;"));
   }

   @Test
   public void jcallCallsOnlyItsOwnClasses() throws Exception {
      // JCALL on java.lang.System is refused, and the error comes back in the fetched answer.
      String answer = root("TestDB").query("SELECT JCALL('java.lang.System','getProperty','java.version') FROM zipcodes;");
      assertTrue(answer, answer.contains("JCALL: class java.lang.System may not be called!"));
   }
}
