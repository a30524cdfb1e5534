/*
 * Sorts a curser's rows on disk with a two-way merge sort, using temp files obtained from the
 * database. sort() counts the rows if needed, copies the first half to one temp file and the rest
 * to another, then hands both to _twoWayMergeSort. Each pass of _mergeStreams reads ascending runs
 * from two input files, merges them, and writes the merged runs alternately to two output files.
 * Inputs and outputs swap roles each pass until a pass writes at most one run. Only the current
 * record of each input is held in memory, as a TempValueLookup.
 */
package com.quatanix.sqld.db;

import com.quatanix.util.CSVEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

public class TwoWayMergeSort implements Sorter {

  /**
   * A curser over a temp file it owns. Writes go through a writer that stays open, reads go
   * through a CSV reader, and close deletes the file.
   */
  public class SortCurser implements Curser {
    private File _file;
    private CSVFileReader _csvReader;
    private String[][] _cols;
    private int _recCount;
    private boolean _eof = false;
    private PrintWriter _out = null;

    /**
     * Truncates the file and writes the header. recCount is the count the caller expects, not what
     * the file holds yet.
     */
    public SortCurser(File f,String[][] cols,int recCount) throws IOException {
      _file = f;
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < cols.length; i++) {
        if (buf.length()!=0) {
          buf.append(",");
        }
        buf.append("\""+CSVEncoder.encode(cols[i][0])+"\"");
      }
      FileOutputStream fout = new FileOutputStream(_file.getAbsolutePath());
      BufferedOutputStream bout = new BufferedOutputStream(fout);
      PrintWriter out = new PrintWriter(bout);
      out.println(buf.toString());
      out.flush();
      fout.close();
      _csvReader = new CSVFileReader(f.getAbsolutePath(),true);
      _csvReader.open();
      _cols = cols;
      _recCount = recCount;
    }

    public String[][] cols() {
      return _cols;
    }

    public int size() {
      return _cols.length;
    }

    public boolean reset() {
      // Closing the writer flushes any appended rows before reading starts again from the top.
      if (_out!=null) {
        _out.flush();
        _out.close();
        _out=null;
      }
      try {
        if (_csvReader!=null) {
          _csvReader.close();
          _csvReader.open();
        } else {
          // The reader is null after rewrite, so a fresh reader is built.
          _csvReader = new CSVFileReader(_file.getAbsolutePath(),true);
          _csvReader.open();
        }
        _eof = false;
        return true;
      } catch(IOException ioe) {
        return false;
      }
    }

    /**
     * Encodes each value by index, quoted and comma-separated, in the same form as the header.
     */
    public boolean put(ValueLookup c) {
      StringBuffer buf = new StringBuffer();
      for(int i = 0; i < c.size(); i++) {
        if (buf.length()!=0) {
          buf.append(",");
        }
        buf.append("\""+CSVEncoder.encode(c.getValue(i))+"\"");
      }
      return put(buf.toString());
    }

    public boolean put(String rec) {
      return put(rec,true);
    }

    public boolean put(String rec,boolean append) {
      try {
        // Truncation happens only when no writer is open; reset() has already closed the writer of
        // any stream last used for reading.
        if (!append) { _recCount = 0; }
        if (_out==null) {
          FileOutputStream fout = new FileOutputStream(_file.getAbsolutePath(),append);
          BufferedOutputStream bout = new BufferedOutputStream(fout);
          _out = new PrintWriter(bout);
        }
        _out.println(rec);
        _out.flush();
        _eof = false;
        // Only records count: after rewrite() has written the header the count is 0.
        if (append) { _recCount++; }
        return true;
      } catch(IOException ioe) {
        return false;
      }
    }

    public boolean next() {
      try {
        // Remembers whether the last advance ran out, and _mergeRuns checks this after each step.
        _eof = !_csvReader.readLine();
        return !_eof;
      } catch(IOException ioe) {
        return false;
      }
    }
  
    public String getValue(String colName) {
      return _csvReader.getValue(colName);
    }
  
    public String getValue(int index) {
      return _csvReader.getValue(index);
    }

    public String getType(String colName) {
      for(int i = 0; i < _cols.length; i++) {
        if (colName.equalsIgnoreCase(_cols[i][0])) {
          return _cols[i][1];
        }
      }
      return null;
    }

    public boolean close() {
      try {
        if (_csvReader!=null) {
          _csvReader.close();
        }
        if (_out!=null) {
          _out.flush();
          _out.close();
        }
        // Deleting here means the curser returned by sort removes its own file when it is closed.
        _file.delete();
        _eof = false;
        return true;
      } catch(IOException ioe) {
        return false;
      }
    }

    public int recCount() {
      return _recCount;
    }

    /**
     * Empties the file down to a header row so the stream can receive the next pass's output.
     */
    private boolean rewrite() {
      try {
        if (_csvReader!=null) {
          _csvReader.close();
        }
        _csvReader = null;
        _eof = false;
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < _cols.length; i++) {
          if (buf.length()!=0) {
            buf.append(",");
          }
          buf.append("\""+CSVEncoder.encode(_cols[i][0])+"\"");
        }
        return put(buf.toString(),false);
      } catch(IOException ioe) {
        return false;
      } 
    }

    public boolean eof() {
      return _eof;
    }

  }

  /**
   * Copies the current row, because advancing the curser replaces what it returns. The column
   * indexes are keyed by lower-cased name.
   */
  class TempValueLookup implements ValueLookup {
    private Hashtable _tbl = new Hashtable();
    private String[] _array;
    private String[][] _cols;

    public TempValueLookup(Curser c) {
      _array = new String[c.size()];
      _cols = c.cols();
      for(int i = 0; i < _cols.length; i++) {
        _array[i] = c.getValue(i);
        _tbl.put(_cols[i][0].toLowerCase(),new Integer(i));
      }
    }
    public String getValue(String name) {
      Integer i = (Integer)_tbl.get(name.toLowerCase());
      if (i==null) {
        return null;
      } else {
        return _array[i.intValue()];
      }
    }
    public String getValue(int index) {
      return _array[index];
    }
    public String getType(String name) {
      for(int i = 0; i < _cols.length; i++) {
        if (name.equalsIgnoreCase(_cols[i][0])) {
          return _cols[i][1];
        }
      }
      return null;
    }
    public int size() {
      return _cols.length;
    }
    public String[][] cols() {
      return _cols;
    }
  }

  // The holder arrays carry each stream's current record from one run to the next.
  private void _mergeRuns(SortCurser first,SortCurser second,ValueLookup[] firstCurrentHolder,ValueLookup[] secondCurrentHolder,ValueLookupComparator cp,SortCurser out) throws IOException,DBException {
    ValueLookup firstCurrent = firstCurrentHolder[0];
    ValueLookup secondCurrent = secondCurrentHolder[0];
    boolean firstDone = first.eof();
    boolean secondDone = second.eof();
    while(!firstDone&&!secondDone) {
      // Ties take the second stream's record, since only a strictly smaller first record wins.
      if (cp.compare(firstCurrent,secondCurrent)<0) {
        ValueLookup firstPrev = firstCurrent;
        out.put(firstCurrent);
        first.next();
        firstCurrent = new TempValueLookup(first);
        if (first.eof()) {
          firstDone = true;
        } else {
          // A drop below the previous record ends this run, and the record stays current to open
          // the next run.
          firstDone = cp.compare(firstCurrent,firstPrev)<0;
        }
      } else {
        ValueLookup secondPrev = secondCurrent;
        out.put(secondCurrent);
        second.next();
        secondCurrent = new TempValueLookup(second);
        if(second.eof()) {
          secondDone = true;
        } else {
          secondDone = cp.compare(secondCurrent,secondPrev)<0;
        }
      }
    }
    // Drains the rest of the run on whichever stream is not yet finished.
    if (firstDone) {
      while(!secondDone) {
        ValueLookup secondPrev = secondCurrent;
        out.put(secondCurrent);
        second.next();
        secondCurrent = new TempValueLookup(second);
        if(second.eof()) {
          secondDone = true;
        } else {
          secondDone = cp.compare(secondCurrent,secondPrev)<0;
        }
      }
    } else {
      while(!firstDone) {
        ValueLookup firstPrev = firstCurrent;
        out.put(firstCurrent);
        first.next();
        firstCurrent = new TempValueLookup(first);
        if (first.eof()) {
          firstDone = true;
        } else {
          firstDone = cp.compare(firstCurrent,firstPrev)<0;
        }
      }
    }
    firstCurrentHolder[0] = firstCurrent;
    secondCurrentHolder[0] = secondCurrent;
  }

  /**
   * One pass: rewinds both inputs, reads the first record of each, and empties both outputs. It
   * then sends odd-numbered runs to firstTemp and even-numbered runs to secondTemp until both
   * inputs end. A return of 1 means the whole input now sits sorted in firstTemp.
   */
  private int _mergeStreams(SortCurser first, SortCurser second, ValueLookupComparator cp, SortCurser firstTemp, SortCurser secondTemp) throws IOException,DBException{
    first.reset();
    second.reset();
    first.next();
    second.next();
    ValueLookup firstCurrent = new TempValueLookup(first);
    ValueLookup secondCurrent = new TempValueLookup(second);
    ValueLookup[] firstArray = new ValueLookup[]{firstCurrent};
    ValueLookup[] secondArray = new ValueLookup[]{secondCurrent};
    firstTemp.rewrite();
    secondTemp.rewrite();
    int numberOfRuns = 0;
    while(!first.eof() || !second.eof()) {
      numberOfRuns++;
      _mergeRuns(first,second,firstArray,secondArray,cp,firstTemp);
      // A second run is counted only while input remains, so the count matches the runs actually
      // written.
      if (!(first.eof() && second.eof())) {
        numberOfRuns++;
        _mergeRuns(first,second,firstArray,secondArray,cp,secondTemp);
      }
    }
    return numberOfRuns;
  }

  /**
   * Odd passes write into the temps and even passes write back into the originals. The last pass's
   * single run lies in its first output: firstTemp after an odd count, first after an even one.
   * The other three streams are closed, which deletes their files.
   */
  private Curser _twoWayMergeSort(SortCurser first,SortCurser second,ValueLookupComparator cp) throws IOException,DBException {
    SortCurser firstTemp = new SortCurser(_db.getTempFile(),first.cols(),0);
    SortCurser secondTemp = new SortCurser(_db.getTempFile(),first.cols(),0);
    int count = 0;
    for(;;) {
      count++;
      int numberOfRuns;
      if ((count%2)!=0) {
        numberOfRuns = _mergeStreams(first,second,cp,firstTemp,secondTemp);
      } else {
        numberOfRuns = _mergeStreams(firstTemp,secondTemp,cp,first,second);
      }
      if (!(numberOfRuns > 1)) {
        break;
      }
    }
    if ((count%2)!=0) {
      first.close();
      second.close();
      secondTemp.close();
      return firstTemp;
    } else {
      second.close();
      firstTemp.close();
      secondTemp.close();
      return first;
    }
  }

  /**
   * Supplies the temp files for both halves and for the merge scratch streams.
   */
  private Database _db;

  public TwoWayMergeSort(Database db) {
    _db = db;
  }

  /**
   * With 0 or 1 rows, c itself is returned. Otherwise c is closed and a new curser, rewound to its
   * start, is returned; an IOException yields null.
   */
  public Curser sort(Curser c,ValueLookupComparator cp) throws DBException {
    try {
      int recCount = 0;
      // A negative count, such as TextCurser's -1, is found by a full scan, after which c is
      // rewound.
      if (c.recCount()<0) {
        while(c.next()) {
          recCount++;
        }
        c.reset();
      } else {
        recCount = c.recCount();
      }
      if (recCount==0 || recCount == 1) {
        return c;
      }
      // An odd count puts the extra row in the second half: 7 rows split 3 and 4.
      int half0 = recCount/2;
      int half1;
      if (half0+half0!=recCount) {
        half1 = half0+1;
      } else {
        half1 = half0;
      }
      int i;
      String[][] cols = c.cols();
      File temp0 = _db.getTempFile();
      SortCurser firstHalf = new SortCurser(temp0,cols,half0);
      for(i = 0; i < half0; i++) {
        StringBuffer buf = new StringBuffer();
        c.next();
        for(int j = 0; j < c.size(); j++) {
          if (buf.length()!=0) { buf.append(","); }
          buf.append("\""+CSVEncoder.encode(c.getValue(j))+"\"");
        }
        firstHalf.put(buf.toString());
      }
      File temp1 = _db.getTempFile();
      SortCurser secondHalf = new SortCurser(temp1,cols,half1);
      for(i = 0; i < half1; i++) {
        StringBuffer buf = new StringBuffer();
        c.next();
        for(int j = 0; j < c.size(); j++) {
          if (buf.length()!=0) { buf.append(","); }
          buf.append("\""+CSVEncoder.encode(c.getValue(j))+"\"");
        }
        secondHalf.put(buf.toString());
      }
      // Closing the source once it is copied releases, for a TextCurser, the table's read lock.
      c.close();
      firstHalf.reset();
      secondHalf.reset();
      c = _twoWayMergeSort(firstHalf,secondHalf,cp);
      // Rewinds the merged result so the caller reads it from the first row.
      c.reset();
      return c;
    } catch(IOException ioe) {
      return null;
    }
  }
}
