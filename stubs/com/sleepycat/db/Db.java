// Stand-in for the old Berkeley DB Java API (com.sleepycat.db), whose native library is not to be
// had here; only the members BerkeleyDatabase calls. Records are kept in a sorted map and written
// to the file named in open() by sync() and close(). Recno (keys are 4-byte record numbers) and
// btree databases, sorted duplicates, secondaries kept up to date through associate(), which
// fills them from the primary. Cursors and gets answer 0, or DB_NOTFOUND when nothing is found.
package com.sleepycat.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Db {
  public static final int DB_BTREE = 1;
  public static final int DB_RECNO = 3;
  public static final int DB_CREATE = 0x1;
  public static final int DB_DUP = 0x2;
  public static final int DB_DUPSORT = 0x4;
  public static final int DB_APPEND = 2;
  public static final int DB_FIRST = 9;
  public static final int DB_NEXT = 17;
  public static final int DB_NEXT_DUP = 18;
  public static final int DB_SET = 26;
  public static final int DB_FAST_STAT = 11;
  public static final int DB_NOTFOUND = -30990;

  final TreeMap<byte[], List<byte[]>> _map = new TreeMap<>(Arrays::compareUnsigned);
  private final List<Db> _secondaries = new ArrayList<>();
  Db _primary;
  private DbSecondaryKeyCreate _keyCreate;
  private File _file;
  private int _type;
  private int _flags;

  /**
   * Both arguments are ignored in this stub; Berkeley DB uses the environment and flags it is
   * given.
   */
  public Db(Object env, int flags) {
  }

  /**
   * Ignored in this stub, so no error messages are written; Berkeley DB sends its error messages
   * to this stream.
   */
  public void set_error_stream(OutputStream stream) {
  }

  /**
   * Ignored in this stub; Berkeley DB puts this prefix before its error messages.
   */
  public void set_errpfx(String prefix) {
  }

  public void set_flags(int flags) {
    _flags |= flags;
  }

  /**
   * The database name and mode are ignored in this stub, and the whole file is read into memory at
   * once.
   */
  public synchronized void open(String file, String database, int type, int flags, int mode)
      throws DbException {
    _file = new File(file);
    _type = type;
    if (_file.length() > 0) {
      try (DataInputStream in = new DataInputStream(
          new BufferedInputStream(new FileInputStream(_file)))) {
        for (int n = in.readInt(); n > 0; n--) {
          List<byte[]> list = new ArrayList<>();
          byte[] key = _read(in);
          for (int d = in.readInt(); d > 0; d--) {
            list.add(_read(in));
          }
          _map.put(key, list);
        }
      } catch (IOException ioe) {
        throw new DbException(file + ": " + ioe.getMessage());
      }
    } else if ((flags & DB_CREATE) == 0) {
      throw new DbException(file + ": no such database");
    } else {
      sync(0);
    }
  }

  private static byte[] _read(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  public synchronized void associate(Db secondary, DbSecondaryKeyCreate callback, int flags)
      throws DbException {
    secondary._primary = this;
    secondary._keyCreate = callback;
    _secondaries.add(secondary);
    secondary._map.clear();
    for (Map.Entry<byte[], List<byte[]>> e : _map.entrySet()) {
      secondary._index(e.getKey(), e.getValue().get(0), true);
    }
  }

  /** Adds (or with add false removes) the secondary entry of a primary record. */
  private synchronized void _index(byte[] pkey, byte[] data, boolean add) throws DbException {
    Dbt result = new Dbt();
    _keyCreate.secondary_key_create(this, new Dbt(pkey), new Dbt(data), result);
    if (add) {
      _add(result.get_data(), pkey);
    } else if (_map.containsKey(result.get_data())) {
      List<byte[]> list = _map.get(result.get_data());
      list.removeIf(p -> Arrays.equals(p, pkey));
      if (list.isEmpty()) {
        _map.remove(result.get_data());
      }
    }
  }

  /** Duplicates are kept in sorted order, and only where DB_DUP is set. */
  private void _add(byte[] key, byte[] data) {
    List<byte[]> list = _map.get(key);
    if (list == null || (_flags & DB_DUP) == 0) {
      list = new ArrayList<>();
      _map.put(key, list);
    }
    int i = 0;
    while (i < list.size() && Arrays.compareUnsigned(list.get(i), data) < 0) {
      i++;
    }
    if (i == list.size() || !Arrays.equals(list.get(i), data)) {
      list.add(i, data);
    }
  }

  public synchronized int put(Object txn, Dbt key, Dbt data, int flags) throws DbException {
    byte[] k = key.get_data();
    if (_type == DB_RECNO && (flags & DB_APPEND) != 0) {
      int last = _map.isEmpty() ? 0 : ByteBuffer.wrap(_map.lastKey()).getInt();
      k = ByteBuffer.allocate(4).putInt(last + 1).array();
      key.set_data(k);
    }
    List<byte[]> old = _map.get(k);
    for (Db secondary : _secondaries) {
      if (old != null) {
        secondary._index(k, old.get(0), false);
      }
      secondary._index(k, data.get_data(), true);
    }
    _add(k, data.get_data());
    return 0;
  }

  public synchronized int truncate(Object txn, int flags) throws DbException {
    int n = _map.size();
    _map.clear();
    for (Db secondary : _secondaries) {
      secondary.truncate(txn, flags);
    }
    return n;
  }

  /**
   * The transaction and flags are ignored in this stub, and each call makes a new unplaced cursor.
   */
  public Dbc cursor(Object txn, int flags) throws DbException {
    return new Dbc(this);
  }

  public synchronized Object stat(int flags) throws DbException {
    DbBtreeStat stat = new DbBtreeStat();
    stat.bt_nkeys = _map.size();
    return stat;
  }

  public synchronized void sync(int flags) throws DbException {
    try (DataOutputStream out = new DataOutputStream(
        new BufferedOutputStream(new FileOutputStream(_file)))) {
      out.writeInt(_map.size());
      for (Map.Entry<byte[], List<byte[]>> e : _map.entrySet()) {
        out.writeInt(e.getKey().length);
        out.write(e.getKey());
        out.writeInt(e.getValue().size());
        for (byte[] d : e.getValue()) {
          out.writeInt(d.length);
          out.write(d);
        }
      }
    } catch (IOException ioe) {
      throw new DbException(_file + ": " + ioe.getMessage());
    }
  }

  /**
   * In this stub it only writes the records to the file and the handle stays usable; Berkeley DB
   * closes the handle.
   */
  public void close(int flags) throws DbException {
    sync(flags);
  }
}
