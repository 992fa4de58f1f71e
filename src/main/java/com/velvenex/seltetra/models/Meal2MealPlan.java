/*
 * Join row linking one Meal row to one MealPlan row in MealToMealPlan, with a unique index so each
 * pair is stored at most once. save takes both ids from the attached Meal and MealPlan objects, so
 * both must be set and already saved. saveWithIds instead writes the raw ids loaded by the Cursor
 * constructor or set with setMealId. The from and to name methods tell DatabaseHelper that the
 * plan column is the source side and the meal column the target.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.ThroughEntity;

import java.util.HashMap;

@SuppressWarnings("serial")
public class Meal2MealPlan extends DatabaseEntry implements ThroughEntity {
    public static final String MEAL_ID = "mealEntity";
    public static final String MEAL_PLAN_ID = "mealPlanEntity";
    public static String TABLE_NAME = "MealToMealPlan";
    public static String INDEX = String.format("CREATE UNIQUE INDEX \"un2\" ON %s (\"mealEntity\", \"mealPlanEntity\");", TABLE_NAME);
    public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {{
        put(MEAL_ID, "INTEGER");
        put(MEAL_PLAN_ID, "INTEGER");
    }};
    private static Meal2MealPlan instance = null;
    public Meal mealEntity;
    public MealPlan mealPlanEntity;
    /**
     * Raw ids used only by saveWithIds; without a cursor, mealPlanEntityId stays 0 because it has
     * no setter.
     */
    private int mealEntityId = 0;
    private int mealPlanEntityId = 0;
    private int uuid;

    /**
     * Leaves the cursor open for the caller. The entity fields stay null, so a row loaded this way
     * is written back with saveWithIds, not save.
     */
    public Meal2MealPlan(Cursor cursor) {
        this.uuid = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        this.mealEntityId = cursor.getInt(cursor.getColumnIndexOrThrow(MEAL_ID));
        this.mealPlanEntityId = cursor.getInt(cursor.getColumnIndexOrThrow(MEAL_PLAN_ID));
    }

    public Meal2MealPlan(Meal meal, MealPlan mealPlanEntity) {
        this.mealEntity = meal;
        this.mealPlanEntity = mealPlanEntity;
    }

    public void setMealId(int mealId) {
        this.mealEntityId = mealId;
    }

    public String getOrderName() {
        return null;
    }

    public String getFromThroughIdName() {
        return MEAL_PLAN_ID;
    }

    public String getToThroughIdName() {
        return MEAL_ID;
    }

    @Override
    public boolean save() {
        // A new link has uuid 0, so no "id" is sent. Both ids are read from the entities at call
        // time.
        this.uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {{
            if (uuid != 0) put("id", Long.toString(uuid));
            put(MEAL_ID, Long.toString(mealEntity.getId()));
            put(MEAL_PLAN_ID, Long.toString(mealPlanEntity.getId()));
        }});

        return true;
    }

    public boolean saveWithIds() {
        this.uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {{
            if (uuid != 0) put("id", Long.toString(uuid));
            put(MEAL_ID, Long.toString(mealEntityId));
            put(MEAL_PLAN_ID, Long.toString(mealPlanEntityId));
        }});

        return true;
    }

    public boolean delete() {
        return DatabaseEntry.delete(TABLE_NAME, this.uuid);
    }

    public String getTableName() {
        return Meal2MealPlan.TABLE_NAME;
    }

    /**
     * Shared instance with null entities that supplies table names only; save on it would
     * dereference null.
     */
    public static Meal2MealPlan getInstance() {
        if (instance == null) {
            instance = new Meal2MealPlan(null, null);
        }

        return instance;
    }

    /**
     * Deletes every meal-to-plan link; the Meal and MealPlan rows are untouched.
     */
    public static void clearAll() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.deleteAllInTable(Meal2MealPlan.TABLE_NAME);
    }
}
