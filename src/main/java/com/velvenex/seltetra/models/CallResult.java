package com.velvenex.seltetra.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Use this class to wrap a call to a Service to get the success
  and the return string
 */
public final class CallResult {
	
	/**
	 * Constant defining common result codes from the server 
	 */
	private static int
		NONE = 0,
		SUCCESS = 1,
		RECORDS_FOUND = 2,
		NO_RECORDS_FOUND = 3,
		ERROR = 4,
		WARNING = 5,
		FAILURE = 6,
		USER_CHALLENGE_DATE_NOT_SET = 7,
		USER_CHALLENGE_DATE_SET = 8,
		MOVE_MEAL = 9,
		RECORD_FOUND_IN_KIC = 10,
		NO_RECORD_FOUND_IN_KIC = 11,
		SESSION_EXPIRED = 12,
		DISCONTINUED_MEALS_ON_CALENDAR = 13;
		
  /**
   * Keys callers can use when passing call results around; they are not read in this class.
   */
  public static String MESSAGE_DATA = "messageData", 
		  MESSAGE_JSON = "messageJson",
		  MESSAGE_FAIL = "message";
	public boolean success;
	
	private final String resultPackets,
		resultStr;
	
	private final int resultCode;
	
	private final String message;
	
	/**
	 * Constructor
	 *
	 * @param json String of JSON returned by call (can be null).
	 * @param str resulting String from call.
	 * @param code the result code
	 * @param message Error or other message from the server (can be null)
	 */
	public CallResult(String json, String str, int code, String message){
		// Only SUCCESS (1) and RECORDS_FOUND (2) count as success; NO_RECORDS_FOUND (3) and every
		// other code make success false.
		success = (code == SUCCESS) || (code == RECORDS_FOUND);
		this.resultPackets = json;
		this.resultStr = str;
		this.resultCode = code;
		this.message = message;
	}
	
	/**
	 * Returns String of result
	 *
	 * @return the result string
	 */
	public String getResultString() {
		return this.resultStr;
	}
	
	/**
	 * Returns the JSON String
	 *
	 * @return the JSON String 
	 */
	public String getJsonString() {
		return this.resultPackets;
	}
	
	/**
	 * Returns the message from the server, if any
	 *
	 * @return the message string from the server (can be null)
	 */
	public String getMessageString() {
		return this.message;
	}

	/**
	 * Convenience method to parse result JSON from the server
	 *
	 * @param object the result JSON
	 * @return CallResult or null.  
	 */
	public static CallResult resultFromJSON(JSONObject object){
		if(object != null){
			try {
				// Every key is required; a missing one throws JSONException, which is logged and
				// turns the whole result into null.
				return new CallResult(object.getString("ResultPackets"), 
						object.getString("ResultStr"), 
						object.getInt("ReturnCode"), 
						object.getString("Message")
						);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
