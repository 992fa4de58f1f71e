/*
 * Models a shopping item stored as a row with a title and details, linked to meals through the
 * Meal2ShoppingItem through table. Items come from a cursor row, a JSON object or a Parcel. The
 * JSON and Parcel paths also carry unitQuantity, which the table never stores. save writes the row
 * and adopts the returned id. addMeal then links meals under that id, so an item should be saved
 * before meals are added. equals and hashCode depend on the id alone.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.M2MEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingItem extends DatabaseEntry implements M2MEntity,Parcelable {

	public static String TABLE_NAME = "ShoppingItem";

	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = 2802512576413645919L;
		{

			put("title", "varchar(255)");
			put("details", "varchar(255)");
		}
	};

	private int uuid;
	/**
	 * The name of the item
	 */
	private String title;

	/**
	 * THe details of the item
	 */
	private String details;

	private int unitQuantity;

	/**
	 * Reads title, details and id from the current row. unitQuantity stays 0 because the table has
	 * no such column.
	 */
	public ShoppingItem(Cursor mCursor, boolean closeCursor) {
		title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
		details = mCursor.getString(mCursor.getColumnIndexOrThrow("details"));
		uuid = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));

		if (closeCursor && mCursor != null && !mCursor.isClosed())
			mCursor.close();

	}


	/**
	 * Reads fields in the same order that writeToParcel writes them; changing one order without
	 * the other mixes up the values.
	 */
	private ShoppingItem(Parcel in) {
		title = in.readString();
		details = in.readString();
		unitQuantity = in.readInt();
		uuid = in.readInt();
	}

	/**
	 * Creates a ShoppingItem
	 * 
	 * @param title
	 *            The name of the item
	 * @param description
	 *            THe details of the item
	 */
	public ShoppingItem(String title, String description) {
		this.title = title;
		details = description;
	}

	public ShoppingItem(String title, String description, int unitQuantity, int foreignId) {
		this.title = title;
		details = description;
		this.unitQuantity = unitQuantity;
		this.uuid = foreignId;
	}

	public ShoppingItem(Cursor mCursor) {
		this(mCursor, true);
	}

	/**
	 * Cache of linked meals keyed by meal id, filled by getRelatedMeals and addMeal.
	 */
	private HashMap<Integer, Meal> mealItems = new HashMap<Integer, Meal>();

	
	/**
	 * Get the item name
	 * 
	 * @return The name of the item
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Get details about the product
	 * 
	 * @return Details about the product
	 */
	public String getDetails() {
		return details;
	}

	public long getId() {
		return uuid;
	}

	@Override
	public boolean save() {

		uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -7573304633280505559L;
			{
				// Id 0 marks an unsaved item, so no id is sent and the helper's return value
				// becomes the id. Items from fromJSON carry the server id and send it.
				if (uuid!=0){
					put("id",Integer.toString(uuid));
				}
				
				put("title", title);
				put("details", details);
			}

		});
		return true;
	}
	
	public HashMap<Integer, Meal> getRelatedMeals() {
		Cursor cursor = DatabaseHelper.getInstance().getRelatedItems(Meal.getInstance(), this, uuid);
		if (cursor.moveToFirst()) {
			// The cache is replaced only when rows exist; with none, earlier entries, such as
			// those added by addMeal, are returned unchanged.
			mealItems = new HashMap<Integer, Meal>();
			do{
				Meal meal = new Meal(cursor,false);
				mealItems.put(meal.getId(),meal);
			}while(cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return mealItems;
	}

	public void addMeal(Meal meal){
		Integer id = meal.getId();
		// Writes the link with order 0 and this item's current id, so an unsaved item is linked
		// under id 0.
		Meal2ShoppingItem binding = new Meal2ShoppingItem(meal,this,0);
		binding.save();
		mealItems.put(id,meal);
	}
	
	public static ShoppingItem getById(long id){
		ShoppingItem shoppingItem = null;
		Cursor cur = DatabaseHelper.getInstance().selectObjectForId(id,TABLE_NAME);
		// Returns null when the cursor is null or has no rows.
		if(cur != null && cur.getCount() > 0){
			cur.moveToFirst();
			shoppingItem = new ShoppingItem(cur);
			cur.close();
		} else if (cur != null) {
			cur.close();
		}
		return shoppingItem;
	}
	
	public boolean delete() {
		int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME,
				uuid);
		return deleted == 1;
	}


	public String getThroughTableNameForTable(String tableName) {
		return Meal2ShoppingItem.TABLE_NAME;
	}


	public String getOrderForTable(String tableName) {
		// Names the order column of the through table whatever table is passed; MealPlan returns
		// null here.
		return Meal2ShoppingItem.SHOPPING_ITEM_ORDER;
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}

	public String getIdName() {
		return "id";
	}

	public String getJoinIdName() {
		return "shoppingItemEntity";
	}


	private static ShoppingItem instance;

	public static ShoppingItem getInstance(){
		if (instance==null){
			// Shared template item with null title and details and id 0.
			instance = new ShoppingItem(null,null);
		}
		return instance;
	}

	/**
	 * Load from a json object
	 * 
	 * @param jsonObject
	 *            The json object to load from
	 * @return The generated object or null if failed
	 */
	public static ShoppingItem fromJSON(JSONObject jsonObject) {
		// A missing key or a value of the wrong type makes a get call throw, so the method returns
		// null rather than a partly filled item.
		ShoppingItem item = null;
		try {
			// create object
			item = new ShoppingItem(jsonObject.getString("ItemName"),
					jsonObject.getString("IngredientSelteTraProductDetailPageUrl"), jsonObject.getInt("UnitQuantity"),jsonObject.getInt("Id"));
			
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		return item;
	}
	
	public static void clearAll(){
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}

	public static final Creator<ShoppingItem> CREATOR = new Creator<ShoppingItem>() {
		public ShoppingItem createFromParcel(Parcel in) {
			return new ShoppingItem(in);
		}

		public ShoppingItem[] newArray(int size) {
			return new ShoppingItem[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(details);
		dest.writeInt(unitQuantity);
		dest.writeInt(uuid);
	}

	@Override
	public boolean equals(Object object) {
		// Equality is by id alone, as is hashCode.
		return object instanceof ShoppingItem && this.uuid == ((ShoppingItem) object).getId();
	}

	@Override
	public int hashCode() {
		// Matches equals: items with the same id are equal and hash alike, including two unsaved
		// items at id 0.
		return uuid;
	}

}
