package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A badge row in the local table, identified by its badge id; earned and read flags are stored as
 * 0 or 1.
 */
public class Badge extends DatabaseEntry {
	
	private static final String NAME = "BadgeName";
	private static final String DESCRIPTION = "BadgeDescription";
	private static final String EARNED_IMAGE_NAME = "BadgeEarnedImageName";
	private static final String UNEARNED_IMAGE_NAME = "BadgeUnEarnedImageName";
	private static final String BADGE_ID = "BadgeId";
	public static String TABLE_NAME = "Badge";
	
	/**
	 * Column definitions for the local table; the "id" column read by the cursor constructor is
	 * not listed here.
	 */
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>(){
		private static final long serialVersionUID = 895811653345212777L;

		{
			 put("name", "varchar(255)");
			 put("description", "varchar(255)");
			 put("earnedImageName", "varchar(255)");
			 put("unearnedImageName", "varchar(255)");
			 put("isEarned", "int");
			 put("isRead", "int");
		 }
	};
	
	private int uuid;
	
	private String name;
	private String description;
	private String earned;
	private String unearned;
	private boolean isEarned, isRead;
	
    /**
     * Instantiates a new badge.
     *
     * @param id the id
     * @param name the name
     * @param desc the desc
     * @param earnedImg the earned img
     * @param unearnedImg the unearned img
     */
    public Badge(int id, String name, String desc, String earnedImg, String unearnedImg) {
        uuid = id;
        this.name = name;
        this.description = desc;
        this.earned = earnedImg;
        this.unearned = unearnedImg;
    }
    
    /**
     * Creates the Badge from JSONObject
     * 
     * @param json the JSONObject
     * @return the Badge object
     */
    public static Badge fromJSON(JSONObject json) {
        // Missing keys fall back to optInt/optString defaults, so a badge with no id gets 0, which
        // save() treats as "let the database choose".
        return new Badge(
        		json.optInt(BADGE_ID),
        		json.optString(NAME),
        		json.optString(DESCRIPTION),
        		json.optString(EARNED_IMAGE_NAME),
        		json.optString(UNEARNED_IMAGE_NAME));
    }
    /**
     * Unlike the other models, neither cursor constructor closes the cursor, whatever closeCursor
     * says.
     */
    public Badge(Cursor mCursor) {
    	this(mCursor, true);
    }
	public Badge(Cursor mCursor, boolean closeCursor) {
		// The cursor must already sit on a row; a missing column throws IllegalArgumentException.
		uuid = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));
		name  = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
		description  = mCursor.getString(mCursor.getColumnIndexOrThrow("description"));
		earned  = mCursor.getString(mCursor.getColumnIndexOrThrow("earnedImageName"));
		unearned  = mCursor.getString(mCursor.getColumnIndexOrThrow("unearnedImageName"));
		int e = mCursor.getInt(mCursor.getColumnIndexOrThrow("isEarned"));
        // Any stored value other than exactly 1 leaves the flag false.
        if (e == 1)  isEarned = true;

		int r = mCursor.getInt(mCursor.getColumnIndexOrThrow("isRead"));
        if (r == 1)  isRead = true;
	}
	
    /**
     * Finds the badge with the given id in a list
     * @param allBadges the list of all badges
     * @param badgeId the id of the badge to find
     * @return the matching badge, or null if none matches
     */
    public static Badge getBadgeInArray(ArrayList<Badge> allBadges, int badgeId) {
    	
    	// Linear search; with duplicate ids the first match wins, and null comes back when nothing
    	// matches.
    	Badge result = null;
    	int num_badges = allBadges.size();
    	
        for (int i = 0; i < num_badges; ++ i) {
        	int id = allBadges.get(i).getId();
        	if (id == badgeId) {
        		result = allBadges.get(i);
        		break;
        	}
        }
    	
    	return result;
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
     * Gets the description
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the earnedStatus for this badge
     *
     * @param e should be "true" or "false"
     */
    public void setEarnedStatus(Boolean e) {
        isEarned = e;
    }

    /**
     * Gets the earned status
     *
     * @return the earned status of the badge
     */
    public Boolean getEarnedStatus() {
        return isEarned;
    }
    
    /**
     * Gets name of earned image
     *
     * @return name of the name of the earned image
     */
    public String getEarnedImg() {
        return earned;
    }
    
    /**
     * Gets unearned image name
     *
     * @return name of the unearned image
     */
    public String getUnearnedImg() {
        return unearned;
    }
    
    /**
     * Sets the readStatus for this badge
     *
     * @param e should be "true" or "false"
     */
    public void setReadStatus(Boolean e) {
        isRead = e;
    }
    
	/**
	 * Returns whether or not this badge has been seen by the current user
	 * 
	 * @return true if badge is already seen by user else returns false
	 */
    public Boolean getReadStatus() {
        return isRead;
    }
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the id, matching equals, so two badges with the same id collide regardless
		// of name or status.
		final int prime = 31;
		int result = 1;
		result = prime * result + uuid;
		return result;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	
    	Badge other = (Badge) obj;
    	if (uuid != other.uuid)
    		return false;
    	
    	return true;
    }
	
    
    @Override
	public boolean save(){
    	
    	// Earned and read flags are not written here, so a new row gets the table's defaults for
    	// them; only update() stores them.
    	uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExist(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -4453947011096454165L;

			{
    		// An id of 0 is left out so the database assigns one, which is then copied back into
    		// uuid.
    		if(uuid != 0){
				put("id", Integer.toString(uuid));
			}
			put("name", name);
			put("description", description);
			put("earnedImageName", earned);
			put("unearnedImageName", unearned);
    	}});
    	
    	return true;
    }
	
	public boolean update() {
		int affected = DatabaseHelper.getInstance().updateObjectAtId(TABLE_NAME, uuid, new HashMap<String, String>() {
			private static final long serialVersionUID = -6657479910809449738L;
			
			{
				if(uuid != 0){
					put("id", Integer.toString(uuid));
				}
				put("name", name);
				put("description", description);
				put("earnedImageName", earned);
				put("unearnedImageName", unearned);
				put("isEarned", Integer.toString(isEarned? 1 : 0));
				put("isRead", Integer.toString(isRead? 1 : 0));
			}
			
		});
		
		// Reports success only when exactly one row changed; zero means no row had this id.
		return affected == 1;
	}
	
	public boolean delete() {
		return DatabaseEntry.delete(TABLE_NAME, uuid);
	}   
	
	/**
	 * Resets the per-user flags on every row but keeps the badge definitions.
	 */
	public static void clearUserData() {
		// clear earned statuses
		DatabaseHelper.getInstance().updateAllColumns(TABLE_NAME, "isEarned", "0");
		// clear read statuses
		DatabaseHelper.getInstance().updateAllColumns(TABLE_NAME, "isRead", "0");
	}
}
