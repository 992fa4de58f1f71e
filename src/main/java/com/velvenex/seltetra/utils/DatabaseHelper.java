package com.velvenex.seltetra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.models.Activity;
import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.Answer;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.DYPMessage;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.models.EmotionType;
import com.velvenex.seltetra.models.EventType;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.Meal2MealPlan;
import com.velvenex.seltetra.models.Meal2ShoppingItem;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.ShoppingItem;
import com.velvenex.seltetra.models.ShoppingList;
import com.velvenex.seltetra.models.UserData;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @class DatabaseHelper:
 *        
 *        This class is helper to provide nicer way to interact with sqlite
 *        database and performing CRUD operations on related tables.
 *        It also provide functionality make join quries for related tables.
 */

public class DatabaseHelper {

	/** Class instance **/
	private static DatabaseHelper instance;

	/** Current database version **/
	private static final int DATABASE_VERSION = 67;

	/** Database Name **/
	private static final String DATABASE_NAME = "seltetra.db";

	/** Database connection **/
	private SQLiteDatabase db;

	/** Application context **/
	private Context context;

	/** Table columns **/
	private static HashMap<String, HashMap<String, String>> TABLE_COLUMNS = new HashMap<String, HashMap<String, String>>() {
		// Each table is created with an autoincrement id plus the column name and type pairs
		// listed here.
		private static final long serialVersionUID = -4377126337880545188L;

		{
			put(DailyProgress.TABLE_NAME, DailyProgress.COLUMNS);
			put(Meal.TABLE_NAME, Meal.COLUMNS);
			put(ShoppingItem.TABLE_NAME, ShoppingItem.COLUMNS);
			put(ShoppingList.TABLE_NAME, ShoppingList.COLUMNS);
			put(Meal2ShoppingItem.TABLE_NAME, Meal2ShoppingItem.COLUMNS);
			put(Activity.TABLE_NAME, Activity.COLUMNS);
			put(EventType.TABLE_NAME, EventType.COLUMNS);
			put(Answer.TABLE_NAME, Answer.COLUMNS);
			put(UserData.TABLE_NAME, UserData.COLUMNS);
			put(MealPlan.TABLE_NAME, MealPlan.COLUMNS);
			put(Meal2MealPlan.TABLE_NAME, Meal2MealPlan.COLUMNS);
			put(DYPMessage.TABLE_NAME, DYPMessage.COLUMNS);
			put(Badge.TABLE_NAME, Badge.COLUMNS);
			put(EmotionType.TABLE_NAME, EmotionType.COLUMNS);
			put(ActivityType.TABLE_NAME, ActivityType.COLUMNS);
			put(Friend.TABLE_NAME, Friend.COLUMNS);
		}
	};

	/** Indexes **/
	private static HashMap<String, String> INDEXES = new HashMap<String, String>() {
		private static final long serialVersionUID = 6030979603171286106L;

		{
			// Each value is a complete SQL statement, run right after its table is created.
			put(Meal2ShoppingItem.TABLE_NAME, Meal2ShoppingItem.INDEX);
			put(Meal2MealPlan.TABLE_NAME, Meal2MealPlan.INDEX);
			put(Meal.TABLE_NAME, Meal.INDEX);
		}
	};

	private DatabaseHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
	}

	public SQLiteDatabase getDb() {
		return db;
	}
	
	/**
	 * this creates a single instance of the db
	 **/
	public static DatabaseHelper getInstance() {
		// Lazy singleton with no locking; it assumes first use happens on one thread and that the
		// application context is already set.
		if (instance == null) {
			instance = new DatabaseHelper(SKDYPApplication.Context);
		}

		return instance;
	}

	/**
	 * this inserts the data
	 **/
	public long insertValuesForTable(String tableName,
			HashMap<String, String> data) {
		ContentValues values = new ContentValues();

		for (Map.Entry<String, String> pair : data.entrySet()) {
			values.put(pair.getKey(), pair.getValue());
		}

		return this.db.insert(tableName, null, values);
	}

	/**
	 * this selects the object for the given id
	 **/
	public Cursor selectObjectForId(long id, String tableName) {
		// Binds the id as a string argument; SQLite's type affinity still matches it against the
		// integer id column.
		return this.db.query(tableName, null, "id = ?",
				new String[] { Long.toString(id) }, null, null, null, null);
	}

	/**
	 * this method gets the max value from db
	 **/
	public Cursor selectMaxValue(String tableName, String columnName) {
		return this.db
				.query(tableName,
						new String[] { String.format("MAX(%s)", columnName) },
						null, null, null, null, null, null);
	}

	/**
	 * this method gets the max value from db for a particular column
	 **/
	public Cursor selectMaxValueWithColumn(String tableName,
			String columnName1, String columnName2) {
		// Groups by the second column, so the cursor holds one maximum per distinct value of that
		// column.
		return this.db.query(tableName, new String[] {
				String.format("MAX(%s)", columnName1), columnName2 }, null,
				null, columnName2, null, null, null);
	}

	/**
	 * this method gets the max value less than given value from db for a
	 * particular column
	 **/
	public Cursor selectMaxLessThanValueWithConstraints(String tableName,
			String columnName1, String columnName2, String colName3,
			String colName4) {
		// Names are spliced straight into the WHERE clause, so they are compared as columns, not
		// as bound values; ascending order on the second column with limit 1 returns only the
		// lowest group.
		return this.db.query(
				tableName,
				null,
				String.format("%s < %s and %s > 0 and %s > 0", columnName1,
						columnName2, colName3, colName4), null, columnName2,
				null, columnName2, "1");
	}

	/**
	 * this method gets the max value less than given value from db
	 **/
	public Cursor selectMaxLessThanValue(String tableName, String columnName1,
			String columnName2) {
		return this.db.query(tableName, null,
				String.format("%s < %s", columnName1, columnName2), null,
				columnName2, null, columnName2, "1");
	}

	/**
	 * this get all the objects for the given table
	 **/
	public Cursor getAllForTable(String tableName) {
		return this.db.query(tableName, null, null, null, null, null, null,
				null);
	}

	/**
	 * this deletes all the objects in the given table
	 **/
	public int deleteAllInTable(String tableName) {
		return this.db.delete(tableName, null, null);
	}

	/**
	 * this method goes thru the list of parameters and selects the objects
	 *  based on the query
	 **/
	public Cursor getObjects(String tableName, String[] parameters,
			String[] values) {

		String selection = "";

		// Builds "a = ? and b = ?"; values must be in the same order and count as parameters. An
		// empty parameter list gives an empty selection, which matches every row.
		for (int i = 0; i < parameters.length; i++) {
			selection += i == 0 ? parameters[i] + " = ?" : " and "
					+ parameters[i] + " = ?";
		}

		return this.db.query(tableName, null, selection, values, null, null,
				null, null);
	}

	/**
	 * this method gets the objects for the given date range
	 **/
	public Cursor getObjectsForDateRange(String tableName, String parameter,
			String startDate, String endDate) {

		// The dates are spliced unquoted into the SQL, so they must already be numeric or quoted
		// literals.
		return this.db.query(tableName, null, String.format(
				"%s >= %s and %s <= %s", parameter, startDate, parameter,
				endDate), null, null, null, null, null);
	}

	/**
	 * this gets all the objects from given table like the given value
	 **/
	public Cursor getAllForTableWhereLike(String tableName, String parameter,
			String value) {
		// Wraps the bound value in % wildcards, giving a substring match.
		return this.db.query(tableName, null,
				String.format("%s like '%%' || ? || '%%'", parameter),
				new String[] { value }, null, null, null, null);
	}

	/**
	 * this will updat the object at the given id
	 **/
	public int updateObjectAtId(String tableName, long id,
			HashMap<String, String> data) {
		ContentValues values = new ContentValues();

		for (Map.Entry<String, String> pair : data.entrySet()) {
			values.put(pair.getKey(), pair.getValue());
		}

		// Returns the number of rows changed; 0 means no row has this id.
		return this.db
				.update(tableName, values, "id=" + Long.toString(id), null);
	}

	/**
	 * this will update all the objects for the given column with given value
	 **/
	public int updateAllColumns(String tableName, String column, String value) {
		ContentValues values = new ContentValues();

		values.put(column, value);

		return this.db.update(tableName, values, null, null);
	}

	/**
	 * this deletes the object at the give id
	 **/
	public int deleteObjectAtId(String tableName, long id) {
		return this.db.delete(tableName, "id=" + Long.toString(id), null);
	}

	/**
	 * this deletes the object by given value
	 **/
	public int deleteObjectByValue(String tableName, String column, String value) {
		return this.db.delete(tableName, column + "= ?", new String[] { value });
	}

	/**
	 * this inserts the object of the given table if it doesnt exist
	 **/
	public long createIfDoesNotExist(String tableName,
			HashMap<String, String> data) {
		ContentValues values = new ContentValues();

		for (Map.Entry<String, String> pair : data.entrySet()) {
			values.put(pair.getKey(), pair.getValue());
		}

		// With CONFLICT_IGNORE an existing row on a unique key is kept, and the call returns -1
		// instead of a new row id.
		return this.db.insertWithOnConflict(tableName, null, values,
				android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * this inserts the object of the given table if doesnt exist or overwrite
	 **/
	public long createIfDoesNotExistOrOverwrite(String tableName,
			HashMap<String, String> data) {
		ContentValues values = new ContentValues();

		for (Map.Entry<String, String> pair : data.entrySet()) {
			values.put(pair.getKey(), pair.getValue());
		}

		// CONFLICT_REPLACE deletes the clashing row and inserts a new one, so the row gets a fresh
		// id.
		return this.db.insertWithOnConflict(tableName, null, values,
				android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * this method goes through each criteria and returns only objects that
	 *  satisfy those criteria (specially for related entities)
	 **/
	public Cursor getEntityByCriteria(String tableName, String criteria) {
		// The criteria string is used verbatim as the WHERE clause; null returns all rows.
		return this.db.query(tableName, null, criteria, null, null, null, null);
	}

	/**
	 * this method gets the related items for the given entity
	 **/
	public Cursor getRelatedItems(M2MEntity entity_1, M2MEntity entity_2,
			long entity_2_id) {
		String joinTableName = entity_1.getThroughTableNameForTable(entity_2
				.getTableName()), entity_2_table_name = entity_2.getTableName();

		String entity_2_id_name = entity_2.getIdName();

		String entity_2_via_id = entity_2.getJoinIdName();

		String entity_1_table_name = entity_1.getTableName();

		String entity_1_id_name = entity_1.getIdName();

		String entity_1_via_id = entity_1.getJoinIdName(), orderBy = entity_1
				.getOrderForTable(entity_2.getTableName());

		// Example: entity 1 as meals and entity 2 as plans gives "Meal INNER JOIN through ON
		// Meal.id = through.meal_id LEFT OUTER JOIN Plan ON through.plan_id = Plan.id". Only
		// entity 1's columns are returned.
		String tableJoin = String
				.format(
						"%s INNER JOIN %s ON %s.%s = %s.%s LEFT OUTER JOIN %s ON %s.%s = %s.%s",
						entity_1_table_name, joinTableName,
						entity_1_table_name, entity_1_id_name, joinTableName,
						entity_1_via_id, entity_2_table_name, joinTableName,
						entity_2_via_id, entity_2_table_name, entity_2_id_name);
		// Rows are ordered by the join table's order column when entity 1 defines one for this
		// pairing; otherwise the order is unspecified.
		return this.db.query(tableJoin, new String[] { String.format("%s.*",
				entity_1_table_name) }, String.format("%s.%s = ?",
				entity_2_table_name, entity_2_id_name), new String[] { Long
				.toString(entity_2_id) }, null, null, orderBy != null ? String
				.format("%s.%s asc", joinTableName, orderBy) : null, null);
	}

	// This inner class is extending the SQLite open helper for creating the
	// tables and migrating them.
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// alter the query to add column details
			for (String TABLE_NAME : TABLE_COLUMNS.keySet()) {
				// create the query to create table
				String query = "CREATE TABLE " + TABLE_NAME
						+ "(id INTEGER PRIMARY KEY AUTOINCREMENT";
				HashMap<String, String> map = TABLE_COLUMNS.get(TABLE_NAME);
				for (Map.Entry<String, String> pair : map.entrySet()) {
					query += ", " + pair.getKey() + " " + pair.getValue();
				}
				query += ")";
				// Table creation order follows HashMap iteration, so no table may rely on another
				// being created first.
				db.execSQL(query);

				// this creates indexes for the given table if required
				if (INDEXES.containsKey(TABLE_NAME)) {
					db.execSQL(INDEXES.get(TABLE_NAME));
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every version change drops every known table and recreates it, so all stored data is
			// lost on upgrade or downgrade.
			for (String TABLE_NAME : TABLE_COLUMNS.keySet()) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			}

			onCreate(db);
		}

	}

}
