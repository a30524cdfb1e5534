package com.quatanix.util;

/**
 * Empty class with no members; nothing shown here refers to it.
 */
class 	CListdouble$1
{}
