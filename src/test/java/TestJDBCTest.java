/*
 * Starts a sample sqld on port 2002 once for the class and runs the two sample JDBC programs
 * against it through SampleSQLD.console, which takes input text and returns what the program
 * printed, as the assertions read it. TestJDBC runs in setup with no input; the tests then query
 * the same data over JDBC and drive TestJDBC2 through a scripted session.
 */
import static org.junit.Assert.*;

import com.quatanix.sqld.jdbc.SampleSQLD;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TestJDBC and TestJDBC2 against sqld on a copy of the sample data, on the port they name. */
public class TestJDBCTest
{
   private static SampleSQLD _server;
   /**
    * TestJDBC's printed output from setup, checked by the first test.
    */
   private static String _copied;

   @BeforeClass
   public static void copyZipcodes() throws Exception
   {
      _server = new SampleSQLD(2002);
      _copied = SampleSQLD.console("", TestJDBC.class);
   }

   @AfterClass
   public static void stop()
   { _server.stop(); }

   @Test
   public void testJDBCCopiesEveryZipcode() throws Exception
   {
      // The URL names host, port and database; 2002 must match the port the setup started.
      Connection con = DriverManager.getConnection("jdbc:sqld:127.0.0.1:2002:Test2DB", "root", "a");
      ResultSet rs = con.createStatement().executeQuery(
         "SELECT ZIP_CODE, CITYSTNAME FROM zipcodes WHERE ZIP_CODE = '60601'");
      assertTrue(rs.next());
      assertEquals("CHICAGO", rs.getString("CITYSTNAME"));
      assertTrue(_copied, _copied.contains("60601\n"));
      con.close();
   }

   @Test
   public void testJDBC2ListsAndLooksUpUntilQuit() throws Exception
   {
      String out = SampleSQLD.console("60601\n00000\nquit\n83814\n", TestJDBC2.class);
      int alice = out.indexOf("10001\t10001\tAlice\tNY\tNEW YORK\tNEW YORK");
      int carol = out.indexOf("83814\t83814\tCarol\tID\tCOEUR D'ALENE\tKOOTENAI");
      assertTrue(out, alice >= 0 && carol > alice && out.indexOf("\tEve\t") > carol);
      assertFalse(out, out.contains("Dave"));
      assertTrue(out, out.contains("ENTER A ZIP> STATE\tCITYSTNAME\tCOUNTY\nIL\tCHICAGO\t"));
      assertTrue(out, out.contains("ENTER A ZIP> STATE\tCITYSTNAME\tCOUNTY\nENTER A ZIP> "));
      // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
      // prompt, even one at the very end: prompts before 60601, 00000 and quit make 3, and 83814
      // after quit gets none.
      assertEquals(out, 3, out.split("ENTER A ZIP> ", -1).length - 1);
   }
}
