// Stand-in for Berkeley DB's com.sleepycat.db (see Db.java): a cursor over a Db's sorted records.
package com.sleepycat.db;

import java.util.List;
import java.util.Map;

public class Dbc {
  private final Db _db;
  private byte[] _key;
  private int _dup;

  Dbc(Db db) {
    _db = db;
  }

  /** DB_FIRST, or DB_NEXT, which starts at the first record when the cursor is not yet placed. */
  public int get(Dbt key, Dbt data, int flags) throws DbException {
    synchronized (_db) {
      List<byte[]> list = _key == null ? null : _db._map.get(_key);
      if (flags == Db.DB_NEXT && list != null && _dup + 1 < list.size()) {
        _dup++;
      } else {
        Map.Entry<byte[], List<byte[]>> e = (flags == Db.DB_FIRST || _key == null)
            ? _db._map.firstEntry() : _db._map.higherEntry(_key);
        if (e == null) {
          return Db.DB_NOTFOUND;
        }
        _key = e.getKey();
        _dup = 0;
        list = e.getValue();
      }
      key.set_data(_key);
      data.set_data(list.get(_dup));
      return 0;
    }
  }

  /**
   * On a secondary: DB_SET places the cursor on skey, DB_NEXT_DUP moves to its next duplicate.
   * pkey gets the primary key and data the primary's record.
   */
  public int pget(Dbt skey, Dbt pkey, Dbt data, int flags) throws DbException {
    synchronized (_db._primary) {
      synchronized (_db) {
        if (flags == Db.DB_SET) {
          _key = skey.get_data();
          _dup = 0;
        } else {
          _dup++;
        }
        List<byte[]> list = _key == null ? null : _db._map.get(_key);
        if (list == null || _dup >= list.size()) {
          return Db.DB_NOTFOUND;
        }
        byte[] pk = list.get(_dup);
        skey.set_data(_key);
        pkey.set_data(pk);
        data.set_data(_db._primary._map.get(pk).get(0));
        return 0;
      }
    }
  }

  public void close() throws DbException {
  }
}
