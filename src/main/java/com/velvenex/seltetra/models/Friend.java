/*
 * Maps rows of the Friend table to objects and back. A row is read from a Cursor, or the object is
 * built from plain strings; fromJSON uses the string path. save writes the fields through
 * DatabaseHelper's insert-or-overwrite call. Badges live in memory as a list of strings. They are
 * stored in the table as a JSON array string, but the string constructor splits them on ", ". uuid
 * is 0 until a row is read, and save replaces it with whatever createIfDoesNotExistOrOverwrite
 * returns.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Friend extends DatabaseEntry {
    public static String TABLE_NAME = "Friend";
    /**
     * Keys repeat the private column-name constants below, so a rename has to change both places.
     */
    public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {{
        put("Badges", "varchar(255)");
        put("FriendGoal", "varchar(255)");
        put("FriendName", "varchar(255)");
        put("FriendProfileGuid", "varchar(255)");
    }};
    private static final String BADGES = "Badges";
    private static final String GOAL = "FriendGoal";
    private static final String NAME = "FriendName";
    private static final String PROFILE_GUID = "FriendProfileGuid";
    private long uuid;
    private ArrayList<String> badges;
    private String goal;
    private String name;
    private String profileGuid;

    public Friend(Cursor cursor) {
        this(cursor, true);
    }

    /**
     * Reads only the row the cursor is on now, so the caller must have moved it onto a row first.
     */
    public Friend(Cursor cursor, boolean shouldCloseCursor) {
        this.uuid = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        String badgesJSONString = cursor.getString(cursor.getColumnIndexOrThrow(BADGES));
        this.badges = new ArrayList<String>();
        // A null Badges column gives an empty list. Malformed JSON is swallowed, which keeps any
        // badges added before the bad element.
        if (badgesJSONString != null) {
            try {
                JSONArray badgesJSONArray = new JSONArray(badgesJSONString);
                for (int i = 0, iMax = badgesJSONArray.length(); i < iMax; i++) {
                    this.badges.add(badgesJSONArray.getString(i));
                }
            } catch (JSONException e) {
            }
        }
        this.goal = cursor.getString(cursor.getColumnIndexOrThrow(GOAL));
        this.name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
        this.profileGuid = cursor.getString(cursor.getColumnIndexOrThrow(PROFILE_GUID));

        if (shouldCloseCursor && cursor != null && !cursor.isClosed()) cursor.close();
    }

    public Friend(String badges, String goal, String name, String profileGuid) {
        // Any-case "null" also means no badges. Otherwise "gold, silver" becomes [gold, silver],
        // "gold,silver" stays one badge, and "" becomes one empty badge.
        if (badges == null || badges.equalsIgnoreCase("null")) {
            this.badges = new ArrayList<String>();
        } else {
            this.badges = new ArrayList<String>(Arrays.asList(badges.split(", ")));
        }
        this.goal = goal;
        this.name = name;
        this.profileGuid = profileGuid;
    }

    /**
     * optString turns a missing key into "", so a JSON object without Badges yields a list holding
     * one empty string.
     */
    public static Friend fromJSON(JSONObject jsonObject) {
        return new Friend(jsonObject.optString(BADGES),
                jsonObject.optString(GOAL),
                jsonObject.optString(NAME),
                jsonObject.optString(PROFILE_GUID));
    }

    public ArrayList<String> getBadges() {
        return badges;
    }

    public String getGoal() {
        return goal;
    }

    public String getName() {
        return name;
    }

    public String getProfileGuid() {
        return profileGuid;
    }

    @Override
    public boolean save() {
        // Without a uuid no "id" is sent, so the helper decides between creating and overwriting.
        // An empty badge list leaves the Badges key out rather than writing "[]". save reports
        // true whatever the helper did.
        this.uuid = DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {{
            if (uuid != 0) put("id", Long.toString(uuid));
            if (badges.size() > 0) {
                put(BADGES, (new JSONArray(badges)).toString());
            }
            put(GOAL, goal);
            put(NAME, name);
            put(PROFILE_GUID, profileGuid);
        }});

        return true;
    }
}
