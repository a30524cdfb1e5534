package com.quatanix.sqld.db;

/**
 * Removes every row combination across the cursers that matches c, walking them in the same
 * nested loop as the select. The rows go when the cursers are closed.
 */
public class SimpleDeleteEngine implements DeleteEngine {

	private int _doDelete(int i, UpdateCurser []tbl, Criteria c) throws DBException {
		int count = 0;
		if (i >= tbl.length) {
			if ((c != null) && !c.match(tbl)) return(0);
			for (int j = 0; j < tbl.length; j++) {
				if (!tbl[j].remove()) {
					throw new DBException("Unable to delete a row!");
				}
			}
			return(1);
		}
		tbl[i].reset();
		while (tbl[i].next()) {
			count += _doDelete(i + 1, tbl, c);
		}
		return(count);
	}

	public int delete(UpdateCurser []obj, Criteria c) throws DBException {
		return(_doDelete(0, obj, c));
	}

}
