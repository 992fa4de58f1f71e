/*
 * Describes an activity level with a localized title and progress text chosen from its numeric id;
 * it is built from JSON, from a database row, or by matching a user's answer. Both kinds of
 * constructor end in setValues, which derives title, progressString and key from uuid. The name
 * field keeps the text from the data source and is exposed as the subtitle.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityType extends DatabaseEntry{
	public static String TABLE_NAME = "Activity";
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = 895811653345212777L;

		{
			put("name", "varchar(255)");
		}
	};
	
	private static final String PAL_ID = "PalId";
	private static final String NAME = "PalName";
	
	private ActivityType(int uuid, String name){
		this.uuid = uuid;
		this.name = name;
		
		setValues();
	}
	
	/**
	 * Id 1 maps to the low and not-much strings, 2 to medium and kind-of, and every other id,
	 * including 0 and 3, to high and super-active; key is the id in decimal, e.g. 2 gives "2".
	 */
	private void setValues(){
		if( uuid == 1) {
			title = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_low);
			progressString = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_notmuch);
		}
		else if( uuid == 2){
			title = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_medium);
			progressString = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_kindof);
		}
		else{
			title = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_high);
			progressString = SKDYPApplication.getAppContext().getResources().getString(R.string.activitytype_superactive);
		}
		key = Integer.toString(uuid);
	}

    /**
     * optInt and optString return defaults instead of throwing, so a missing PalId yields id 0 and
     * therefore the high-level strings; the result is not saved.
     */
    public static ActivityType fromJSON(JSONObject json){
        return new ActivityType(json.optInt(PAL_ID), json.optString(NAME));
    }

	public ActivityType(Cursor mCursor) {
		this(mCursor, true);
	}
	
	/**
	 * An id with no row gives an object whose fields stay unset, because the cursor constructor
	 * skips reading when the count is 0.
	 */
	public static ActivityType getById(long uuid) {
		Cursor cur = DatabaseHelper.getInstance().selectObjectForId(uuid, TABLE_NAME);
		if (cur != null) {
			cur.moveToFirst();
		}
		return new ActivityType(cur);
	}
	
	public ActivityType(Cursor mCursor, boolean closeCursor) {
		// Only a non-empty cursor is read; otherwise uuid stays 0 and title, name and key stay
		// null.
		if(mCursor.getCount() > 0){
			this.uuid = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));
			this.name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			
			setValues();
		}

		if (closeCursor == true && mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	@Override
	public boolean save() {
		// The id is sent only when one is already set, and the returned long is narrowed to int.
		this.uuid = (int)DatabaseHelper.getInstance().createIfDoesNotExist(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -4453947011096454165L;

			{
				if (uuid != 0) {
					put("id", Integer.toString(uuid));
				}
				put("name", name);
			}
		} );
		return true;
	}

	private int uuid;
	private String name;
	private String title;
	private String progressString;
	private String key;
	
	public int getId() {
		return uuid;
	}

	public boolean delete() {
		return DatabaseEntry.delete(TABLE_NAME, uuid);
	}
	
	/**
	 * Returns the localized title from setValues, while getSubtitle returns the raw name.
	 */
	public String getName(){
		return title;
	}
	
	public String getSubtitle(){
		return name;
	}
	
	public String getKey(){
		return key;
	}
	
	public String getProgressString(){
		return progressString;
	}
	
	/**
	 * Scans every activity from DataProvider and returns the first whose localized title equals
	 * answer ignoring case, or null when none does; e.g. an answer equal to the medium title in
	 * any letter case returns the entry with id 2.
	 */
	public static ActivityType fromAnswer(String answer)
	{
		ArrayList<ActivityType> activities = DataProvider.getAllActivities();
		
		for(ActivityType activity : activities)
		{
			if(activity.getName().equalsIgnoreCase(answer))
			{
				return activity;
			}
		}
		
		return null;
		
	}
}
