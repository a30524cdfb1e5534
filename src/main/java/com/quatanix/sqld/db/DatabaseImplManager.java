package com.quatanix.sqld.db;

import java.util.Hashtable;

/**
 * The database classes by implementation name (text, xml, berkeley), as sqld registers them from
 * its properties for DatabaseFactory.
 */
public class DatabaseImplManager {

	private static Hashtable _impls = new Hashtable();

	public static void registerImpl(String name, Class clazz) {
		_impls.put(name, clazz);
	}

	/**
	 * Returns null when nothing is registered under the name.
	 */
	public static Class getImplClass(String name) {
		return((Class) _impls.get(name));
	}

}
