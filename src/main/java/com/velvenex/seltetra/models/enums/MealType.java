/*
 * Defines the three meal styles a user can pick, each tied to string resource names for its title
 * and subtitle, plus a lookup key and an image name. Titles and subtitles are looked up by
 * resource name at runtime. Each one therefore needs a matching string resource, or getIdentifier
 * yields 0 and getString throws.
 */
package com.velvenex.seltetra.models.enums;

import android.content.Context;

import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.utils.Named;

import java.io.Serializable;

/**
 *
 *
 * MealType contains information on what each meal type means, and the names/subtitle/keys and static images
 * they are represented by.
 *
 */
public enum MealType implements Serializable, Named {
    ON_THE_GO ("ON_THE_GO_title", "ON_THE_GO_subtitle", "convenience", "mealbar"),
    FOODIE ("FOODIE_title", "FOODIE_subtitle", "recipe", "measuringcup"),
    VEGETARIAN ("VEGETARIAN_title", "VEGETARIAN_subtitle", "vegetarian", "fruitveg");

    private final String title;
    private final String subtitle;
    private final String key;
    private final String image;

    MealType (String title, String subtitle, String key, String image) {
        this.title = title;
        this.subtitle = subtitle;
        this.key = key;
        this.image = image;
    }

    /**
     * Turns the resource name into an id in the app's package through getIdentifier, then reads
     * the localized text.
     */
    public String getName(Context context) {
        return context.getString(context.getResources().getIdentifier(this.title, "string", context.getPackageName()));
    }

    public String getSubtitle(Context context) {
        return context.getString(context.getResources().getIdentifier(this.subtitle, "string", context.getPackageName()));
    }

    public String getKey() {
        return this.key;
    }

    public String getImage() {
        return this.image;
    }


    /**
     * Case-insensitive match on the shown name; returns null when no constant matches.
     */
    public static MealType fromAnswer(String answer) {
        for (MealType type : MealType.values()) {
            if (type.getName().equalsIgnoreCase(answer)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the key without regard to case, so "Recipe" gives FOODIE; an unknown key gives null.
     */
    public static MealType fromKey(String key) {
        for (MealType type : MealType.values()) {
            if (type.getKey().equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Uses the application context, which lets fromAnswer compare against the localized title
     * without a Context argument.
     */
    @Override
    public String getName() {
        return getName(SKDYPApplication.getAppContext());
    }
}
