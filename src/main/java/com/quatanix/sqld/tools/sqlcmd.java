package com.quatanix.sqld.tools;

import com.quatanix.util.BrowserControl;
import com.quatanix.util.CSVEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class sqlcmd implements Runnable
{
   //Fields:
   private String _url;
   private String _username;
   private String _password;
   /**
    * When null, query results are printed to the console; otherwise each query writes a new CSV
    * file inside this directory.
    */
   private String _tempDirectory;
   /**
    * Cleared only by menu choice "6"; run checks it after each choice and leaves the loop.
    */
   private boolean _keepGoing = true;

   //Construction API:
   public sqlcmd(String url, String username, String password, String tempDirectory)
   {
      _url = url;
      _username = username;
      _password = password;
      _tempDirectory = tempDirectory;
   }

    /**
     * Reads System.in one byte at a time up to '\n' and casts each byte to char, so a multibyte
     * character arrives as separate chars. The trim also drops a trailing '\r', so "1\r\n" gives
     * "1". Returns null on end of input, discarding any partial line, or on IOException.
     */
    private String _readLine()
   {
      StringBuffer buffer = new StringBuffer();
      try
      {
         int read;
         while((read = System.in.read()) != '\n')
         {
            if(read == -1)
               return null;
            buffer.append((char)read);
         }
         return buffer.toString().trim();
      }
      catch(java.io.IOException ioe)
      { return null; }
   }

    /**
     * Works like _readLine but stops at the first ';' and drops it. Newlines before that point
     * stay in the text, so a statement may span lines. Whatever follows the ';' on that line is
     * left unread for the caller.
     */
    private String _readCommand()
   {
      StringBuffer buffer = new StringBuffer();
      try
      {
         int read;
         while((read = System.in.read()) != ';')
         {
            if(read == -1)
               return null;
            buffer.append((char)read);
         }
         return buffer.toString().trim();
      }
      catch(java.io.IOException ioe)
      { return null; }
   }

    /**
     * Prints a header and then one catalog name per line, then blocks until Enter.
     */
    private void _onListCatalogs(Connection connection) throws SQLException
   {
      DatabaseMetaData dbmd = connection.getMetaData();
      ResultSet rs = dbmd.getCatalogs();
      System.out.println("TABLE_CAT");
      while(rs.next())
      {
         System.out.println(rs.getString("TABLE_CAT"));
         System.out.flush();
      }
      rs.close();
      System.out.println("[ENTER FOR MAIN MENU]");
      _readLine();
   }

    private void _onListTables(Connection connection) throws SQLException
   {
      System.out.print("Please enter the table name pattern> ");
      String pat = _readLine();
      DatabaseMetaData dbmd = connection.getMetaData();
      // Searches the connection's current catalog with the typed text as the table-name pattern;
      // the null schema and type arguments place no limit on those.
      ResultSet rs = dbmd.getTables(connection.getCatalog(), null, pat, null);
      System.out.println("\"TABLE_CAT\",\"TABLE_SCHEM\",\"TABLE_NAME\",\"TABLE_TYPE\",\"REMARKS\"");
      while(rs.next())
      {
         // Values are quoted but not encoded, and string concatenation prints a SQL NULL as
         // "null".
         System.out.print("\"" + rs.getString("TABLE_CAT") + "\",");
         System.out.print("\"" + rs.getString("TABLE_SCHEM") + "\",");
         System.out.print("\"" + rs.getString("TABLE_NAME") + "\",");
         System.out.print("\"" + rs.getString("TABLE_TYPE") + "\",");
         System.out.print("\"" + rs.getString("REMARKS") + "\"");
         System.out.println();
         System.out.flush();
      }
      rs.close();
      System.out.println("[ENTER FOR MAIN MENU]");
      _readLine();
   }

    private void _onSetCurrentCatalog(Connection connection) throws SQLException
   {
      System.out.print("CATALOG NAME> ");
      System.out.flush();
      String catalog = _readLine();
      // A failed setCatalog is caught here, so the user gets a message and is returned to the
      // menu.
      try
      {
         connection.setCatalog(catalog);
         System.out.println("Current catalog is now: " + catalog);
         System.out.println();
         System.out.println("[ENTER FOR MAIN MENU]");
         _readLine();         
      }
      catch(SQLException sqle)
      {
         System.out.println("Error!");
         System.out.println(sqle.getMessage());
         System.out.flush();
         System.out.println();
         System.out.println("[ENTER FOR MAIN MENU]");
         _readLine();
      }
   }

    private void _onQuery(Connection connection) throws SQLException
   {
      // Created before the try, so the close at the end runs after both a result and a caught
      // query error.
      Statement statement = connection.createStatement();
      System.out.println("Please enter your query at the prompt and then ");
      System.out.println("type a \";\" followed by the enter key to execute.");
      System.out.println();
      System.out.print("QUERY> ");
      try
      {
         String query = _readCommand();
         // Consumes the rest of the line after ';', including Enter, so the next prompt does not
         // read an empty line at once.
         _readLine();
         // The query runs before any temp file is made, so a failing query leaves no file behind.
         ResultSet rs = statement.executeQuery(query);

         //Output results...
         File tempFile = null;
         FileOutputStream fout = null;
         try
         {
            BufferedOutputStream bout = null;
            PrintWriter out = null;
            if(_tempDirectory != null)
            {
               // Creates a uniquely named results_*.csv; if the directory cannot be used, the
               // IOException goes to the "Local IO error" handler.
               tempFile = File.createTempFile("results_",".csv", new File(_tempDirectory));
               fout = new FileOutputStream(tempFile);
               bout = new BufferedOutputStream(fout);
               out = new PrintWriter(bout);
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            StringBuffer buffer = new StringBuffer();
            // Header row. The comma goes before every column but the first; the test works because
            // each appended item contains at least its two quote characters.
            for(int i = 1; i <= rsmd.getColumnCount(); i++)
            {
               if(buffer.length() != 0)
                  buffer.append(",");
               buffer.append("\"" + CSVEncoder.encode(rsmd.getColumnName(i)) + "\"");
            }
            if(_tempDirectory != null)
            {
               out.println(buffer.toString());
               out.flush();
            }
            else
            {
               System.out.println(buffer.toString());
               System.out.flush();
            }
            while(rs.next())
            {
               buffer = new StringBuffer();
               for(int i = 1; i <= rsmd.getColumnCount(); i++)
               {
                  if(buffer.length() != 0)
                     buffer.append(",");
                  // INTEGER and REAL columns are read as numbers; VARCHAR and every other type
                  // as text.
                  switch(rsmd.getColumnType(i))
                  {
                     // getInt returns 0 for SQL NULL, so wasNull tells the two apart: NULL gives
                     // "" and 0 gives "0".
                     case Types.INTEGER:
                     {
                        int itemp = rs.getInt(i);
                        if(rs.wasNull())
                           buffer.append("\"\"");
                        else
                           buffer.append("\"" + itemp + "\"");
                        break;
                     }

                     // Every type not listed, such as BIGINT or DOUBLE, is read through getString.
                     // REAL still reaches its own case even though it is written after default.
                     case Types.VARCHAR:
                     default:
                     { 
                        String stemp = rs.getString(i);
                        if(stemp == null)
                           stemp = "";
                        buffer.append("\"" + CSVEncoder.encode(stemp) + "\"");
                        break;
                     }

                     case Types.REAL:
                     {
                        // Printed with Java's double formatting, so a REAL 1.5 gives "1.5". A NULL
                        // gives "", as for INTEGER.
                        double dtemp = rs.getDouble(i);
                        if(rs.wasNull())
                           buffer.append("\"\"");
                        else
                           buffer.append("\"" + dtemp + "\"");
                        break;
                     }
                  }

               }
               // Each row is flushed as soon as it is written, so output appears while rows are
               // still being read.
               if(_tempDirectory != null)
               {
                  out.println(buffer.toString());
                  out.flush();
               }
               else
               {
                  System.out.println(buffer.toString());
                  System.out.flush();
               }
            }
            rs.close();

            //Close and display...
            if(_tempDirectory != null)
            {
               // out.flush has already pushed every line through the BufferedOutputStream, so
               // closing fout directly loses nothing. Setting it to null stops the finally block
               // from closing it a second time.
               fout.close();
               fout = null;
            }
            System.out.println();
            System.out.println("[ENTER FOR MAIN MENU]");
            _readLine();
            // The file is closed before it is displayed, and it is displayed only after the user
            // presses Enter.
            if(_tempDirectory != null)
            {
               if(tempFile != null)
                  BrowserControl.displayURL("file://" + tempFile.getAbsolutePath());
            }
         }
         catch(java.io.IOException ioe)
         { 
            System.out.println("Local IO error!");
            System.out.println(ioe.getMessage());
            System.out.flush();
         }
         finally
         {
            // Reached with fout still open only when an IOException was thrown before the normal
            // close.
            if(fout != null)
            {
               try
               { fout.close(); }
               catch(java.io.IOException ioe)
               {
                  System.out.println("Unable to close temp file!");
                  System.out.println(ioe.getMessage());
                  System.out.flush();
               }
            }
         }
      }
      catch(SQLException sqle)
      {
         // Catches errors from executeQuery and from reading rows. The inner finally has already
         // closed any open temp file.
         System.out.println("Query error!");
         System.out.println(sqle.getMessage());
         System.out.flush();
         System.out.println();
         System.out.println("[ENTER FOR MAIN MENU]");
         _readLine();
      }
      statement.close();
   }

    private void _onUpdate(Connection connection) throws SQLException
   {
      Statement statement = connection.createStatement();
      try
      {
         System.out.println("Please enter your update at the prompt and then ");
         System.out.println("type a \";\" followed by the enter key to execute.");
         System.out.println();         
         System.out.print("UPDATE> ");
         String update = _readCommand();
         _readLine();
         // Returns the driver's update count, which is printed as the number of rows.
         int n = statement.executeUpdate(update);
         System.out.println(n + " row(s) updated.");
         System.out.println();
         System.out.println("[ENTER FOR MAIN MENU]");
         _readLine();
      }
      catch(SQLException sqle)
      {
         System.out.println("Query error!");
         System.out.println(sqle.getMessage());
         System.out.flush();
         System.out.println();
         System.out.println("[ENTER FOR MAIN MENU]");
         _readLine();
      }
      statement.close();
   }

    private boolean _processChoice(String choice, Connection connection) throws SQLException
   {
      // Compares the whole trimmed line exactly, so " 1 " matches but "01" does not. Any
      // SQLException thrown by a handler passes up to run.
      if(choice.compareTo("1") == 0)
         _onListCatalogs(connection);
      else if(choice.compareTo("2") == 0)
         _onListTables(connection);
      else if(choice.compareTo("3") == 0)
         _onSetCurrentCatalog(connection);
      else if(choice.compareTo("4") == 0)
         _onQuery(connection);
      else if(choice.compareTo("5") == 0)
         _onUpdate(connection);
      else if(choice.compareTo("6") == 0)
         _keepGoing = false;
      else
         return false;
      return true;
   }

    private void _menu()
   {
      System.out.println("Main Menu:");
      System.out.println("   1) List catalogs");
      System.out.println("   2) List tables");
      System.out.println("   3) Set current catalog");
      System.out.println("   4) Run a query");
      System.out.println("   5) Do an update");
      System.out.println("   6) Quit");
      System.out.println();
      System.out.print("YOUR CHOICE> ");
      System.out.flush();
   }

   public void run()
   {
      Connection connection = null;
      try
      { 
         // A failure here, or any Throwable later in the loop, is caught below, which prints its
         // stack trace and ends the session.
         connection = DriverManager.getConnection(_url, _username, _password); 
         // With auto-commit on, each statement from menu choice 5 is committed as soon as it runs.
         connection.setAutoCommit(true);
         while(true)
         {
            
            //Display options menu...
            _menu();

            //Ask for choice...
            String choice = _readLine();
            // End of input ends the session in the same way as choice 6.
            if(choice == null)
               break;
            try
            {
               if(_processChoice(choice, connection) == false)
               {
                  System.out.println("Bad choice!");
                  System.out.flush();
               }
            }
            catch(SQLException sqle)
            {
               // A handler's SQLException is printed in full, but the menu loop continues.
               System.out.println("SQL-EXCEPTION!");
               sqle.printStackTrace(System.out);
               System.out.flush();
            }
            if(_keepGoing == false)
               break;
         }
      }
      catch(Throwable t)
      { t.printStackTrace(); }
      finally
      {
         // The connection is closed on every exit path, including after a Throwable.
         if(connection != null)
         {
            try
            { connection.close(); }
            catch(Throwable terminalt)
            { terminalt.printStackTrace(); }
         }
      }
   }

   //Main line API:
   public static void main(String[] args)
   {
      String tempDir = null;
      // Expects a driver class name, a URL, a user name and a password, with an optional temp
      // directory as the fifth argument.
      if(args.length < 4 || args.length > 5)
      {
         System.err.println("Usage: com.quatanix.sqld.tools.sqlcmd <jdbc-dirver-class> <url> <username> <password> [<temp-directory>]");
         System.exit(1);
      }
      if(args.length == 5)
         tempDir = args[4];

      try
      {
         // Loading and instantiating the class lets a classic JDBC driver register itself with
         // DriverManager. Any failure prints the stack trace and exits with status 1.
         Class.forName(args[0]).newInstance();
      }
      catch(Throwable t)
      {
         t.printStackTrace();
         System.exit(1);
      }
      Runnable cmdRunner = new sqlcmd(args[1], args[2], args[3], tempDir);
      // Runs on the calling thread; no new thread is started.
      cmdRunner.run();
   }

}
