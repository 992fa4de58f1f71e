/*
 * Holds an emotion type's id and name, filled from a server JSON object or from a table row, and
 * stored in the Emotion table through the shared database helper. save inserts the row only when
 * it is absent and then keeps the id the helper returns.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class EmotionType extends DatabaseEntry{
	
	public static String TABLE_NAME = "Emotion";
	private static final String EMOTION_ID = "EmotionId";
	private static final String NAME = "Name";
	
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>(){
		private static final long serialVersionUID = 895811653345212777L;

		{
			 put("name", "varchar(255)");
		 }
	};
	
	private int uuid;
	
	private String name;

	public EmotionType(int id, String name){
		uuid = id;
		this.name = name;
	}
	
    /**
     * Creates the EmotionType from JSONObject
     * 
     * @param json the JSONObject
     * @return the EmotionType object
     */
    public static EmotionType fromJSON(JSONObject json) {
        // Missing keys give an id of 0 and an empty name. With an id of 0, save leaves the id out
        // of the row it stores.
        return new EmotionType(
        		json.optInt(EMOTION_ID),
        		json.optString(NAME));
    }
    public EmotionType(Cursor mCursor) {
    	this(mCursor, true);
    }
	public EmotionType(Cursor mCursor, boolean closeCursor) {
		uuid = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));
		name  = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
		// The one-argument constructor passes true, so the cursor is closed once this row has been
		// read.
		if (closeCursor && mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}
	
    
    @Override
	public boolean save(){
    	
    	// The helper returns a long, which is cast to int and replaces uuid, so getId reports the
    	// stored row's id after save.
    	uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExist(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -4453947011096454165L;

			{
    		if(uuid != 0){
				put("id", Integer.toString(uuid));
			}
			put("name", name);
    	}});
    	
    	return true;
    }
    
    /**
     * Gets the ID
     *
     * @return the ID
     */
    public int getId() {
        return uuid;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
    
	/**
	 * Removes the emotion type from the local database
	 *
	 * @return true, if successful
	 */
	public boolean delete() {
        return DatabaseEntry.delete(TABLE_NAME, uuid);
    }
}
