package com.quatanix.sqld.db;

/**
 * Tells whether a value may go in a column of an SQL type (INT, FLOAT, TEXT, BOOLEAN). The empty
 * string stands for NULL and fits every type; an INT also fits a FLOAT column.
 */
public class SQLTypeChecker {

	public static boolean badTypes(Object value, String type) {
		if (type == null || value.equals("")) return(false);
		if (type.equalsIgnoreCase("INT")) return(!(value instanceof Integer));
		if (type.equalsIgnoreCase("FLOAT")) return(!(value instanceof Double || value instanceof Integer));
		if (type.equalsIgnoreCase("BOOLEAN")) return(!(value instanceof Boolean));
		return(!(value instanceof String));
	}

}
