/*
 * Creates a Database by reflection, calling the name-and-directory String constructor of the class
 * registered under the given implementation name; an unknown name yields null.
 */
package com.quatanix.sqld.db;

import java.lang.reflect.Constructor;

public class DatabaseFactory {
	
	public static Database getDatabase(String implName, String dbName, String dbDir) throws Exception {
		Class implClass;
		Class stringClass;
		Constructor construct;
		Database db;
		implClass = DatabaseImplManager.getImplClass(implName);
		if (implClass == null) { return(null); }
		stringClass = Class.forName("java.lang.String");
		construct = implClass.getConstructor(new Class[] { stringClass, stringClass });
		if (construct == null) { return(null); }
		db = (Database) construct.newInstance(new Object[] { dbName, dbDir });
		return(db);
	}
	
}
