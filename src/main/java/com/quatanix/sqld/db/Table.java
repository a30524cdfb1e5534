/*
 * Contract for a named table giving cursors, row inserts, dropping and column descriptions.
 */
package com.quatanix.sqld.db;

import java.util.LinkedList;

public interface Table {
	
	public String name();
	public Curser getNewCurser();
	public boolean insert(LinkedList values);
	public boolean drop();
	public String [][]cols();

}
