/*
 * Stores each table as a CSV file in a data directory, with the master table file data.dat holding
 * the table names and column definitions. The constructor reads the master table and builds one
 * TextTable per table name, keyed by lower-cased name in a Hashtable that is guarded by its own
 * monitor. Cursers from a table hold that table's read lock until they are closed, while insert
 * appends a quoted row under the write lock. createTable, dropTable and insert set a shared
 * modified flag, which save() clears once the master table has written its state. getTempFile also
 * hands out scratch files under a temp subdirectory.
 */
package com.quatanix.sqld.db;

import com.quatanix.util.CSVEncoder;
import com.quatanix.util.ReadWriteLock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class TextDatabase extends SimpleDatabase {
  private String _name;
  private String _dataDirectory;
  /**
   * Holds the user tables under lower-cased names; the master table is kept apart. Every access
   * synchronizes on the map itself.
   */
  private Hashtable _tables = new Hashtable();
  /**
   * Counter read and advanced only under _tempLock; that same lock also serializes getTempFile.
   */
  private long _currentTemp = 0;
  private Object _tempLock = new Object();
  /**
   * Guarded by _modLock. createTable, dropTable and insert set it, save clears it, and modified
   * reads it.
   */
  private boolean _mod = false;
  private Object _modLock = new Object();

  /**
   * Reached through getTable("Master") in any case, never through _tables.
   */
  private MasterTable _masterTable;

  public void close() {
  }

  private void _checkTableFile(String fileName) throws IOException {
    // Both paths are made canonical, so ".." segments are resolved before the prefix test. For
    // example, with data directory "/db" the name "/db/../x.csv" becomes "/x.csv" and is rejected.
    String base = new File(_dataDirectory+"/").getCanonicalPath();
    String path = new File(fileName).getCanonicalPath();
    // The trailing separator keeps a sibling such as "/db2/t.csv" from matching the prefix "/db".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if (!path.startsWith(prefix)) {
      throw new IOException("Invalid table file: "+fileName);
    }
  }

  private String _getNextTemp() {
    synchronized(_tempLock) {
      // Yields TEMP0, TEMP1 and so on; the counter only grows.
      String ret = "TEMP"+_currentTemp;
      _currentTemp++;
      return ret;
    }
  }

  /**
   * Picks 50 random characters from the 36 allowed, retrying until no file of that name exists,
   * and then creates the file empty. Because the lock is held across the check and the creation,
   * two callers on this instance cannot get the same name. Returns null if the file cannot be
   * created.
   */
  public File getTempFile() {
    synchronized(_tempLock) {
      String tempFileName = _dataDirectory +"/temp/";
      File f = new File(tempFileName);
      if (!f.exists()) {
        f.mkdirs();
      }      
      String choice = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      do {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < 50; i++) {
          // A random int in [0, 1000000000) taken mod 36 gives an index from 0 to 35.
          buf.append(choice.charAt((int)(Math.random()*1000000000) % choice.length()));
        }
        f = new File(tempFileName+buf.toString());
      } while(f.exists());
      try {
        // Creating the empty file is what reserves the name against later existence checks.
        FileOutputStream fout = new FileOutputStream(f);
        fout.close();
        return f;
      } catch(IOException ioe) {
        return null;
      }
    }
  }

  /**
   * Forward-only reader over one table's CSV file. It holds the table's read lock from
   * getNewCurser until close.
   */
  class TextCurser implements Curser {
    private CSVFileReader _csvReader;
    private ReadWriteLock _tblReadWriteLock;
    private String[][] _cols;
    private String _name;

    private TextCurser(CSVFileReader csvReader,ReadWriteLock tblReadWriteLock,String[][] cols,String name) {
      _csvReader = csvReader;
      _tblReadWriteLock = tblReadWriteLock;
      _cols = cols;
      _name = name;
    }

    public String[][] cols() {
      return _cols;
    }

    public int size() {
      return _cols.length;
    }

    public boolean reset() {
      try {
        _csvReader.close();
        _csvReader.open();
        return true;
      } catch(IOException ioe) {
        return false;
      }
    }

    public boolean next() {
      try {
        // Returns false both at end of file and on a read error.
        return _csvReader.readLine();
      } catch(IOException ioe) {
        return false;
      }
    }
  
    public String getValue(String colName) {
      // A qualified name such as "orders.id" on table "Orders" is cut to "id". A prefix naming
      // another table gives null, and an unqualified name goes straight to the reader.
      int i = colName.indexOf('.');
      if (i<0) {
        return _csvReader.getValue(colName);
      } else {
        String tblName = colName.substring(0,i);
        if (tblName.equalsIgnoreCase(_name)) {
          colName = colName.substring(i+1);    
          return _csvReader.getValue(colName);
        } else {
          return null;
        }
      }
    }
  
    public String getValue(int index) {
      return _csvReader.getValue(index);
    }

    public String getType(String colName) {
      int i = colName.indexOf('.');
      if (i>=0) {
        String tblName = colName.substring(0,i);
        if (tblName.equalsIgnoreCase(_name)) {
          colName = colName.substring(i+1);    
        } else {
          return null;
        }
      }
      // Types come from the column definitions, not from the file header, and the first match
      // ignoring case wins.
      for(i = 0; i < _cols.length; i++) {
        if (colName.equalsIgnoreCase(_cols[i][0])) {
          return _cols[i][1];
        }
      }
      return null;
    }

    public boolean close() {
      try {
        _csvReader.close();
        // Pairs with readLock in getNewCurser, so each curser must be closed exactly once.
        _tblReadWriteLock.readUnlock();
        return true;
      } catch(IOException ioe) {
        return false;
      }
    }

    public int recCount() {
      // -1 means the count is unknown, so TwoWayMergeSort.sort counts the rows by scanning.
      return -1;
    }
  }

  class TextTable implements Table {
  
    /**
     * Cursers take the read side of this lock; insert and drop take the write side.
     */
    private ReadWriteLock _rwLock = new ReadWriteLock();
    private String _fileName;
    private String _name;
    private String[][] _cols;

    private TextTable(String name,String fileName,String[][] cols) throws IOException {
      // The check runs before any file is opened. An existing file is used as it is, without
      // comparing its header to cols, while a missing file is created with only the header row.
      _checkTableFile(fileName);
      _name = name;
      _fileName = fileName;
      _cols = cols;
      File f = new File(fileName);
      if (f.exists()) {      
      } else {
        FileOutputStream fout = new FileOutputStream(fileName);
        PrintWriter out = new PrintWriter(new BufferedOutputStream(fout));
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < cols.length; i++) {
          if (buffer.length()!=0) {
            buffer.append(",");
          }
          buffer.append("\""+cols[i][0]+"\"");
        }
        out.println(buffer.toString());
        out.flush();
        fout.close();
      }
    }

    public String[][] cols() {
      return _cols;
    }
  
    public String name() {
      return _name;
    }
  
    /**
     * Takes the read lock before opening; the returned curser releases it on close(). If the file
     * cannot be opened, the lock is released and null is returned.
     */
    public Curser getNewCurser() {
      _rwLock.readLock();
      TextCurser tc = new TextCurser(new CSVFileReader(_fileName,true),_rwLock,_cols,_name);
      try {
        tc._csvReader.open();
        return tc;
      } catch(IOException ioe) {
        _rwLock.readUnlock();
        return null;
      }
    }
  
    /**
     * Values must be Strings, one per column in column order. A wrong count returns false without
     * touching the file, and any Throwable, such as a ClassCastException, also yields false.
     */
    public boolean insert(LinkedList values) {
      if (values.size()!=_cols.length) {
        return false;
      }
      try {
        _rwLock.writeLock();
        try {
          FileOutputStream fout = new FileOutputStream(_fileName,true);
          PrintStream out = new PrintStream(new BufferedOutputStream(fout));
          StringBuffer buffer = new StringBuffer();
          Iterator it = values.iterator();
          while(it.hasNext()) {
            String value = (String)it.next();
            if (buffer.length()!=0) {
              buffer.append(",");
            }
            buffer.append("\""+CSVEncoder.encode(value)+"\"");
          }
          out.println(buffer.toString());
          out.flush();
          fout.close();
          // Set only after the row is written and the file closed.
          synchronized(_modLock) {
            _mod = true;
          }
          return true;
        } finally {
          // Releases the write lock even when writing throws, before the outer catch turns the
          // failure into false.
          _rwLock.writeUnlock();
        }
      } catch(Throwable th) {
        return false;
      }
    }

    /**
     * Adapts an open reader to ValueLookup: names and indexes go to the reader, and types come
     * from the column definitions.
     */
    private class CSVValueLookup implements ValueLookup {
      private CSVFileReader _csv;
      private String[][] _cols;

      CSVValueLookup(CSVFileReader csv,String[][] cols) {
        _csv = csv;
        _cols = cols;
      }

      public String[][] cols() {
        return _cols;
      }

      public int size() {
        return _cols.length;
      }

      public String getValue(String name) {
        return _csv.getValue(name);
      }

      public String getValue(int index) {
        return _csv.getValue(index);
      }

      public String getType(String name) {
        for(int i = 0; i < _cols.length; i++) {
          if (_cols[i][0].equalsIgnoreCase(name)) {
            return _cols[i][1];
          }
        }
        return null;
      }
    }
  
    public boolean drop() {
      _rwLock.writeLock();
      return (new File(_fileName)).delete();
    }

  }
  
  /**
   * Creates the directory if it is missing. If data.dat exists, every table listed in it is
   * loaded; else an empty one is written.
   */
  public TextDatabase(String name,String dataDirectory) throws Exception {
    _name = name;
    _dataDirectory = dataDirectory;
    File f = new File(_dataDirectory);
    if (!f.exists()) {
      // mkdir creates only the last level of the path.
      f.mkdir();
    }

    f = new File(_dataDirectory+"/data.dat");
    // A new database starts with an empty master table, so save() has one to write.
    if (!f.exists()) {
      PrintStream out = new PrintStream(new FileOutputStream(f));
      out.println("\"TableName\",\"ColumnName\",\"ColumnType\",\"NotNull\"");
      out.close();
    }
    if (f.exists()) {
      _masterTable = new MasterTable(f);
      Curser c = _masterTable.getNewCurser();
      try {
        // A table is built each time the name differs from the previous row's, so rows must be
        // grouped by table. Rows a,a,b load a and b once each.
        String lastTableName = "";
        while(c.next()) {
          String tableName = c.getValue("TableName");
          if (!lastTableName.equalsIgnoreCase(tableName)) {
            // Column definitions come from the master table, not from this row.
            String[][] cols = _masterTable.loadCols(tableName);
            lastTableName = tableName;
            String tableFileName = _dataDirectory+"/"+tableName+".csv";
            System.out.println("LOAD-TABLE("+tableName+")");
            Table t = new TextTable(tableName,tableFileName,cols);
            _tables.put(t.name().toLowerCase(),t);
          }
        }
      } finally {
        if (c!=null) { c.close(); }
      }
    }
  }

  public Table createTable(String name,String[][] cols) {
    try {
      Table tbl = getTable(name);
      if (tbl!=null) { return null; }
      // The name is used as given, so TextTable's directory check decides whether the path is
      // accepted.
      String fileName =_dataDirectory+"/"+name+".csv";
      // Built before the locked check below, so a losing caller may still have created the file.
      tbl = new TextTable(name,fileName,cols);
      synchronized(_tables) {
        // Checked again under the lock, so of two callers with one name only the first succeeds.
        if (_tables.containsKey(name.toLowerCase())) { return null; }
        _tables.put(name.toLowerCase(),tbl);
      }
      synchronized(_modLock) {
        _mod = true;
      }
      return tbl;
    } catch(IOException ioe) {
      return null;
    }
  }

  public String name() {
    return _name;
  }

  public Table getTable(String table) {
    // The master table is reachable only through this name.
    if (table.equalsIgnoreCase("Master")) {
      return _masterTable;
    } else {
      synchronized(_tables) {
        return (Table)_tables.get(table.toLowerCase());
      }
    }
  }

  /**
   * Returns the tables' own names rather than the lower-cased keys, in Hashtable enumeration
   * order, which has no defined order.
   */
  public String[] tableNames() {
    synchronized(_tables) {
      String[] ret = new String[_tables.size()];
      Enumeration e = _tables.elements();
      int i = 0;
      while(e.hasMoreElements()) {
        ret[i] = ((Table)e.nextElement()).name();
        i++;
      }
      return ret;
    }
  }

  public boolean dropTable(String table) {
    table = table.toLowerCase();
    Table tbl = null;
    synchronized(_tables) {
      tbl=(Table)_tables.get(table);
      if (tbl==null) {
        return false;
      } else {
        // Removed from the map before the file is deleted, so the table disappears from lookups
        // even if the delete fails.
        _tables.remove(table);
      }
    }
    synchronized(_modLock) {
      _mod = true;
    }
    return tbl.drop();
  }

  /**
   * The master table writes its state for all the tables in _tables. The flag is cleared only on
   * success; any Throwable returns false and leaves the flag set.
   */
  public boolean save() {
    try {
      _masterTable.saveState(_dataDirectory,_tables);
      synchronized(_modLock) {
        _mod = false;
      }
      return true;
    } catch(Throwable th) {
      return false;
    }
  }

  /**
   * Nothing is buffered here: each insert flushes and closes its file before returning.
   */
  public void sync() {
  }

  public boolean modified() {
    synchronized(_modLock) {
      return _mod;
    }
  }
}
