/*
 * Prints every Person whose Zip matches a zipcodes row, then looks up ZIP codes typed on standard
 * input until the user enters quit or the input ends. One statement serves both the join and every
 * later lookup, so each result set is closed before the next query runs on it.
 */
import com.quatanix.util.SQLEncoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** A test class for querying the demonstration database. */  
public class TestJDBC2
{
   public static void main(String[] args) throws Exception
   {
     Class.forName("com.quatanix.sqld.jdbc.SQLDDriver").newInstance();

     Connection con = DriverManager.getConnection("jdbc:sqld:127.0.0.1:2002:Test2DB",
                                   "root", "a");

     Statement s = con.createStatement();

     BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
     String zip;

     ResultSet rs;
     // The join keeps only Person rows with a matching ZIP_CODE, and a person whose Zip appears in
     // several zipcodes rows is printed once for each of them.
     rs = s.executeQuery("SELECT Zip,ZIP_CODE,Name,STATE,CITYSTNAME,COUNTY "+
                         "FROM Person, zipcodes "+
                         "WHERE ZIP_CODE = Zip "+
                         "ORDER BY Name,STATE,CITYSTNAME,COUNTY");
     System.out.println("Zip\tZIP_CODE\tName\tSTATE\tCITYSTNAME\tCOUNTY");
     System.out.flush();
     while (rs.next())
     {
       System.out.println(rs.getString("Zip")+"\t"+
                          rs.getString("ZIP_CODE")+"\t"+
                          rs.getString("Name")+"\t"+
                          rs.getString("STATE")+"\t"+
                          rs.getString("CITYSTNAME")+"\t"+
                          rs.getString("COUNTY"));
       System.out.flush();
     }
     rs.close();

     System.out.print("ENTER A ZIP> ");
     // readLine returns null at end of input, which ends the loop just as typing quit does, in any
     // letter case.
     while ((zip = br.readLine()) != null)
     {
       if (zip.equalsIgnoreCase("quit")) break;
       // The typed text is passed through SQLEncoder.encode and quoted, and a code with no
       // zipcodes row prints only the header line.
       rs = s.executeQuery("SELECT STATE,CITYSTNAME,COUNTY "+
                           "FROM zipcodes "+
                           "WHERE ZIP_CODE = '"+SQLEncoder.encode(zip)+"' "+
                           "ORDER BY STATE,CITYSTNAME,COUNTY");

       System.out.println("STATE\tCITYSTNAME\tCOUNTY");
       System.out.flush();
       while (rs.next())
       {
         System.out.println(rs.getString("STATE")+"\t"+
                            rs.getString("CITYSTNAME")+"\t"+
                            rs.getString("COUNTY"));
         System.out.flush();
       }
       rs.close();

       System.out.print("ENTER A ZIP> ");
     }

     s.close();
     con.close();
   }
}
