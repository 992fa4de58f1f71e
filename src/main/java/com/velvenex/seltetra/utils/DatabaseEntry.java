package com.velvenex.seltetra.utils;

/**
 * 
 * @class DatabaseEntry:
 * 
 *        The base class providing methods, which are required by all entity to
 *        be stored in persistent storage.
 */

public abstract class DatabaseEntry {

	public abstract boolean save();

	public static boolean delete(String table_name, long id) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();

		// True only when exactly one row with this id was removed; zero or several rows give
		// false.
		if (dbHelper.deleteObjectAtId(table_name, id) == 1) {
			return true;
		} else {
			return false;
		}
	}
}
