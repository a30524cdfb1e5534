/*
 * Copies every row of the zipcodes table in one database into the zipcodes table of a second
 * database on the same server, printing each row's ZIP_CODE as it goes. A statement on the source
 * connection walks the full result set. A second statement on the target connection issues one
 * INSERT per row, so both move in step until the source runs out. The driver must be loaded before
 * either connection opens, and the result set is closed before its statement and connection.
 */
import com.quatanix.util.SQLEncoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** A test class for loading data into another database. */  
public class TestJDBC
{
   public static void main(String[] args) throws Exception
   {
     // Loading the driver class has to come before the getConnection calls, because DriverManager
     // can only open jdbc:sqld URLs for a driver that has been registered.
     Class.forName("com.quatanix.sqld.jdbc.SQLDDriver").newInstance();
     Connection con = DriverManager.getConnection("jdbc:sqld:127.0.0.1:2002:TestDB",
                                   "testuser", "a");

     Connection con2 = DriverManager.getConnection("jdbc:sqld:127.0.0.1:2002:Test2DB",
                                   "root", "a");

     // The target gets its own statement because running another query on s inside the loop would
     // close rs while its rows are still being read.
     Statement s2 = con2.createStatement();

     Statement s = con.createStatement();
     ResultSet rs;

     rs = s.executeQuery("SELECT * FROM zipcodes");
     while (rs.next())
     {
       System.out.println(rs.getString("zipcodes.ZIP_CODE"));
       // Builds one INSERT with no column list, so the 31 values must match the target table's
       // column order exactly; each value is passed through SQLEncoder.encode and wrapped in
       // single quotes, numeric columns such as LAT or POP_2000 included.
       s2.executeUpdate("INSERT INTO zipcodes Values ('"+
         SQLEncoder.encode(rs.getString("zipcodes.DETAIL_CD"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.ZIP_CODE"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.CITYSTKEY"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.ZIP_CLASS"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.CITYSTNAME"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.CITYABBREV"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.FAC_CD"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.MAILNAME"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.LLCITYKEY"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.LL_CITY"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.CITYDELV"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.CRRTMAIL"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.UNIQZIP"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.FIN_NO"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.STATE"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.FIPS"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.COUNTY"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.LAT"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.LNG"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.AREACODE"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.T_Z"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.ELEVATION"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.PERNS_HOUS"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.POP_2000"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.AREA_SQ_MI"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.HOUSEHOLDS"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.WHITE"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.BLACK"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.HISPANIC"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.INCOM_HHLD"))+"', "+
         "'"+SQLEncoder.encode(rs.getString("zipcodes.HOUSE_VAL"))+"'"+
         ")"
       );
     }
     rs.close();
     s.close();
     con.close();
     s2.close();
     con2.close();
   }
}
