package com.velvenex.seltetra.utils;

import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @class  JsonHelper:
 *  
 *         The class to get the data in json format.
 *         It provide base functionality to parse the data from server and
 *         support JSONObject and JSONArray parsing.
 */

public class JsonHelper {
	
	public static JSONObject getJSONObject(String url) {
		// Without a JSON object the request is a GET; with one, it is POSTed.
		return getJSONObject(url, false, null);
	}

	public static JSONObject getJSONObject(String url, JSONObject jsonObject) {
		return getJSONObject(url, true, jsonObject);
	}

	public static JSONObject getJSONObject(String url, boolean doPost, JSONObject jsonObject) {
		String json = null;

		try {
			if (!doPost) {
				json = HttpHelper.defaultInstance.makeGetRequest(url);
			} else {
				json = HttpHelper.defaultInstance.makePostRequest(url, jsonObject);
			}

			// A null or non-JSON body results in null, so callers cannot tell a network failure
			// from a parse failure.
			if (json != null) {
				return new JSONObject(json);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static JSONArray getJSONArray(String url, List<BasicNameValuePair> parameters) {
		JSONArray jsonArray = null;
		try {
			// Always POSTs the parameters as a JSON object and expects a top-level array in reply.
			String json =HttpHelper.defaultInstance.makePostRequest(url, parameters);

			if (json != null) {
				jsonArray = new JSONArray(json);
			}
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonArray;
	}
}
