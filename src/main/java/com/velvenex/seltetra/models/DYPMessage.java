/*
 * Models one app message with a call-to-action link and text, an id, body text and an ACTIVITY or
 * MILESTONE type. It is built from a server JSON object or from a Messages table row, and save
 * writes it back to that table. The JSON keys double as column names, so every path reads and
 * writes the same five keys.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class DYPMessage {
	
	public static final String TABLE_NAME = "Messages";
	public static final String MESSAGE_TYPE = "MessageType";
	public static final String MESSAGE_ID = "MessageID";
	private static final String CTA_LINK = "CTALink";
	private static final String CTA_TEXT = "CTAText";
	private static final String MESSAGE_TEXT = "MessageText";
	
	/**
	 * Column types for the Messages table, keyed by the same names the JSON uses.
	 */
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>(){
		private static final long serialVersionUID = 895112653345212927L;

		{
			 put(CTA_LINK, "varchar(255)");
			 put(CTA_TEXT, "varchar(255)");
			 put(MESSAGE_ID, "int");
			 put(MESSAGE_TEXT, "TEXT");
			 put(MESSAGE_TYPE, "varchar(255)");
		 }
	};

	public enum MessageType {ACTIVITY, MILESTONE};
	
	private String ctaLink;
	private String ctaText;
	private Integer msgId;
	private String text;
	private MessageType type;
	
	public DYPMessage(JSONObject json) {
		this.ctaLink = json.optString(CTA_LINK);
		this.ctaText = json.optString(CTA_TEXT);
		this.msgId = json.optInt(MESSAGE_ID);
		this.text = json.optString(MESSAGE_TEXT);
		// Uppercasing lets "activity" or "Milestone" match a constant. A missing type gives an
		// empty string, and any value other than the two constants makes valueOf throw
		// IllegalArgumentException.
		this.type = MessageType.valueOf(json.optString(MESSAGE_TYPE).toUpperCase(Locale.US));
	}
	
	public DYPMessage(Cursor mCursor){
		this(mCursor, true);
	}
	
	public DYPMessage(Cursor cursor, boolean closeCursor) {
		this.ctaLink  = cursor.getString(cursor.getColumnIndexOrThrow(CTA_LINK));
		this.ctaText  = cursor.getString(cursor.getColumnIndexOrThrow(CTA_TEXT));
		this.msgId  = cursor.getInt(cursor.getColumnIndexOrThrow(MESSAGE_ID));
		this.text  = cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_TEXT));
		// No uppercasing is needed here, because save stores type.toString(), the exact constant
		// name.
		this.type  = MessageType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_TYPE)));
		
		// The one-argument constructor passes true, so after it returns the caller's cursor is
		// closed and cannot be moved to further rows.
		if (closeCursor && cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	public Integer getId(){
		return msgId;
	}
	
	public String getText(){
		return text;
	}
	
	public void save(){
		DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -8314229324676468340L;

			{
			put(CTA_LINK, ctaLink);
			put(CTA_TEXT, ctaText);
			put(MESSAGE_ID, Integer.toString(msgId));
			put(MESSAGE_TEXT, text);
			put(MESSAGE_TYPE, type.toString());
		}});
	}

	public static void clearAll() {
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}
	
}
