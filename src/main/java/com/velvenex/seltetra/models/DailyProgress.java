package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.seltetra.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One day's progress entry, with the date in milliseconds used as its id.
 */
public class DailyProgress extends DatabaseEntry {

	public static String TABLE_NAME = "DailyProgress";
	
	public static String JSON_DATE = "JSONDate";
	public static String JSON_CREATE_DATE = "JSONCreateDate";
	public static String JSON_UPDATE_DATE = "JSONUpdateDate";
	public static String JSON_PROGRESS = "Progress";
	public static String JSON_GEN_MOOD = "GeneralMoodId";
	public static String JSON_GEN_ACT = "GeneralPalId";
	public static String JSON_GEN_PROG = "ProgressVal";
	
	/**
	 * Resolved once at class load, so the app context must exist before this class is first
	 * touched.
	 */
	public static final String[] feelingStrings = {
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_confident),
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_hungry),
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_drained),
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_happy),
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_motivated),
			SKDYPApplication.getAppContext().getResources().getString(R.string.daily_cranky)
	};
	
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>(){
		private static final long serialVersionUID = 968037281182433351L;

		{
			 put("weight", "int");
			 put("feeling", "int");
			 put("activity", "int");
			 put(JSON_DATE, "TIMESTAMP");
			 put(JSON_CREATE_DATE, "TIMESTAMP");
			 put(JSON_UPDATE_DATE, "TIMESTAMP");
			 put(JSON_GEN_MOOD, "int");
			 put(JSON_GEN_ACT, "int");
			 put(JSON_GEN_PROG, "int");
		 }
	};
	
	private long uuid;

	private int weight;
	private int feeling;
	private int activity;
	private Date date;
	private Date createDate;
	private Date updateDate;
	
	private int progressVal;
	private int genFeeling;
	private int genActivity;
	
	public HashMap<String, String> getColumns() {
		return null;
	}
	
	public DailyProgress(int weight, int feeling, int activity, Date date){
		this.weight = weight;
		this.feeling = feeling;
		this.activity = activity;
		this.date = date;
		// creation and update dates are today at midnight
        Calendar cal = Calendar.getInstance();
        ConverterHelper.setDateToMidnight(cal);
		this.createDate = cal.getTime();
		this.updateDate = cal.getTime();
		// The id is the date's epoch milliseconds, so two entries for the same instant share one
		// row.
		this.uuid = date.getTime();
	}
	
    /**
	 * Constructor
	 *
	 * @param weight the weight
	 * @param feeling the feeling
	 * @param activity the activity
	 * @param dateString the date string
	 * @param createDateString the create date string
	 * @param updateDateString the update date string
	 */
    public DailyProgress(int weight, int feeling, int activity, String dateString, String createDateString, String updateDateString, int genFeeling, int genActivity, int progress) {
		super();
		this.weight = weight;
		this.feeling = feeling;
		this.activity = activity;
		this.genFeeling = genFeeling;
		this.genActivity = genActivity;
		this.progressVal = progress;
	
		// The day's date is cut to midnight so every entry for a calendar day gets the same id.
		if (dateString != null) {
			Date temp = ConverterHelper.dateFromServerDate(dateString);
			// Set the time to midnight
			Calendar c = Calendar.getInstance();
			c.setTime(temp);
			ConverterHelper.setDateToMidnight(c);
			this.date = c.getTime();
		}
		
		if (createDateString != null){
			this.createDate = ConverterHelper.dateFromServerDate(createDateString);
		}
		if (updateDateString != null){
			this.updateDate = ConverterHelper.dateFromServerDate(updateDateString);
		}
		// With no date string, date stays null and this line throws NullPointerException.
		this.uuid = date.getTime();
		
	}
    
    public DailyProgress(Cursor mCursor) {
    	this(mCursor, true);
    }
	
	/**
	 * Dates are stored as epoch milliseconds, so they are read back with getLong.
	 */
	public DailyProgress(Cursor mCursor, boolean closeCursor) {
		weight = mCursor.getInt(mCursor.getColumnIndexOrThrow("weight"));
		feeling  = mCursor.getInt(mCursor.getColumnIndexOrThrow("feeling"));
		activity  = mCursor.getInt(mCursor.getColumnIndexOrThrow("activity"));
		uuid = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
		date = new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow(JSON_DATE)));
		createDate = new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow(JSON_CREATE_DATE)));
		updateDate = new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow(JSON_UPDATE_DATE)));
		progressVal = mCursor.getInt(mCursor.getColumnIndexOrThrow(JSON_GEN_PROG));
		genFeeling = mCursor.getInt(mCursor.getColumnIndexOrThrow(JSON_GEN_MOOD));
		genActivity = mCursor.getInt(mCursor.getColumnIndexOrThrow(JSON_GEN_ACT));
		if (closeCursor && mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	/**
	 * Returns the weight of the daily progress
	 * 
	 * @return weight
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Returns the feeling of the daily progress
	 * 
	 * @return feeling
	 */
	public int getFeeling() {
		return feeling;
	}

	/**
	 * Returns the physical activity level of the daily progress
	 * 
	 * @return activity level
	 */
	public int getActivity() {
		return activity;
	}

	/**
	 * Sets weight to a new value
	 * 
	 * @param value
	 *            new value for weight
	 */
	public void setWeight(int value) {
		this.weight = value;
	}

	/**
	 * Sets feeling to a new value
	 * 
	 * @param value
	 *            new value for feeling
	 */
	public void setFeeling(int value) {
		this.feeling = value;
	}

	/**
	 * Sets physical activity to a new value
	 * 
	 * @param value
	 *            new value for activity
	 */
	public void setActivity(int value) {
		this.activity = value;
	}
	
	/**
	 * Returns the general progress value
	 * 
	 * @return progress value
	 */
	public int getAvgProgress(){
		return progressVal;
	}
	
	public int getAvgFeeling(){
		return genFeeling;
	}
	
	public void setAvgFeeling(int value){
		genFeeling = value;
	}
	
	public int getAvgActivity(){
		return genActivity;
	}
	
	public void setAvgActivity(int value){
		genActivity = value;
	}

	/**
	 * Returns date for the daily progress
	 * 
	 * @return date
	 */
	public Date getDate() {
		return date;
	}
	
	public static String getFeelingString(int feeling){
		// Feeling values are 1-based: 1 maps to the first string; 0 or anything above 6 throws
		// ArrayIndexOutOfBoundsException.
		return feelingStrings[feeling - 1];
	}

	/**
	 * Returns the id of the daily progress
	 * 
	 * @return id
	 */
	public long getId() {
		return uuid;
	}
	
	/**
	 * Saves a daily progress to the database
	 * 
	 * @return true
	 */
	@Override
	public boolean save() {

		// Overwrites an existing row with the same id instead of keeping the old one, so edits to
		// a day replace it.
		uuid = DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {

			private static final long serialVersionUID = -8251090542526992275L;

			{
				if (uuid != 0) {
					put("id", Long.toString(uuid));
				}
				put("weight", Integer.toString(weight));
				put("feeling", Integer.toString(feeling));
				put("activity", Integer.toString(activity));
				// createDate and updateDate must be set, or save() throws; the string-based
				// constructor leaves them null when their strings are null.
				put(JSON_DATE, Long.toString(date.getTime()));
				put(JSON_CREATE_DATE, Long.toString(createDate.getTime()));
				put(JSON_UPDATE_DATE, Long.toString(updateDate.getTime()));
				put(JSON_GEN_MOOD, Integer.toString(genFeeling));
				put(JSON_GEN_ACT, Integer.toString(genActivity));
				put(JSON_GEN_PROG, Integer.toString(progressVal));
		  	}});
		
		return true;
	}
	
	/**
	 * Gets a daily progress from the database by its ID
	 * 
	 * @param _id
	 *            id of the daily progress to fetch
	 * 
	 * @return DailyProgress with corresponding id, or null when no row has it
	 */
	public static DailyProgress getById(long _id){
		// With no row the cursor is closed here and null returned.
		Cursor cur = DatabaseHelper.getInstance().selectObjectForId(_id, TABLE_NAME);
		
		if (cur != null && cur.moveToFirst()) {
			return new DailyProgress(cur);
		}
		
		if (cur != null) {
			cur.close();
		}
		return null;
	}
	
    /**
     * Removes the daily progress from the local database
     *
     * @return true, if actually removes something, false otherwise
     */
    public boolean delete() {
    	int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME, uuid);
    	
    	return deleted == 1;
    }
    
    /**
     * Creates a DailyProgress object from JSON data
     *
     * @param object JSON to build from
     * @return the DailyProgress object
     */
    public static DailyProgress fromJSON(JSONObject object){
    	// the progress object may be missing
    	JSONObject progress = object.optJSONObject(JSON_PROGRESS);
    	// -1 marks "no general progress sent", which tells it apart from a real 0.
    	int genMoodId = -1, genPalId = -1, progVal = -1;
    	if(progress != null){
    		genMoodId = progress.optInt(JSON_GEN_MOOD);
    		genPalId = progress.optInt(JSON_GEN_ACT); 
    		progVal = progress.optInt(JSON_GEN_PROG);
    	}
    	
    	// optString returns an empty string rather than null for absent dates, so the null checks
    	// in the constructor do not catch missing dates.
    	return new DailyProgress(
    			object.optInt("Weight"),
    			object.optInt("MoodId"),
    			object.optInt("PalId"),
    			object.optString(JSON_DATE),
    			object.optString(JSON_CREATE_DATE),
    			object.optString(JSON_UPDATE_DATE),
    			genMoodId,
    			genPalId,
    			progVal);
    }
    
    /**
     * Removes every stored entry for all days.
     */
    public static void clearAll() {
    	DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
    }
    
    /**
     * toString()
     *
     * @return a String of object fields
     */
    @Override
    public String toString() {
        return String.format("%s %s", super.toString(), date.toString());
    }
}
