/*
 * Applies an UPDATE by visiting every combination of rows from the update cursors. Where the
 * criteria match, or always when the criteria are null, each SET expression is evaluated against
 * that combination. The result is written into every cursor that has the column. The match count
 * is an instance field reset by update, so overlapping calls on one engine share it.
 */
package com.quatanix.sqld.db;

import java.util.Iterator;
import java.util.LinkedList;

public class SimpleUpdateEngine
implements UpdateEngine {
	
	private int _updateCount;
	
	private void _doUpdate(int i, UpdateCurser []tbl,
						   LinkedList setList, Criteria c)
	throws DBException {
		
		if (i >= tbl.length) {
			if ((c != null) && !c.match(tbl))
				return;
			Iterator it;
			it = setList.iterator();
			Object []set;
			set = null;
			Expression val;
			Object tmp;
			String column;
			boolean found;
			while (it.hasNext()) {
				found = false;
				// Each entry holds the column name at index 0 and its value Expression at index 1.
				set  = (Object[]) it.next();
				column = (String) set[0];
				for (int j = 0; j < tbl.length; j++) {
					// A null value means this cursor lacks the column; if no cursor has it, the
					// update throws.
					if (tbl[j].getValue(column) == null) continue;
					val  = (Expression) set[1];
					tmp  = val.eval(tbl);
					if (tmp == null) {
						throw new DBException(
								"Unable to eval expression for set on column \"" +
								column + "\"!");
					}
					// An empty string stands for NULL here.
					if (tmp.equals("") && tbl[j].notNull(column))
					{
						throw new DBException(
						"Column \"" + column + "\" does not allow NULL!");
					}
					if (SQLTypeChecker.badTypes(tmp, tbl[j].getType(column))) {
						throw new DBException(
								"Expected type \"" + tbl[j].getType(column) +
								"\" for column \"" + column + "\"!");
					}
					if (!tbl[j].setValue(column, tmp.toString())) {
						throw new DBException(
								"Unable to update column " + column + "!"
						);
					}
					found = true;
				}//end for
				
				if (!found) {
					throw new DBException(
							"Column name " + column + " was not found!"
					);
				}
			}//end while
			// The count grows once for each matching row, whatever the number of SET entries.
			_updateCount++;
		}
		else {
			// Reset lets this cursor start over for each row of the cursors before it.
			tbl[i].reset();
			while(tbl[i].next())  
				_doUpdate(i + 1, tbl, setList, c);
		}
	}
	
	public int update(UpdateCurser []obj, LinkedList setList,
					   Criteria c) throws DBException {
		_updateCount = 0;
		_doUpdate(0, obj, setList, c);
		return(_updateCount);
	}
	

}
