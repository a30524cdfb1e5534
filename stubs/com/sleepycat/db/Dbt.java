// Stand-in for Berkeley DB's com.sleepycat.db (see Db.java): a key or data item.
package com.sleepycat.db;

public class Dbt {
  private byte[] _data;
  private int _size;

  public Dbt() {
    this(null);
  }

  public Dbt(byte[] data) {
    set_data(data);
  }

  public byte[] get_data() {
    return _data;
  }

  public void set_data(byte[] data) {
    _data = data;
    _size = data == null ? 0 : data.length;
  }

  public void set_size(int size) {
    _size = size;
  }
}
