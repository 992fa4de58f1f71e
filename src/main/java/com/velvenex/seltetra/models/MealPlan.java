/*
 * Maps one day's meal plan to a row that holds only its date, and links it to meals through the
 * Meal2MealPlan through table. A plan comes either from a cursor row, which then loads its linked
 * meals through DatabaseHelper.getRelatedItems, or from a JSON object with a date string and a
 * meal array. save writes the plan row first and then has each meal save itself against the plan.
 * The M2MEntity methods give the helper the table, id and join-column names for those relation
 * queries.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.M2MEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a meal plan
 * 
 */
public class MealPlan extends DatabaseEntry implements M2MEntity {

	public static String TABLE_NAME = "MealPlan";
	public static MealPlan current;
	/**
	 * Only the date is declared, and save and the cursor constructor both handle it as epoch
	 * milliseconds.
	 */
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = 2802512576413645919L;
		{
			put("date", "TIMESTAMP");
		}
	};

	/**
	 * The day
	 */
	private Date date;

	/**
	 * A list of meals
	 */
	private ArrayList<Meal> meals;

	/**
	 * Needed for auto-increment
	 */
	public int uuid;

	private static MealPlan instance;

	/**
	 * Lazily builds one shared plan with id 0, the current time and no meals.
	 */
	public static MealPlan getInstance(){
		if (instance==null){
			instance = new MealPlan(0,new Date(),new ArrayList<Meal>());
		}
		return instance;
	}
	
	public MealPlan(int id, Date date, ArrayList<Meal> meals) {
		this.uuid = id;
		this.date = date;
		this.meals = meals;
	}
	
	public MealPlan(Cursor mCursor) {
		this(mCursor,true);
	}
	/**
	 * The cursor must already sit on a row. It may be closed before meals load, because
	 * getRelatedMeals opens its own cursor.
	 */
	public MealPlan(Cursor mCursor, boolean closeCursor) {
		uuid = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));
		date = (new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow("date"))));
		if (closeCursor && mCursor != null && !mCursor.isClosed())
			mCursor.close();
		this.getRelatedMeals();
	}

	/**
	 * Get all meals corresponding to this days mealplan
	 * 
	 * @return The related meals
	 */
	private ArrayList<Meal> getRelatedMeals() {
		// Gives an empty list when no related rows exist.
		Cursor cursor = DatabaseHelper.getInstance().getRelatedItems(Meal.getInstance(), this, uuid);
		// A fresh list replaces any earlier one, so repeated calls never duplicate meals.
		meals = new ArrayList<Meal>();
		if (cursor.moveToFirst()) {
			do{
				meals.add(new Meal(cursor,false));
			}while(cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return meals;
	}
	
	/**
	 * Get the meal for a given date
	 * 
	 * @param date
	 *            A date
	 * @return The located meal
	 */
	public static MealPlan mealPlanForDate(Date date) {
		return DataProvider.mealPlanForDate(date);
	}

	/**
	 * Returns the date
	 * 
	 * @return date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Gets the meals
	 * 
	 * @return The meals
	 */
	public ArrayList<Meal> getMeals() {
		if (meals != null) {
			// Sorts the stored list in place, so callers receive the plan's own list rather than a
			// copy.
			Collections.sort(meals, new MealTimeComparator());
			return meals;
		}

		// With no meal list, a new empty list is returned but not kept.
		return new ArrayList<Meal>();
	}

	public static MealPlan fromJSON(JSONObject jsonObject) {
		SimpleDateFormat format = new SimpleDateFormat("M/d/y");
		try {
			
			Date date = format.parse(jsonObject.getString("CalendarDate"));
			
			JSONArray mealsArr = jsonObject.getJSONArray("Meals");
			ArrayList<Meal> meals = new ArrayList<Meal>();
			for (int i = 0; i < mealsArr.length(); i++) {
				JSONObject mealObj = mealsArr.getJSONObject(i);
				meals.add(Meal.fromJSON(mealObj));
			}
			Collections.sort(meals, new MealTimeComparator());
			// The id is the date in whole seconds: a getTime of 86,400,000 ms gives 86,400, so two
			// plans for the same instant share an id.
			return new MealPlan((int) (date.getTime()/1000), date, meals);
		} catch (ParseException pe) {
			pe.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when parsing the date or reading the object throws one of the two caught
		// exceptions.
		return null;
	}

	
	@Override
	public boolean save() {

		uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -7573304633280505559L;
			{
				// An id of 0 marks an unsaved plan, so no id is sent and the helper's return value
				// becomes the uuid; a nonzero id is sent along with the date.
				if (uuid!=0){
					put("id",Integer.toString(uuid));
				}
				put("date", Long.toString(date.getTime()));
			}
		});
		
		// Meals are saved after the plan so they link to its final uuid.
		for (Meal item : meals) {
			item.saveWithMealPlanId(this);
		}
		return true;
	}

	public boolean update() {
		int affected = DatabaseHelper.getInstance().updateObjectAtId(
				TABLE_NAME, uuid, new HashMap<String, String>() {
					private static final long serialVersionUID = -6657476910809429738L;
					{
						put("date", Long.toString(date.getTime()));
					}
				});

		// Success means exactly one row changed; zero or several both count as failure.
		return affected == 1;
	}

	public boolean delete() {
		int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME,
				uuid);

		return deleted == 1;
	}

	public String getTableName() {
		return TABLE_NAME;
	}

	public HashMap<String, String> getColumns() {
		return null;
	}

	/**
	 * The argument is ignored: each relation of a plan uses the Meal2MealPlan table.
	 */
	public String getThroughTableNameForTable(String tableName) {
		return Meal2MealPlan.TABLE_NAME;
	}

	public String getOrderForTable(String tableName) {
		return null;
	}

	public String getIdName() {
		return "id";
	}

	public String getJoinIdName() {
		return "mealPlanEntity";
	}

	public long getId() {
		return uuid;
	}

	public static void clearAll(){
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}

	
	/**
	 * Deletes the through-table rows whose mealPlanEntity column equals the given id.
	 */
	public static void deleteMeal2MealPlan(Long mealPlanEntity) {
		DatabaseHelper.getInstance().deleteObjectByValue(Meal2MealPlan.TABLE_NAME, "mealPlanEntity", mealPlanEntity.toString());
	}

	/**
	 * Comparator that is used for sorting meals based on their meal time
	 * 
	 */
	private static class MealTimeComparator implements Comparator<Meal> {

		/**
		 * Orders meals ascending by meal-time id, which fixes the order getMeals and fromJSON
		 * return.
		 */
		public int compare(Meal m1, Meal m2) {
			return new Integer(m1.getMealTimeId()).compareTo(m2
					.getMealTimeId());
		}

	}
}
