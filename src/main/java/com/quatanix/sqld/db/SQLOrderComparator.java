package com.quatanix.sqld.db;

/**
 * ORDER BY: compares two rows on the named columns in turn, each ascending or descending. Values
 * compare as their columns' types; text ignores case, as SQL comparisons do.
 */
public class SQLOrderComparator implements ValueLookupComparator {

	private String []_columns;
	private boolean []_descending;

	public SQLOrderComparator(String []columns, boolean []descending) {
		_columns = columns;
		_descending = descending;
	}

	public int compare(ValueLookup c1, ValueLookup c2) throws DBException {
		for (int i = 0; i < _columns.length; i++) {
			String v1 = c1.getValue(_columns[i]);
			String v2 = c2.getValue(_columns[i]);
			if (v1 == null || v2 == null) {
				throw new DBException("ORDER BY column \"" + _columns[i] + "\" was not found!");
			}
			Object o1 = SQLDataTranslator.toData(v1, c1.getType(_columns[i]));
			Object o2 = SQLDataTranslator.toData(v2, c2.getType(_columns[i]));
			int res;
			if (o1.getClass() == o2.getClass() && !(o1 instanceof String)) {
				res = ((Comparable) o1).compareTo(o2);
			} else {
				res = v1.compareToIgnoreCase(v2);
			}
			if (res != 0) return(_descending[i] ? -res : res);
		}
		return(0);
	}

}
