package com.quatanix.sqld.db;

/**
 * Turns a stored value into the Java object of its column's SQL type: Integer for INT, Double for
 * FLOAT, Boolean for BOOLEAN, the text itself otherwise, or when it does not read as that type
 * (the empty string, NULL, among them).
 */
public class SQLDataTranslator {

	public static Object toData(String value, String type) {
		if (type == null) return(value);
		try {
			if (type.equalsIgnoreCase("INT")) return(Integer.valueOf(value.trim()));
			if (type.equalsIgnoreCase("FLOAT")) return(Double.valueOf(value.trim()));
		} catch (NumberFormatException nfe) {
			return(value);
		}
		if (type.equalsIgnoreCase("BOOLEAN") &&
				(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
			return(Boolean.valueOf(value));
		}
		return(value);
	}

}
