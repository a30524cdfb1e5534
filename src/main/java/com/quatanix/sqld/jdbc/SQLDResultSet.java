package com.quatanix.sqld.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A result block read whole from sqld, behind the driver's ResultSet and ResultSetMetaData
 * proxies. Values are kept as text, null for SQL NULL. sqld's types INT and FLOAT read as INTEGER
 * and REAL, all others as VARCHAR.
 */
class SQLDResultSet implements InvocationHandler
{
   String[] names;
   String[] types;
   List<String[]> rows;
   private int _row = -1;
   private boolean _wasNull;

   SQLDResultSet(String[] names, String[] types, List<String[]> rows)
   {
      this.names = names;
      this.types = types;
      this.rows = rows;
   }

   /**
    * Reads the rest of a block after "COLUMNS n": n lines "name\ttype", then per row "ROW" and n
    * lines, "N" for NULL or "V" and the escaped value, then "END".
    */
   static SQLDResultSet read(SQLDConnection connection, int n) throws SQLException
   {
      String[] names = new String[n];
      String[] types = new String[n];
      for(int i = 0; i < n; i++)
      {
         String line = connection.readLine();
         int tab = line.lastIndexOf('\t');
         names[i] = line.substring(0, tab);
         types[i] = line.substring(tab + 1);
      }
      List<String[]> rows = new ArrayList<String[]>();
      while(connection.readLine().equals("ROW"))
      {
         String[] row = new String[n];
         for(int i = 0; i < n; i++)
         {
            String line = connection.readLine();
            row[i] = line.startsWith("V") ? _unescape(line.substring(1)) : null;
         }
         rows.add(row);
      }
      return new SQLDResultSet(names, types, rows);
   }

   /** Undoes sqld's escapes: \\ for \, \n for newline and \r for carriage return. */
   private static String _unescape(String text)
   {
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if(c == '\\' && i + 1 < text.length())
         {
            c = text.charAt(++i);
            c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
         }
         buffer.append(c);
      }
      return buffer.toString();
   }

   ResultSet resultSet()
   { return (ResultSet)SQLDDriver.proxy(ResultSet.class, this); }

   private static String _bare(String name)
   { return name.substring(name.lastIndexOf('.') + 1); }

   /**
    * The 0-based index of a column given by 1-based index or by name: the exact name, else the
    * name in any case, else with the table part of table.column left out on either side.
    */
   private int _column(Object column) throws SQLException
   {
      if(column instanceof Integer)
      {
         int i = (Integer)column;
         if(i >= 1 && i <= names.length)
            return i - 1;
      }
      else
      {
         String name = (String)column;
         for(int pass = 0; pass < 3; pass++)
         {
            for(int i = 0; i < names.length; i++)
            {
               if(pass == 0 ? names[i].equals(name) :
                  pass == 1 ? names[i].equalsIgnoreCase(name) :
                  _bare(names[i]).equalsIgnoreCase(_bare(name)))
                  return i;
            }
         }
      }
      throw new SQLException("No column " + column);
   }

   private String _value(Object column) throws SQLException
   {
      if(_row < 0 || _row >= rows.size())
         throw new SQLException("No current row");
      String value = rows.get(_row)[_column(column)];
      _wasNull = value == null;
      return value;
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      String key = SQLDDriver.member(method);
      switch(key)
      {
         case "ResultSet.next0":
            return ++_row < rows.size();
         case "ResultSet.getString1":
            return _value(args[0]);
         case "ResultSet.getInt1":
         case "ResultSet.getDouble1":
         {
            String value = _value(args[0]);
            try
            {
               if(key.equals("ResultSet.getInt1"))
                  return value == null ? 0 : Integer.parseInt(value.trim());
               return value == null ? 0.0 : Double.parseDouble(value);
            }
            catch(NumberFormatException nfe)
            { throw new SQLException("Not a number: " + value); }
         }
         case "ResultSet.wasNull0":
            return _wasNull;
         case "ResultSet.getMetaData0":
            return SQLDDriver.proxy(ResultSetMetaData.class, this);
         case "ResultSet.close0":
            return null;
         case "ResultSetMetaData.getColumnCount0":
            return names.length;
         case "ResultSetMetaData.getColumnName1":
            return names[_column(args[0])];
         case "ResultSetMetaData.getColumnType1":
         {
            String type = types[_column(args[0])];
            return type.equals("INT") ? Types.INTEGER :
               type.equals("FLOAT") ? Types.REAL : Types.VARCHAR;
         }
         default:
            throw SQLDDriver.unsupported(method);
      }
   }
}
