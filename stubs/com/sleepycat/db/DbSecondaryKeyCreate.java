// Stand-in for Berkeley DB's com.sleepycat.db (see Db.java): makes a secondary key from a record.
package com.sleepycat.db;

public interface DbSecondaryKeyCreate {
  int secondary_key_create(Db secondary, Dbt key, Dbt data, Dbt result) throws DbException;
}
