package com.quatanix.sqld.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for sqld, for URLs of the form jdbc:sqld:&lt;host&gt;:&lt;port&gt;:&lt;database&gt;.
 * The catalog is the sqld database. Loading the class registers the driver with DriverManager.
 * Connection, Statement, DatabaseMetaData, ResultSet and ResultSetMetaData are proxies that
 * implement the members sqlcmd, TestJDBC and TestJDBC2 call; every other member throws
 * SQLFeatureNotSupportedException.
 */
public class SQLDDriver implements Driver
{
   private static final String PREFIX = "jdbc:sqld:";

   static
   {
      try
      { DriverManager.registerDriver(new SQLDDriver()); }
      catch(SQLException sqle)
      { throw new ExceptionInInitializerError(sqle); }
   }

   /** Returns handler behind a proxy of the JDBC interface iface. */
   static Object proxy(Class iface, InvocationHandler handler)
   {
      return Proxy.newProxyInstance(SQLDDriver.class.getClassLoader(), new Class[] { iface },
                                    handler);
   }

   /**
    * The key a handler dispatches on: the interface, the member and its number of parameters, as
    * in "Statement.executeQuery1".
    */
   static String member(Method method)
   {
      return method.getDeclaringClass().getSimpleName() + "." + method.getName() +
         method.getParameterCount();
   }

   static SQLException unsupported(Method method)
   {
      return new SQLFeatureNotSupportedException("sqld driver: " + member(method) +
                                                 " is not supported");
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      if(!acceptsURL(url))
         return null;
      String[] parts = url.substring(PREFIX.length()).split(":");
      if(parts.length != 3)
         throw new SQLException("Expected jdbc:sqld:<host>:<port>:<database>, not " + url);
      SQLDConnection connection = new SQLDConnection(parts[0], Integer.parseInt(parts[1]),
         info.getProperty("user"), info.getProperty("password"));
      try
      { connection.setCatalog(parts[2]); }
      catch(SQLException sqle)
      {
         connection.close();
         throw sqle;
      }
      return (Connection)proxy(Connection.class, connection);
   }

   public boolean acceptsURL(String url)
   { return url != null && url.startsWith(PREFIX); }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   { return new DriverPropertyInfo[0]; }

   public int getMajorVersion()
   { return 1; }

   public int getMinorVersion()
   { return 0; }

   public boolean jdbcCompliant()
   { return false; }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   { throw new SQLFeatureNotSupportedException("sqld driver: no logger"); }
}
