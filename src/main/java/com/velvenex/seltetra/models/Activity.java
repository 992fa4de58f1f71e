/*
 * Represents one activity row holding a numeric id, a value and a title, and moves it between the
 * Activity database table, JSON and memory. Rows are read through the cursor constructors or
 * getById, created from server JSON with fromJSON, and written with save, update and delete, each
 * keyed on the row id held in uuid.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends DatabaseEntry{
	public static String TABLE_NAME = "Activity";
	/**
	 * Column names and SQL types for the table; the id column read by the cursor constructor is
	 * not listed here.
	 */
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = -3170098914441591032L;

		{
			put("palId", "int");
			put("palValue", "varchar(255)");
			put("title", "varchar(255)");
		}
	};
	
	public Activity(int palId, String palValue, String title) {
		this.palId = palId;
		this.palValue = palValue;
		this.title = title;
	}
	
	public Activity(Cursor mCursor) {
		this(mCursor, true);
	}
	/**
	 * Reads the cursor's current row, so the caller must have positioned it; the single-argument
	 * constructor closes the cursor afterwards, while passing false keeps it open.
	 */
	public Activity(Cursor mCursor, boolean closeCursor) {
		uuid = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
		palId = mCursor.getInt(mCursor.getColumnIndexOrThrow("palId"));
		title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
		palValue = mCursor.getString(mCursor.getColumnIndexOrThrow("palValue"));
		if (closeCursor == true && mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

    /**
     * Maps the JSON keys PalId, PalValue and PalName onto palId, palValue and title and saves a
     * new row at once; returns null when any key is missing or has the wrong type.
     */
    public static Activity fromJSON(JSONObject data) {
        Activity activity = null;
        try {
            activity =  new Activity(data.getInt("PalId"), data.getString("PalValue"),
                    data.getString("PalName"));
            activity.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activity;
    }

	
	private long uuid;
	private final int palId;
	private final String palValue;
	private final String title;
	
	public String getPalValue(){
		return palValue;
	}
	public String getTitle(){
		return title;
	}
	public int getPalId(){
		return palId;
	}
	
	public long getId()
	{
		return uuid;
	}
	
	/**
	 * The cursor is moved to its first row before reading; returns null, closing the cursor, when
	 * no row has the id.
	 */
	public static Activity getById(long uuid) {
		Cursor cur = DatabaseHelper.getInstance().selectObjectForId(uuid, TABLE_NAME);
		if (cur != null && cur.moveToFirst()) {
			// The single-argument constructor closes the cursor on this path.
			return new Activity(cur);
		}
		if (cur != null) {
			cur.close();
		}
		return null;
	}
	
	@Override
	public boolean save() {
		this.uuid = DatabaseHelper.getInstance().insertValuesForTable(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -4453947884096404165L;

			{
				put("palId", Integer.toString(palId));
				put("palValue", palValue);
				put("title", title);
			}
		} );
		return true;
	}
	
	/**
	 * Rewrites the row at uuid and reports true only when exactly one row changed.
	 */
	public boolean update() {
		int affected = DatabaseHelper.getInstance().updateObjectAtId(TABLE_NAME, uuid, new HashMap<String, String>() {
			private static final long serialVersionUID = -4453947884096404165L;

			{
				put("palId", Integer.toString(palId));
				put("palValue", palValue);
				put("title", title);
			}
		} );
		return (affected == 1);
	}

	public boolean delete() {
		int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME, uuid);
		return (deleted == 1);
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}
	public HashMap<String, String> getColumns() {
		return null;
	}
	
	private static Activity instance = null;
	/**
	 * Lazily creates one shared, unsaved entry with palId 0, null strings and uuid 0.
	 */
	public static Activity getInstance() {
		if (instance == null) {
			instance = new Activity(0, null, null);
		}
		return instance;
	}
	
	/**
	 * Empties the whole table, including rows this process never loaded.
	 */
	public static void clearAll() {
    	DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}
}
