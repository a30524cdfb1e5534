/*
 * Stores each SQL table as a Berkeley DB record-number database whose records are serialized
 * LinkedLists of column strings, with one sorted-duplicate B-tree secondary index per column kept
 * current through associate. A master table file lists tables and columns. The constructor reopens
 * every table it names, and save() writes it back from _tables. A cursor either scans the primary
 * in record order or, after index() calls, walks the column indexes for each registered value and
 * passes over records it already returned. Those lookup lists live in temporary database trios
 * taken from, and returned to, a bounded pool guarded by _tempIndexList, while _mod records
 * unsaved changes to the set of tables.
 */
package com.quatanix.sqld.db;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbBtreeStat;
import com.sleepycat.db.DbException;
import com.sleepycat.db.DbSecondaryKeyCreate;
import com.sleepycat.db.Dbc;
import com.sleepycat.db.Dbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Tables are keyed by lower-cased name, so lookups ignore case, and "Master" resolves to the
 * master table.
 */
public class BerkeleyDatabase extends SimpleDatabase
{
	/**
	 * Pool size limit: a temp index table returned while ten are already pooled is closed and its
	 * files deleted instead of kept.
	 */
	public static final int MAX_TEMP_TABLES = 10;

	/**
	 * Groups the three temporary databases a cursor uses for index lookups: a record-number list
	 * of pending lookups plus two secondaries over it, one keyed by the done flag and one by
	 * column and value.
	 */
	private class TempIndexTable
	{
		private File _indexFile = null;

		private Db _indexDB = null;

		private Db _flag2IndexDB = null;

		private File _flag2IndexFile = null;

		private Db _value2IndexDB = null;

		private File _value2IndexFile = null;

		private Object _value = null;
	}

	/**
	 * Closes this database
	 */
	public void close()
	{
		// The pool is drained under its lock. A temp table held by an open cursor is not in the
		// list and stays open.
		synchronized (_tempIndexList)
		{
			while (_tempIndexList.size() > 0)
			{
				TempIndexTable temp = (TempIndexTable) _tempIndexList.get(0);
				_tempIndexList.remove(0);
				// Each close sits in its own try, so a failure on one database does not stop the
				// rest from closing. Secondaries close before the primary they are associated
				// with.
				try
				{
					temp._value2IndexDB.close(0);
					temp._value2IndexFile.delete();
				}
				catch (DbException dbe1)
				{

				}
				try
				{
					temp._flag2IndexDB.close(0);
					temp._flag2IndexFile.delete();
				}
				catch (DbException dbe2)
				{

				}
				try
				{
					temp._indexDB.close(0);
					temp._indexFile.delete();
				}
				catch (DbException dbe0)
				{

				}
			}
		}
		// Column indexes are closed before their table, the same order drop() uses.
		Enumeration e = _tables.elements();
		while (e.hasMoreElements())
		{
			BerkeleyTable bt = (BerkeleyTable) e.nextElement();
			Enumeration e2 = bt._indexTable.elements();
			while (e2.hasMoreElements())
			{
				Db index = (Db) e2.nextElement();
				try
				{
					index.close(0);
				}
				catch (DbException dbe)
				{

				}
			}
			try
			{
				bt._table.close(0);
			}
			catch (DbException dbe)
			{

			}
		}
	}

	/**
	 * Clears a temp table once its cursor is done with it, then either pools or discards it. The
	 * truncates run outside the lock because only the caller holds the table, and if one throws,
	 * the table is neither pooled nor closed. Pooled tables go to the head, where
	 * _getTempIndexTable takes them.
	 */
	private void _returnTempIndexTable(TempIndexTable temp) throws DbException
	{
		temp._value2IndexDB.truncate(null, 0);
		temp._flag2IndexDB.truncate(null, 0);
		temp._indexDB.truncate(null, 0);
		synchronized (_tempIndexList)
		{
			if (_tempIndexList.size() >= MAX_TEMP_TABLES)
			{
				temp._value2IndexDB.close(0);
				temp._value2IndexFile.delete();
				temp._flag2IndexDB.close(0);
				temp._flag2IndexFile.delete();
				temp._indexDB.close(0);
				temp._indexFile.delete();
			}
			else
			{
				_tempIndexList.add(0, temp);
			}
		}
	}

	/**
	 * Secondary key for the flag index is the toString of the entry's third element, so pending
	 * entries share the key "false" and finished ones "true". Any failure, including a record that
	 * is not an Object array, comes back as a DbException.
	 */
	private class FlagIndexMaper implements DbSecondaryKeyCreate
	{
		public int secondary_key_create(Db secondary, Dbt key, Dbt data,
				Dbt result) throws DbException
		{
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(data
						.get_data());
				BufferedInputStream bin = new BufferedInputStream(in);
				ObjectInputStream oin = new ObjectInputStream(bin);
				Object[] array = (Object[]) oin.readObject();
				Object value = array[2];
				String s = value.toString();
				result.set_data(s.getBytes());
				result.set_size(s.getBytes().length);
				return (0);
			}
			catch (Exception e)
			{
				throw new DbException(e.getMessage());
			}
		}
	}

	/**
	 * Secondary key for the value index is the column name and the value joined by a colon, the
	 * same form index() probes with. For ("name", "Bob") the key is "name:Bob".
	 */
	private class ValueIndexMaper implements DbSecondaryKeyCreate
	{
		public int secondary_key_create(Db secondary, Dbt key, Dbt data,
				Dbt result) throws DbException
		{
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(data
						.get_data());
				BufferedInputStream bin = new BufferedInputStream(in);
				ObjectInputStream oin = new ObjectInputStream(bin);
				Object[] array = (Object[]) oin.readObject();
				Object value = array[0];
				String s1 = value.toString();
				value = array[1];
				String s2 = value.toString();
				s1 = s1 + ":" + s2;
				result.set_data(s1.getBytes());
				result.set_size(s1.getBytes().length);
				return (0);
			}
			catch (Exception e)
			{
				throw new DbException(e.getMessage());
			}
		}
	}

	/**
	 * Takes a temporary index table from the pool, or creates a new one
	 */
	private TempIndexTable _getTempIndexTable() throws DbException, IOException
	{
		TempIndexTable ret = null;
		synchronized (_tempIndexList)
		{
			// Checked and taken from the head under the pool lock, matching the head insert in
			// _returnTempIndexTable, so two cursors never share one table.
			if (_tempIndexList.size() > 0)
			{
				ret = (TempIndexTable) _tempIndexList.get(0);
				_tempIndexList.remove(0);
			}
		}
		if (ret == null)
		{

			// Each file is reserved by getTempFile and then deleted, so that open with DB_CREATE
			// makes a new database under that name. Both secondaries are associated before any
			// record is put, so every later put and truncate keeps them in step.
			ret = new TempIndexTable();
			ret._indexFile = getTempFile();
			ret._indexDB = new Db(null, 0);
			ret._indexDB.set_error_stream(System.err);
			ret._indexDB.set_errpfx("BerkeleyDatabase");
			ret._indexFile.delete();
			ret._indexDB.open(ret._indexFile.getAbsolutePath(), null, Db.DB_RECNO, Db.DB_CREATE, 0644);
			ret._flag2IndexFile = getTempFile();
			ret._flag2IndexDB = new Db(null, 0);
			ret._flag2IndexDB.set_error_stream(System.err);
			ret._flag2IndexDB.set_errpfx("BerkeleyDatabase");
			ret._flag2IndexDB.set_flags(Db.DB_DUP | Db.DB_DUPSORT);
			ret._flag2IndexFile.delete();
			ret._flag2IndexDB.open(ret._flag2IndexFile.getAbsolutePath(),
					null, Db.DB_BTREE, Db.DB_CREATE, 0644);
			ret._indexDB.associate(ret._flag2IndexDB, new FlagIndexMaper(), 0);
			ret._value2IndexFile = getTempFile();
			ret._value2IndexDB = new Db(null, 0);
			ret._value2IndexDB.set_error_stream(System.err);
			ret._value2IndexDB.set_errpfx("BerkeleyDatabase");
			ret._value2IndexDB.set_flags(Db.DB_DUP | Db.DB_DUPSORT);
			ret._value2IndexFile.delete();
			ret._value2IndexDB.open(ret._value2IndexFile.getAbsolutePath(),
					null, Db.DB_BTREE, Db.DB_CREATE, 0644);
			ret._indexDB.associate(ret._value2IndexDB, new ValueIndexMaper(), 0);
		}
		return (ret);
	}

	/**
	 * The primary lives in <dir>/<name>.db and each column index in <dir>/<name>.<column>.db;
	 * _cols[i][0] is a column name and _cols[i][1] its type.
	 */
	private class BerkeleyTable implements Table
	{
		/**
		 * The name of the table
		 */
		private String _name;

		/**
		 * The columns of the table
		 */
		private String[][] _cols;

		/**
		 * The Berkeley DB table structure
		 */
		private Db _table;

		/**
		 * The file link to the table
		 */
		private File _handle;

		/**
		 * The tables indexes
		 */
		private Hashtable _indexTable;

		/**
		 * The curser class
		 */
		private class BerkeleyCurser implements Curser, Indexable
		{
			/**
			 * The curser objects map
			 */
			private Hashtable _map;

			/**
			 * The current result set
			 */
			private Vector _vec;

			/**
			 * The active curser
			 */
			private Dbc _curser;

			/**
			 * The flag to tell we are at section begin but haven't done anything
			 * yet
			 */
			private boolean _reset;

			/**
			 * Tells if we are using index
			 */
			private boolean _useIndex;

			/**
			 * The pooled trio this cursor holds, or null. The fields below copy its members, and a
			 * non-null _indexFile marks that one was taken.
			 */
			private TempIndexTable _tempTable;

			/**
			 * The temporary index thing for holding indexes on this curser
			 */
			private File _indexFile;

			/**
			 * The temporary table of values to look up through the indexes
			 */
			private Db _indexDB;

			private Db _flag2IndexDB;

			private File _flag2IndexFile;

			private Db _value2IndexDB;

			private File _value2IndexFile;

			/**
			 * The lower-cased value of the lookup being walked now, set by _moveNext.
			 */
			private Object _value;

			/**
			 * True once the column index cursor sits on a match for _value, so the next call steps
			 * with DB_NEXT_DUP instead of seeking with DB_SET.
			 */
			private boolean _gotDups;

			/**
			 * Set once by doNotIndex and never cleared, so index() refuses and next() always
			 * scans.
			 */
			private boolean _doNotIndex;

			/**
			 * The keys of the records given since reset(). An index lookup can reach a record the
			 * scan or another lookup already gave, and next() passes over it.
			 */
			private HashSet _seen = new HashSet();

			/**
			 * Switches this cursor to plain scanning for good. The cursor is reopened on the
			 * primary because _moveNext may have moved it to a column index. A failed reopen is
			 * only printed.
			 */
			public void doNotIndex()
			{
				if (!_doNotIndex)
				{
					_doNotIndex = true;
					try
					{
						_curser.close();
						_curser = _table.cursor(null, 0);
					}
					catch (DbException dbe)
					{
						dbe.printStackTrace();
					}
				}
			}

			/**
			 * _map sends each lower-cased column name to its position in a row, for getValue.
			 */
			private BerkeleyCurser() throws DbException
			{
				_map = new Hashtable();
				_vec = new Vector();
				_reset = false;
				_useIndex = false;
				_tempTable = null;
				_indexFile = null;
				_indexDB = null;
				_flag2IndexDB = null;
				_flag2IndexFile = null;
				_value2IndexDB = null;
				_value2IndexFile = null;
				_value = null;
				_gotDups = false;
				_doNotIndex = false;
				for (int i = 0; i < _cols.length; i++)
				{
					_map.put(_cols[i][0].toLowerCase(), new Integer(i));
				}
				_curser = _table.cursor(null, 0);
			}

			/**
			 * Drops every lookup registered so far and clears _useIndex, so index() calls must
			 * come after it; index() sets _useIndex again. The following next() starts with
			 * DB_FIRST. Returns false if reopening or truncating fails.
			 */
			public boolean reset()
			{

				_useIndex = false;
				_reset = true;
				_useIndex = false;
				_gotDups = false;
				_seen.clear();
				if (_indexDB != null)
				{
					try
					{
						// _moveNext may have left _curser on a column index; the scan needs the primary.
						_curser.close();
						_curser = _table.cursor(null, 0);
						// Truncated in the same order as _returnTempIndexTable, secondaries before
						// their primary.
						_value2IndexDB.truncate(null, 0);
						_flag2IndexDB.truncate(null, 0);
						_indexDB.truncate(null, 0);
					}
					catch (DbException dbe)
					{
						return (false);
					}
				}
				return (true);
			}

			/**
			 * Registers one value to look up in a column and returns true if it was added or was
			 * already present, false if indexing is off or a step failed. The column loses any
			 * table prefix and is lower-cased, so "Users.Name" becomes "name", matching the
			 * _indexTable keys. The pooled trio is taken on first use and kept until close().
			 */
			public boolean index(String columnName, Object value)
			{
				if (_doNotIndex)
					return (false);

				int i = columnName.indexOf('.');
				if (i >= 0)
					columnName = columnName.substring(i + 1);

				columnName = columnName.toLowerCase();

				_useIndex = true;
				if (_indexFile == null)
				{
					try
					{
						_tempTable = _getTempIndexTable();
						_indexFile = _tempTable._indexFile;
						_indexDB = _tempTable._indexDB;
						_flag2IndexFile = _tempTable._flag2IndexFile;
						_flag2IndexDB = _tempTable._flag2IndexDB;
						_value2IndexFile = _tempTable._value2IndexFile;
						_value2IndexDB = _tempTable._value2IndexDB;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return (false);
					}
				}
				// see if we have already indexed this value
				Dbt key = new Dbt((columnName + ":" + value.toString()).getBytes());
				Dbt data = new Dbt();
				Dbc indexCurser = null;
				try
				{
					// A DB_SET probe on the value index finds an earlier entry with the same
					// column and value, in which case nothing is added, so a value registered
					// twice is looked up once.
					indexCurser = _value2IndexDB.cursor(null, 0);
					Dbt temp = new Dbt();
					Dbt pkey = new Dbt();
					try
					{
						if (indexCurser.pget(key, pkey, temp, Db.DB_SET) != Db.DB_NOTFOUND)
							return (true);
					}
					finally
					{
						indexCurser.close();
						// Nulled so the catch below does not close it a second time.
						indexCurser = null;
					}
					try
					{
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						BufferedOutputStream bout = new BufferedOutputStream(out);
						ObjectOutputStream oout = new ObjectOutputStream(bout);
						// The entry is {column, value, false}, and false marks it pending until
						// _moveNext takes it.
						Object[] array = new Object[3];
						array[0] = columnName;
						array[1] = value;
						array[2] = new Boolean(false);
						oout.writeObject(array);
						oout.flush();
						data = new Dbt(out.toByteArray());
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return (false);
					}
					// With DB_APPEND the library assigns the next record number, so these key
					// bytes do not choose the record. The associated secondaries derive their keys
					// from the data.
					key = new Dbt("false".getBytes());
					_indexDB.put(null, key, data, Db.DB_APPEND);
				}
				catch (DbException dbe)
				{
					dbe.printStackTrace();
					if (indexCurser != null)
					{
						try
						{
							indexCurser.close();
						}
						catch (DbException dbe2)
						{
							dbe2.printStackTrace();
							return (false);
						}
					}
					return (false);
				}
				return (true);
			}

			/**
			 * Takes the next pending lookup: it reads an entry flagged false, rewrites it flagged
			 * true, sets _value to its lower-cased value and moves _curser onto that column's
			 * index. Returns false when none is pending or the entry cannot be read. For example,
			 * after index("name","Bob") and index("age",5), two calls take the two entries in the
			 * order the flag index keeps them, and a third returns false.
			 */
			private boolean _moveNext() throws DbException, IOException
			{
				Dbc curser = _flag2IndexDB.cursor(null, 0);
				try
				{
					Dbt key = new Dbt("false".getBytes());
					Dbt pkey = new Dbt();
					Dbt data = new Dbt();
					// DB_NOTFOUND means no value is left to look up
					if (curser.pget(key, pkey, data, Db.DB_SET) == Db.DB_NOTFOUND)
						return (false);
					ByteArrayInputStream in = new ByteArrayInputStream(data.get_data());
					BufferedInputStream bin = new BufferedInputStream(in);
					ObjectInputStream oin = new ObjectInputStream(bin);
					Object[] array;
					try
					{
						array = (Object[]) oin.readObject();
					}
					catch (ClassNotFoundException cnfe)
					{
						return (false);
					}
					_value = array[1].toString().toLowerCase();
					array[2] = new Boolean(true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					BufferedOutputStream bout = new BufferedOutputStream(out);
					ObjectOutputStream oout = new ObjectOutputStream(bout);
					oout.writeObject(array);
					oout.flush();
					data = new Dbt(out.toByteArray());
					// The flag-index cursor is closed before the put changes that index, and
					// nulled so the finally does not close it again.
					curser.close();
					curser = null;
					// Replacing the record under the same record number updates both secondaries,
					// moving its flag key from "false" to "true".
					_indexDB.put(null, pkey, data, 0);
					// array[0] is the column name index() stored, already lower-cased there.
					Db index = (Db) _indexTable.get(array[0].toString().toLowerCase());
					_curser.close();
					_curser = index.cursor(null, 0);
					return (true);
				}
				finally
				{
					if (curser != null)
						curser.close();
				}
			}

			/**
			 * Loads the next row into _vec and returns true, or returns false at the end or on any
			 * error, which is only printed. A row whose record key is already in _seen is skipped
			 * by recursing, so a row reached through two lookups is returned once.
			 */
			public boolean next()
			{
				try
				{
					if (!_useIndex || _doNotIndex)
					{
						Dbt key = new Dbt();
						Dbt data = new Dbt();
						if (_reset)
						{
							_reset = false;
							// Without a preceding reset, _reset is false and DB_NEXT is used; on a
							// cursor not yet positioned, Berkeley DB treats DB_NEXT like DB_FIRST.
							if (_curser.get(key, data, Db.DB_FIRST) == Db.DB_NOTFOUND)
								return (false);
						}
						else if (_curser.get(key, data, Db.DB_NEXT) == Db.DB_NOTFOUND)
						{
							return (false);
						}
						// ByteBuffer compares by content, so record keys with equal bytes count as
						// the same record even though the arrays differ.
						if (!_seen.add(ByteBuffer.wrap(key.get_data())))
							return (next());
						ByteArrayInputStream in = new ByteArrayInputStream(data.get_data());
						BufferedInputStream bin = new BufferedInputStream(in);
						ObjectInputStream oin = new ObjectInputStream(bin);
						LinkedList list = (LinkedList) oin.readObject();
						_vec = new Vector();
						Iterator it = list.iterator();
						while (it.hasNext())
						{
							_vec.addElement(it.next());
						}
					}
					else
					{
						// Each lookup seeks its first match with DB_SET and steps through later
						// matches with DB_NEXT_DUP. On DB_NOTFOUND it moves to the next pending
						// lookup through _moveNext, until none is left.
						if (!_gotDups)
						{
							if (!_moveNext())
								return (false);
						}
						// The lookup key is the value's lower-cased toString bytes, the same form
						// IndexMaper writes.
						Dbt skey = new Dbt(_value.toString().getBytes());
						Dbt key = new Dbt();
						Dbt data = new Dbt();
						if (!_gotDups)
						{
							// A value with no matching rows is passed over here, so next() returns
							// false only once all lookups are used up.
							while (_curser.pget(skey, key, data, Db.DB_SET) == Db.DB_NOTFOUND)
							{
								if (!_moveNext())
									return (false);
								skey = new Dbt(_value.toString().getBytes());
							}
							_gotDups = true;
						}
						else
						{
							int flags = Db.DB_NEXT_DUP;
							while (_curser.pget(skey, key, data, flags) == Db.DB_NOTFOUND)
							{
								if (!_moveNext())
									return (false);
								skey = new Dbt(_value.toString().getBytes());
								// The cursor _moveNext opened is unpositioned, so the first probe
								// on the new lookup must seek with DB_SET.
								flags = Db.DB_SET;
							}
						}
						if (!_seen.add(ByteBuffer.wrap(key.get_data())))
							return (next());
						ByteArrayInputStream in = new ByteArrayInputStream(data.get_data());
						BufferedInputStream bin = new BufferedInputStream(in);
						ObjectInputStream oin = new ObjectInputStream(bin);
						LinkedList list = (LinkedList) oin.readObject();
						_vec = new Vector();
						Iterator it = list.iterator();
						while (it.hasNext())
						{
							Object value = it.next();
							_vec.addElement(value);
						}
					}
				}
				catch (Exception dbe)
				{
					dbe.printStackTrace();
					return (false);
				}
				return (true);
			}

			/**
			 * Closes the scan or index cursor and, if index() took a temp table, truncates it and
			 * returns it to the pool. Returns false if any of this throws.
			 */
			public boolean close()
			{
				try
				{
					_curser.close();
					if (_indexFile != null)
					{
						_returnTempIndexTable(_tempTable);
					}
					return (true);
				}
				catch (DbException dbe)
				{
					return (false);
				}
			}

			/**
			 * Counts keys of the primary from a fast statistics call, or returns -1 if the call
			 * fails.
			 */
			public int recCount()
			{
				try
				{
					DbBtreeStat btreeStat = (DbBtreeStat) _table.stat(Db.DB_FAST_STAT);
					return (btreeStat.bt_nkeys);
				}
				catch (DbException dbe)
				{
					return (-1);
				}
			}

			/**
			 * Reads from the row loaded by the last successful next(). An unqualified name matches
			 * by column alone, while a qualified one matches only when its prefix equals this
			 * table's name ignoring case, so "other.col" gives null. An unknown column also gives
			 * null.
			 */
			public String getValue(String name)
			{
				int i = name.indexOf('.');
				if (i < 0)
				{
					Integer ii = (Integer) _map.get(name.toLowerCase());
					if (ii == null)
						return (null);
					return ((String) _vec.elementAt(ii.intValue()));
				}
				String tblName = name.substring(0, i);
				if (tblName.equalsIgnoreCase(_name))
				{
					name = name.substring(i + 1);
					Integer ii = (Integer) _map.get(name.toLowerCase());
					if (ii == null)
						return (null);
					return ((String) _vec.elementAt(ii.intValue()));
				}
				return (null);
			}

			public String getValue(int index)
			{
				return ((String) _vec.elementAt(index));
			}

			/**
			 * Gives the type string of the column matched ignoring case, or null for another
			 * table's prefix or an unknown column.
			 */
			public String getType(String name)
			{
				int i = name.indexOf('.');
				if (i >= 0)
				{
					String tblName = name.substring(0, i);
					if (!tblName.equalsIgnoreCase(_name))
						return (null);
					name = name.substring(i + 1);
				}
				for (i = 0; i < _cols.length; i++)
				{
					if (name.equalsIgnoreCase(_cols[i][0]))
					{
						return (_cols[i][1]);
					}
				}
				return null;
			}

			public int size()
			{
				return (_cols.length);
			}

			public String[][] cols()
			{
				return _cols;
			}
		}

		/**
		 * The maper class for the index during create secondary index
		 */
		private class IndexMaper implements DbSecondaryKeyCreate
		{
			/**
			 * Position of the column in the row list, which is also its row in _cols.
			 */
			private int _columnIndex;

			private IndexMaper(int columnIndex)
			{
				_columnIndex = columnIndex;
			}

			/**
			 * Builds a row's key for one column index: SQLDataTranslator reads the stored string
			 * as the column's type and its toString is used, so a lookup must present that same
			 * form. Any failure, such as a value that does not convert, becomes a DbException.
			 */
			public int secondary_key_create(Db secondary, Dbt key, Dbt data,
					Dbt result) throws DbException
			{
				try
				{
					ByteArrayInputStream in = new ByteArrayInputStream(data
							.get_data());
					BufferedInputStream bin = new BufferedInputStream(in);
					ObjectInputStream oin = new ObjectInputStream(bin);
					LinkedList list = (LinkedList) oin.readObject();
					// As the column's type reads it, and lower-cased: SQL compares text ignoring case.
					Object value = SQLDataTranslator.toData((String) list.get(_columnIndex),
							_cols[_columnIndex][1]).toString().toLowerCase();
					result.set_data(value.toString().getBytes());
					result.set_size(value.toString().getBytes().length);
					return (0);
				}
				catch (Exception e)
				{
					throw new DbException(e.getMessage());
				}
			}
		}

		/**
		 * The constructor
		 */
		private BerkeleyTable(String name, String[][] cols)
				throws IOException, DbException
		{
			_name = name;
			// Existing files are reopened and missing ones created, so table data persists across
			// runs.
			_handle = new File(_dataDirectory + "/" + _name + ".db");
			_cols = cols;
			_indexTable = new Hashtable();
			_table = new Db(null, 0);
			_table.set_error_stream(System.err);
			_table.set_errpfx("BerkeleyDatabase");
			_table.open(_handle.getAbsolutePath(), null, Db.DB_RECNO, Db.DB_CREATE, 0644);
			for (int i = 0; i < _cols.length; i++)
			{
				File f = new File(_dataDirectory + "/" + _name + "." + _cols[i][0] + ".db");
				Db index = new Db(null, 0);
				index.set_error_stream(System.err);
				index.set_errpfx("BerkeleyDatabase");
				// DB_DUP with DB_DUPSORT lets many rows share one column value, which next() walks
				// with DB_NEXT_DUP.
				index.set_flags(Db.DB_DUP | Db.DB_DUPSORT);
				index.open(f.getAbsolutePath(), null, Db.DB_BTREE, Db.DB_CREATE, 0644);
				_table.associate(index, new IndexMaper(i), 0);
				// Keyed by lower-cased column name, the form index() and _moveNext use to find it.
				_indexTable.put(_cols[i][0].toLowerCase(), index);
			}
		}

		/**
		 * Implement interface method
		 */
		public String name()
		{
			return (_name);
		}

		/**
		 * Implement interface method
		 */
		public Curser getNewCurser()
		{
			// Returns null when the primary cursor cannot be opened.
			try
			{
				return new BerkeleyCurser();
			}
			catch (DbException dbe)
			{
				return null;
			}
		}

		/**
		 * Implement interface method
		 */
		public boolean insert(LinkedList values)
		{
			// The row is serialized as a whole LinkedList. DB_APPEND gives it the next record
			// number, and the associated column indexes are updated within the same put. Any
			// exception, including one from serializing, gives false.
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream bout = new BufferedOutputStream(out);
				ObjectOutputStream oout = new ObjectOutputStream(bout);
				oout.writeObject(values);
				oout.flush();
				byte[] data = out.toByteArray();
				Dbt key = new Dbt();
				if (_table.put(null, key, new Dbt(data), Db.DB_APPEND) != 0)
					return (false);
				return (true);
			}
			catch (Exception ex)
			{
				return (false);
			}
		}

		/**
		 * Implement interface method
		 */
		public boolean drop()
		{
			try
			{
				// The column indexes are closed before the primary they are associated with.
				Enumeration e = _indexTable.elements();
				while (e.hasMoreElements())
					((Db) e.nextElement()).close(0);
				_table.close(0);
			}
			catch (DbException dbe)
			{
				return (false);
			}
			// If closing fails, no file is deleted. Each delete runs because &= does not
			// short-circuit, and the result is true only if every file was removed.
			boolean ret = _handle.delete();
			for (int i = 0; i < _cols.length; i++)
				ret &= new File(_dataDirectory + "/" + _name + "." + _cols[i][0] + ".db").delete();
			return (ret);
		}

		/**
		 * Implement interface method
		 */
		public String[][] cols()
		{
			return _cols;
		}
	}

	/**
	 * The directory in which this datbase resides
	 */
	private String _dataDirectory;

	/**
	 * The name of this database
	 */
	private String _dbname;

	/**
	 * The master table of the database
	 */
	private MasterTable _masterTable;

	/**
	 * The tables in the database
	 */
	private Hashtable _tables;

	/**
	 * The temporary file lock
	 */
	private Object _tempLock;

	/**
	 * The list of temp tables
	 */
	private LinkedList _tempIndexList;

	/**
	 * True if this database has been modified
	 */
	private boolean _mod = false;

	/**
	 * Lock for modified synch
	 */
	private Object _modLock = new Object();

	/**
	 * The constructor
	 */
	public BerkeleyDatabase(String name, String dir) throws IOException,
			DbException
	{
		_dataDirectory = dir;
		_tables = new Hashtable();
		_dbname = name;
		_tempLock = new Object();
		_tempIndexList = new LinkedList();
		File f = new File(_dataDirectory);
		if (!f.exists())
		{
			f.mkdirs();
		}
		f = new File(_dataDirectory + "/data.dat");
		// A new database starts with an empty master table, so save() has one to write.
		if (!f.exists())
		{
			PrintStream out = new PrintStream(new FileOutputStream(f));
			out.println("\"TableName\",\"ColumnName\",\"ColumnType\",\"NotNull\"");
			out.close();
		}
		if (f.exists())
		{
			_masterTable = new MasterTable(f);
			Curser c = _masterTable.getNewCurser();
			try
			{
				String lastTableName = "";
				while (c.next())
				{
					String tableName = c.getValue("TableName");
					// Master rows are taken as grouped by table: a BerkeleyTable is opened each
					// time TableName differs, ignoring case, from the row before, with its columns
					// from loadCols.
					if (!lastTableName.equalsIgnoreCase(tableName))
					{
						lastTableName = tableName;
						String[][] cols = _masterTable.loadCols(tableName);
						System.out.println("LOAD-TABLE(" + tableName + ")");
						Table t = new BerkeleyTable(tableName, cols);
						_tables.put(t.name().toLowerCase(), t);
					}
				}
			}
			finally
			{
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Implement interface method
	 */
	public Table createTable(String name, String[][] cols)
	{
		// Returns null if the name is taken, including "master", which getTable maps to the master
		// table, or if opening the files fails. The files are opened before the locked check.
		try
		{
			Table tbl = getTable(name);
			if (tbl != null)
				return null;
			tbl = new BerkeleyTable(name, cols);
			synchronized (_tables)
			{
				// Checked again under the lock, so of two callers with one name only the first
				// succeeds.
				if (_tables.containsKey(name.toLowerCase()))
					return null;
				_tables.put(name.toLowerCase(), tbl);
			}
			synchronized (_modLock)
			{
				// Marks the set of tables as changed, so modified() reports true until save()
				// succeeds.
				_mod = true;
			}
			return (tbl);
		}
		catch (Exception ioe)
		{
			return (null);
		}
	}

	/**
	 * Implement interface method
	 */
	public String name()
	{
		return (_dbname);
	}

	/**
	 * Implement interface method
	 */
	public File getTempFile()
	{
		// Reserves a new empty file under <dir>/temp/ whose name is 50 characters from 36 letters
		// and digits, retrying while the name exists. The lock keeps two callers on this database
		// from picking and creating one name. Returns null if creating the file fails.
		synchronized (_tempLock)
		{
			String tempFileName = _dataDirectory + "/temp/";
			File f = new File(tempFileName);
			if (!f.exists())
				f.mkdirs();
			String choice = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			do
			{
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < 50; i++)
				{
					// The index is a scaled random int mod 36, so 0 to 35. For example,
					// Math.random() of 0.5 gives 500000000, and 500000000 % 36 = 32, the character
					// '6'.
					buf
							.append(choice.charAt((int) (Math.random() * 1000000000)
									% choice.length()));
				}
				f = new File(tempFileName + buf.toString());
			}
			while (f.exists());
			try
			{
				FileOutputStream fout = new FileOutputStream(f);
				fout.close();
				return (f);
			}
			catch (IOException ioe)
			{
				return (null);
			}
		}
	}

	/**
	 * Implement interface method
	 */
	public Table getTable(String table)
	{
		if (table.equalsIgnoreCase("Master"))
			return _masterTable;
		return (Table) _tables.get(table.toLowerCase());
	}

	/**
	 * Implement interface method
	 */
	public String[] tableNames()
	{
		// Names come back lower-cased, as keyed, in Hashtable order, without the master table.
		String[] ret = new String[_tables.size()];
		Enumeration e = _tables.keys();
		int i = 0;
		while (e.hasMoreElements())
		{
			ret[i] = e.nextElement().toString();
			i++;
		}
		return (ret);
	}

	/**
	 * Implement interface method
	 */
	public boolean dropTable(String table)
	{
		Table tbl;
		synchronized (_tables)
		{
			// Removed under the lock, so only one caller gets the table to drop. _mod is set even
			// if the drop then fails.
			tbl = (Table) _tables.remove(table.toLowerCase());
		}
		if (tbl == null)
			return (false);
		synchronized (_modLock)
		{
			_mod = true;
		}
		return (tbl.drop());
	}

	/**
	 * Implement interface method
	 */
	public boolean save()
	{
		try
		{
			// On any Throwable, false is returned and _mod stays true.
			_masterTable.saveState(_dataDirectory, _tables);
			synchronized (_modLock)
			{
				_mod = false;
			}
			return (true);
		}
		catch (Throwable t)
		{
			return (false);
		}
	}

	/**
	 * Implement interface method
	 */
	public boolean modified()
	{
		synchronized (_modLock)
		{
			return (_mod);
		}
	}

	/**
	 * Implement interface method
	 */
	public void sync()
	{
		// Flushes each table and each of its column indexes. A failing sync is ignored and the
		// rest still run.
		Enumeration e = _tables.elements();
		while (e.hasMoreElements())
		{
			BerkeleyTable bt = (BerkeleyTable) e.nextElement();
			try
			{
				bt._table.sync(0);
			}
			catch (DbException dbe)
			{

			}
			Enumeration e2 = bt._indexTable.elements();
			while (e2.hasMoreElements())
			{
				try
				{
					((Db) e2.nextElement()).sync(0);
				}
				catch (DbException dbe)
				{

				}
			}
		}
	}
}
