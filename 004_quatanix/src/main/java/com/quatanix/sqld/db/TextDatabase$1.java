package com.quatanix.sqld.db;

/**
 * Empty class with no fields or methods.
 */
class TextDatabase$1
{

}
