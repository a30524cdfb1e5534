package com.quatanix.sqld.db;

import java.util.LinkedList;

/**
 * Inserts one row in each table of tableList (table names). valueList holds one Expression per
 * value, evaluated without any row; colList holds the column names they go to, or is empty for
 * every column in table order. A column left out, or a value that evaluates to null (NULL), is
 * stored as the empty string, which a NOT NULL column refuses.
 */
public class SimpleInsertEngine implements InsertEngine {

	public int insert(Database db, LinkedList colList, LinkedList valueList,
			LinkedList tableList) throws DBException {
		int count = 0;
		for (int t = 0; t < tableList.size(); t++) {
			String name = (String) tableList.get(t);
			Table tbl = db.getTable(name);
			if (tbl == null) {
				throw new DBException("Table \"" + name + "\" was not found!");
			}
			String [][]cols = tbl.cols();
			boolean all = (colList == null || colList.isEmpty());
			if (valueList.size() != (all ? cols.length : colList.size())) {
				throw new DBException("Expected " + (all ? cols.length : colList.size()) +
						" values for table \"" + name + "\"!");
			}
			String []row = new String[cols.length];
			for (int i = 0; i < valueList.size(); i++) {
				int col = i;
				if (!all) {
					for (col = 0; col < cols.length; col++) {
						if (cols[col][0].equalsIgnoreCase((String) colList.get(i))) break;
					}
					if (col >= cols.length) {
						throw new DBException("Column name " + colList.get(i) + " was not found!");
					}
				}
				Object value = ((Expression) valueList.get(i)).eval(new ValueLookup[0]);
				if (value == null) value = "";
				if (SQLTypeChecker.badTypes(value, cols[col][1])) {
					throw new DBException("Expected type \"" + cols[col][1] +
							"\" for column \"" + cols[col][0] + "\"!");
				}
				row[col] = value.toString();
			}
			LinkedList values = new LinkedList();
			for (int i = 0; i < cols.length; i++) {
				if (row[i] == null) row[i] = "";
				if (row[i].equals("") && "true".equals(cols[i][2])) {
					throw new DBException("Column \"" + cols[i][0] + "\" does not allow NULL!");
				}
				values.add(row[i]);
			}
			if (!tbl.insert(values)) {
				throw new DBException("Unable to insert into table \"" + name + "\"!");
			}
			count++;
		}
		return(count);
	}

}
