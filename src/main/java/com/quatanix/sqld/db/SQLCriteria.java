/*
 * Uses an SQL expression as a row filter: only a Boolean true result matches; anything else, null
 * included, does not.
 */
package com.quatanix.sqld.db;

import java.util.Stack;

public class SQLCriteria extends SQLExpression 
	implements Criteria {
	
	public SQLCriteria(Stack rpn, Stack operators) {
		super(rpn, operators); 
	}
	
	public boolean match(ValueLookup []tbl)
		throws DBException {
		Object res;
		res = eval(tbl);
		if (res instanceof Boolean) return(((Boolean) res).booleanValue());
		return(false);		
	}

}
