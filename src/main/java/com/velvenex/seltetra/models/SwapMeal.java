package com.velvenex.seltetra.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A swap candidate from the GetMeals reply; only the remote meal id and title are kept, under the
 * same keys Meal.fromJSON reads.
 */
public class SwapMeal {
    private final int id;
    private final String title;

    public SwapMeal(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public static SwapMeal fromJson(JSONObject json) throws JSONException {
        // The keys are case-sensitive: lowercase "id" and capitalised "Title". A missing key
        // throws JSONException.
        return new SwapMeal(json.getInt("id"), json.getString("Title"));
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }
}
