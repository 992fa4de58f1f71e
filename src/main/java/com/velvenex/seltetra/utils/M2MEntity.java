/*
 * Names an entity's table and id columns, plus through-table and order names for each related
 * table.
 */
package com.velvenex.seltetra.utils;

public interface M2MEntity {
	String getIdName();

	String getTableName();

	String getJoinIdName();

	String getThroughTableNameForTable(String table);

	String getOrderForTable(String table);
}
