/*
 * Tests the sqld JDBC driver end to end against one sample server that start brings up on port
 * 2022 for the whole class and stop ends. Each test opens its own connection through
 * DriverManager, naming the database after the URL prefix and logging in as root or testuser. The
 * tests cover the sqlcmd console run through SampleSQLD.console, reading columns by name and
 * index, nulls and column types, table metadata filtered by pattern, and server errors and refused
 * logins surfacing as SQLExceptions. Tests share the server, so data one test writes, such as the
 * Numbers table, stays there for the rest of the run.
 */
package com.quatanix.sqld.jdbc;

import static org.junit.Assert.*;

import com.quatanix.sqld.tools.sqlcmd;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SQLDDriverTest
{
   /**
    * Tests append the database name after the final colon, as in URL + "TestDB"; the port must
    * match the one start gives SampleSQLD.
    */
   private static final String URL = "jdbc:sqld:127.0.0.1:2022:";
   /**
    * Shared by every test and stopped once in stop.
    */
   private static SampleSQLD _server;

   @BeforeClass
   public static void start() throws Exception
   {
      // The server is started before the driver class is loaded, and both happen before any test
      // calls DriverManager.getConnection.
      _server = new SampleSQLD(2022);
      Class.forName("com.quatanix.sqld.jdbc.SQLDDriver");
   }

   @AfterClass
   public static void stop()
   { _server.stop(); }

   @Test
   public void sqlcmdListsQueriesAndUpdates() throws Exception
   {
      // Each menu number is followed by its input and a blank line; the checks below match the
      // output of each in turn: the zip% pattern lists zipcodes, the query finds Bob, the insert
      // updates one row, the mistyped SELEC gives Query error! and 7 gives Bad choice!.
      String out = SampleSQLD.console("1\n\n2\nzip%\n\n" +
         "4\nSELECT Name, Zip FROM Person WHERE Name = 'Bob';\n\n" +
         "5\nINSERT INTO Person VALUES ('Zed', '1');\n\n4\nSELEC;\n\n7\n6\n",
         sqlcmd.class, "com.quatanix.sqld.jdbc.SQLDDriver", URL + "Test2DB", "root", "a");
      assertTrue(out, out.contains("\ntestdb\n"));
      // One tables row printed as quoted CSV in JDBC getTables order: catalog Test2DB, null
      // schema, table zipcodes, type TABLE, null remarks.
      assertTrue(out, out.contains("\"Test2DB\",\"null\",\"zipcodes\",\"TABLE\",\"null\""));
      // Person is in Test2DB, as the pattern test shows, but does not match zip%.
      assertFalse(out, out.contains("\"Person\""));
      assertTrue(out, out.contains("\"Bob\",\"60601\""));
      assertTrue(out, out.contains("1 row(s) updated."));
      assertTrue(out, out.contains("Query error!"));
      assertTrue(out, out.contains("Bad choice!"));
   }

   @Test
   public void readsColumnsByTableColumnAnyCaseAndIndex() throws Exception
   {
      Connection con = DriverManager.getConnection(URL + "TestDB", "testuser", "a");
      ResultSet rs = con.createStatement().executeQuery(
         "SELECT * FROM zipcodes WHERE ZIP_CODE = '60601'");
      assertTrue(rs.next());
      // The same value is read three ways: by table-qualified name, by unqualified name in lower
      // case, and by 1-based index 2.
      assertEquals("60601", rs.getString("zipcodes.ZIP_CODE"));
      assertEquals("60601", rs.getString("zip_code"));
      assertEquals("60601", rs.getString(2));
      // Metadata reports the column in its table.column form, not the bare name.
      assertEquals("zipcodes.ZIP_CODE", rs.getMetaData().getColumnName(2));
      assertFalse(rs.next());
      con.close();
   }

   @Test
   public void nullsAndNumbersByType() throws Exception
   {
      Connection con = DriverManager.getConnection(URL + "Test2DB", "root", "a");
      Statement s = con.createStatement();
      s.executeUpdate("CREATE TABLE Numbers (n INT, f FLOAT, t TEXT)");
      // Only n is given, so f and t are stored as SQL NULL in the one new row.
      assertEquals(1, s.executeUpdate("INSERT INTO Numbers (n) VALUES (3)"));
      ResultSet rs = s.executeQuery("SELECT n, f, t FROM Numbers");
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertFalse(rs.wasNull());
      // JDBC getDouble gives 0.0 for NULL, so wasNull is the only way to tell it from a stored
      // zero; getString instead returns null itself.
      assertEquals(0.0, rs.getDouble(2), 0.0);
      assertTrue(rs.wasNull());
      assertNull(rs.getString(3));
      assertTrue(rs.wasNull());
      assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
      // FLOAT is reported as Types.REAL and TEXT as Types.VARCHAR.
      assertEquals(Types.REAL, rs.getMetaData().getColumnType(2));
      assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(3));
      con.close();
   }

   @Test
   public void tablesFilteredByPatternInTheCurrentCatalog() throws Exception
   {
      Connection con = DriverManager.getConnection(URL + "TestDB", "root", "a");
      // getCatalog now returns Test2DB, so getTables below searches that database rather than the
      // one in the URL.
      con.setCatalog("Test2DB");
      DatabaseMetaData md = con.getMetaData();
      // Matching ignores case: p matches P, _ matches e, RS matches rs and % matches on, giving
      // Person.
      ResultSet rs = md.getTables(con.getCatalog(), null, "p_RS%", null);
      assertTrue(rs.next());
      assertEquals("Person", rs.getString("TABLE_NAME"));
      assertEquals("Test2DB", rs.getString("TABLE_CAT"));
      assertFalse(rs.next());
      con.close();
   }

   @Test
   public void serverErrorsAndRefusedLoginsAreSQLExceptions() throws Exception
   {
      Connection con = DriverManager.getConnection(URL + "TestDB", "testuser", "a");
      Statement s = con.createStatement();
      try
      {
         s.executeQuery("SELECT * FROM NoSuchTable");
         fail();
      }
      catch(SQLException sqle)
      { assertEquals("Table \"NoSuchTable\" was not found!", sqle.getMessage()); }
      try
      {
         // testuser may read TestDB but is refused Test2DB; the failed switch must leave the
         // catalog at TestDB and the statement still usable.
         con.setCatalog("Test2DB");
         fail();
      }
      catch(SQLException sqle)
      {
         assertEquals("Unable to use database Test2DB!", sqle.getMessage());
         assertEquals("TestDB", con.getCatalog());
      }
      assertTrue(s.executeQuery("SELECT ZIP_CODE FROM zipcodes").next());
      con.close();
      try
      {
         // A wrong password fails at connect time, before any statement is run.
         DriverManager.getConnection(URL + "TestDB", "root", "wrong");
         fail();
      }
      catch(SQLException sqle)
      { assertTrue(sqle.getMessage(), sqle.getMessage().contains("refused")); }
   }
}
