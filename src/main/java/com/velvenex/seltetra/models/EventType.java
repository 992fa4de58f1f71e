package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event type, identified by its event id and name, stored in the local database.
 */
public class EventType  extends DatabaseEntry {


	public static String TABLE_NAME = "EventType";

	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>(){
		private static final long serialVersionUID = -8113864308119369291L;

		{
			 put("eventId", "int");
			 put("name", "varchar(255)");
		 }
	};
	
	/**
	 * The local row id, separate from eventId; it stays 0 until save() or a lookup fills it.
	 */
	private long uuid;
	
	private final int eventId;
	private final String name;

    /**
     * This creates the EventType from the event_id and name provided
     *
     * @param eventId the event (sub) type ID
     * @param name the event (sub) name
     */
	public EventType(int eventId, String name)
	{
		super();
		this.eventId = eventId;
		this.name = name;
	}
	
	public EventType(Cursor mCursor) {
		this(mCursor, true);
	}
	
	public EventType(Cursor mCursor, boolean closeCursor) {
		this.uuid = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
		this.eventId  = mCursor.getInt(mCursor.getColumnIndexOrThrow("eventId"));
		this.name  = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
		if (closeCursor && mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}
	
    /**
     * Creates the EventType from JSONObject
     * 
     * @param data the JSONObject
     * @return the EventType object
     */
    public static EventType fromJSON(JSONObject data) {
    	EventType type;

    	try {
			// Both keys are required; a missing one is logged and null is returned, so callers
			// must check.
			type = new EventType(data.getInt("EventId"), data.getString("Name"));
		} catch (JSONException e) {
			e.printStackTrace();
			type = null;
		}


    	return type;
    }
    
    /**
     * Gets the event ID
     *
     * @return the event ID
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    public long getId() {
    	return uuid;
    }
    
    public static EventType getById(long _id){
		Cursor cur = DatabaseHelper.getInstance().selectObjectForId(_id, TABLE_NAME);
		
		// A null or empty cursor gives null, and an empty one is closed here.
		if (cur != null && cur.moveToFirst()) return new EventType(cur);
		
		if (cur != null) cur.close();
		return null;
    }
    
	@Override
	public boolean save() {
		
		// A plain insert: saving twice adds two rows with different local ids.
		this.uuid = DatabaseHelper.getInstance().insertValuesForTable(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -4138718259571741712L;

			{
			put("eventId", Integer.toString(eventId));
			put("name", name);
		}});
		
		return true;
	}
	
	public boolean update() {
		int affected = DatabaseHelper.getInstance().updateObjectAtId(TABLE_NAME, uuid, new HashMap<String, String>() {
			private static final long serialVersionUID = -8113864308119369291L;

			{
			put("eventId", Integer.toString(eventId));
			put("name", name);
		}});
		
		// False means no row had this uuid, typically because the object was never saved.
		return affected == 1;
	}
	
	public boolean delete() {
		int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME, uuid);
		
		return deleted == 1;
	}
	
	public static void clearAll() {
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}

}
