package com.quatanix.sqld.jdbc;

import com.quatanix.sqld.db.SQLExpression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One login to sqld, behind the driver's Connection, Statement and DatabaseMetaData proxies. Each
 * command goes out as its text and ';', and its answer is read by the wire format described in
 * SQLParser: "OK n", "RESULTS id" (read with FETCH), a result block, or an ERROR block, which
 * becomes an SQLException with sqld's message.
 */
class SQLDConnection implements InvocationHandler
{
   private Socket _sock;
   private BufferedReader _in;
   private Writer _out;
   private String _catalog;

   /** Logs in; sqld closes the socket instead of answering "OK" when it refuses the login. */
   SQLDConnection(String host, int port, String username, String password) throws SQLException
   {
      String answer;
      try
      {
         _sock = new Socket(host, port);
         _in = new BufferedReader(new InputStreamReader(_sock.getInputStream(), "ISO-8859-1"));
         _out = new OutputStreamWriter(_sock.getOutputStream(), "ISO-8859-1");
         _in.readLine(); // "Authentication"
         _send(username);
         _send(password);
         answer = _in.readLine();
      }
      catch(IOException ioe)
      { throw new SQLException("sqld at " + host + ":" + port + ": " + ioe.getMessage(), ioe); }
      if(!"OK".equals(answer))
      {
         close();
         throw new SQLException("sqld refused the login of user " + username);
      }
   }

   private void _send(String text) throws IOException
   {
      _out.write(text + ";");
      _out.flush();
   }

   String readLine() throws SQLException
   {
      String line;
      try
      { line = _in.readLine(); }
      catch(IOException ioe)
      { throw new SQLException("sqld: " + ioe.getMessage(), ioe); }
      if(line == null)
         throw new SQLException("sqld closed the connection");
      return line;
   }

   /** Sends one command and returns the first line of its answer. */
   private String _command(String text) throws SQLException
   {
      try
      { _send(text); }
      catch(IOException ioe)
      { throw new SQLException("sqld: " + ioe.getMessage(), ioe); }
      String line = readLine();
      if(!line.equals("ERROR"))
         return line;
      StringBuffer message = new StringBuffer();
      while(!(line = readLine()).equals("~~~END-OF-ERROR-MESSAGE~~~"))
         message.append(line).append('\n');
      throw new SQLException(message.toString().trim());
   }

   /** Runs one statement: its update count as an Integer, or its results. */
   private Object _execute(String sql) throws SQLException
   {
      String answer = _command(sql);
      if(answer.startsWith("RESULTS "))
         answer = _command("FETCH " + answer.substring(8));
      if(answer.startsWith("COLUMNS "))
         return SQLDResultSet.read(this, Integer.parseInt(answer.substring(8)));
      if(answer.startsWith("OK "))
         return Integer.valueOf(answer.substring(3));
      throw new SQLException("Unexpected answer from sqld: " + answer);
   }

   private SQLDResultSet _query(String sql) throws SQLException
   {
      Object results = _execute(sql);
      if(!(results instanceof SQLDResultSet))
         throw new SQLException("Not a query: " + sql);
      return (SQLDResultSet)results;
   }

   void setCatalog(String catalog) throws SQLException
   {
      _command("USE " + catalog);
      _catalog = catalog;
   }

   /** The current catalog's tables whose names are LIKE pattern, in any case; null takes all. */
   private SQLDResultSet _tables(String pattern) throws SQLException
   {
      List<String[]> rows = new ArrayList<String[]>();
      for(String[] row : _query("SHOW TABLES").rows)
      {
         if(pattern == null || SQLExpression.like(row[0].toLowerCase(), pattern.toLowerCase()))
            rows.add(new String[] { _catalog, null, row[0], "TABLE", null });
      }
      return new SQLDResultSet(
         new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" },
         new String[] { "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" }, rows);
   }

   void close()
   {
      try
      {
         _send("QUIT");
         _sock.close();
      }
      catch(IOException ioe)
      { }
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      switch(SQLDDriver.member(method))
      {
         case "Connection.createStatement0":
            return SQLDDriver.proxy(Statement.class, this);
         case "Connection.getMetaData0":
            return SQLDDriver.proxy(DatabaseMetaData.class, this);
         case "Connection.getCatalog0":
            return _catalog;
         case "Connection.setCatalog1":
            setCatalog((String)args[0]);
            return null;
         case "Connection.setAutoCommit1":
            // sqld has no transactions: every statement takes effect when it runs.
            if(!(Boolean)args[0])
               throw SQLDDriver.unsupported(method);
            return null;
         case "Connection.close0":
            close();
            return null;
         case "Statement.executeQuery1":
            return _query((String)args[0]).resultSet();
         case "Statement.executeUpdate1":
         {
            Object count = _execute((String)args[0]);
            if(!(count instanceof Integer))
               throw new SQLException("Not an update: " + args[0]);
            return count;
         }
         case "Statement.close0":
            return null;
         case "DatabaseMetaData.getCatalogs0":
            return new SQLDResultSet(new String[] { "TABLE_CAT" }, new String[] { "TEXT" },
                                     _query("SHOW DATABASES").rows).resultSet();
         case "DatabaseMetaData.getTables4":
            return _tables((String)args[2]).resultSet();
         default:
            throw SQLDDriver.unsupported(method);
      }
   }
}
