package com.quatanix.sqld.db;

import cryptix.tools.UnixCrypt;

/**
 * Functions for the server and for SQL's JCALL.
 */
public class SQLFunctions {

	/**
	 * The Unix crypt(3) of password with the two-character salt, as the Users table stores it.
	 */
	public static String crypt(String salt, String password) {
		return(new UnixCrypt(salt).crypt(password));
	}

}
