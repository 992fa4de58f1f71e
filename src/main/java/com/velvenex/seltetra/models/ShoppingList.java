package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shopping list object
 * 
 */
public class ShoppingList extends DatabaseEntry{
	
	/**
	 * Item lists are stored as JSON arrays of ShoppingItem ids, such as "[12,40]".
	 */
	public static String TABLE_NAME = "ShoppingList";
	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = 2802512576413645919L;
		{
			put("date", "TIMESTAMP");
			put("days","INTEGER");
			put("itemsToPurchase", "varchar(255)");
			put("itemsOnHand", "varchar(255)");
		}
	};
	
	private long uuid;
	
	/**
	 * The date
	 */
	private Date mDate;
	
	/**
	 * The number of days
	 */
	private int mNumberOfDays;
	
	/**
	 * Shopping items
	 */
	private ArrayList<ShoppingItem> mItemsToPurchase;
	
	private ArrayList<ShoppingItem> mItemsOnHand;

	/**
	 * Creates a shopping list object with the given items
	 * 
	 * @param date
	 *            The date of the mealplan that is associated
	 * @param numberOfDays
	 *            Number of days in the meal plan
	 * @param mItemsToPurchase
	 *            List of items
	 * @param mItemsOnHand
	 *            List of items
	 */
	public ShoppingList(Date date, int numberOfDays, ArrayList<ShoppingItem> mItemsToPurchase,ArrayList<ShoppingItem> mItemsOnHand) {
		this.mDate = date;
		this.mNumberOfDays = numberOfDays;
		this.mItemsToPurchase = mItemsToPurchase;
		this.mItemsOnHand = mItemsOnHand;
	}

	public ShoppingList(Cursor mCursor) {
		// Closes the cursor itself once all columns are read.
		uuid = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
		mDate = new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow("date")));
		mNumberOfDays = mCursor.getInt(mCursor.getColumnIndexOrThrow("days"));
		String itemsToPurchaseJSONString = mCursor.getString(mCursor.getColumnIndexOrThrow("itemsToPurchase"));
		
		this.mItemsToPurchase = new ArrayList<ShoppingItem>();
		// A null column gives an empty list; malformed JSON stops the loop silently, keeping items
		// read so far.
		if (itemsToPurchaseJSONString!=null){
			
			try {
				JSONArray itemsToPurchaseJSONArray = new JSONArray(itemsToPurchaseJSONString);
				for (int i=0;i < itemsToPurchaseJSONArray.length();i++){
					long id = itemsToPurchaseJSONArray.optLong(i);
					// Skips an id that no longer exists.
					ShoppingItem item = ShoppingItem.getById(id);
					
					if (item != null)
						mItemsToPurchase.add(item);
					
				}
			} catch (JSONException e){
			} 
		
		}
		
			String itemsOnHandJSONString = mCursor.getString(mCursor.getColumnIndexOrThrow("itemsOnHand"));
			
			this.mItemsOnHand = new ArrayList<ShoppingItem>();
			if (itemsOnHandJSONString!=null){
				try {
					JSONArray itemsOnHandJSONArray = new JSONArray(itemsOnHandJSONString);
					for (int i=0;i < itemsOnHandJSONArray.length();i++){
						long id = itemsOnHandJSONArray.optLong(i);
						ShoppingItem item = ShoppingItem.getById(id);
					
						if (item != null)
							mItemsOnHand.add(item);
						
					}
				} catch (JSONException e){
				} 
			
		}
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		
		
	}
	
	public long getId() {
		return uuid;
	}
	
	
	/**
	 * Returns the date associated with the meal plan
	 * 
	 * @return The date associated with the meal plan
	 */
	public Date getDate() {
		return mDate;
	}

	/**
	 * Returns the number of days
	 * 
	 * @return The number of days
	 */
	public int getNumberOfDays() {
		return mNumberOfDays;
	}

	/**
	 * Get Shopping Items for the given list
	 * 
	 * @return Shopping items
	 */
	public ArrayList<ShoppingItem> getItemsToPurchase() {
		return mItemsToPurchase;
	}

	/**
	 * Get Shopping Items for the given list
	 * 
	 * @return Shopping items
	 */
	public ArrayList<ShoppingItem> getItemsOnHand() {
		
		return mItemsOnHand;
	}

	/**
	 * Get the full shopping list
	 * 
	 * 
	 * @param date
	 *            The date of the mealplan
	 * @param numberOfDays
	 *            The number of days
	 * @return The shopping list results
	 */
	public static ShoppingList getShoppingList(Date date, int numberOfDays) {

		// Matches on the exact date in milliseconds and day count; returns null when none is
		// stored.
		ShoppingList shoppingList = null;
		Cursor cur = DatabaseHelper.getInstance().getObjects(TABLE_NAME,
				new String[] { "date", "days" },
				new String[] { Long.toString(date.getTime()), Integer.toString(numberOfDays) });
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			shoppingList = new ShoppingList(cur);
			cur.close();
		} else if (cur != null) {
			cur.close();
		}
		return shoppingList;
	}
	
	public static void clearAll(){
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}
	
	public static boolean hasShoppingList(long id){

		int count = 0;
		Cursor cur = DatabaseHelper.getInstance().getObjects(TABLE_NAME,new String[]{"id"},new String[]{Long.toString(id)});
		if (cur!=null){
			count = cur.getCount();
			cur.close();
		}
		
		// True when any row has the given id.
		return count > 0;
	}
	
	public static int getCount(){
		int count = 0;
		Cursor cur = DatabaseHelper.getInstance().getAllForTable(TABLE_NAME);
		if (cur!=null){
			count = cur.getCount();
			cur.close();
		}
		return count;
		
	}

	/**
	 * Saves the list, storing the item ids as JSON arrays
	 * 
	 * @return True if the list was saved
	 */
	@Override
	public boolean save() {

		// Re-saving keeps the same row because the existing id is sent.
		uuid = DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
			private static final long serialVersionUID = -6639192566037730086L;
			{
				if (uuid!=0){
					put("id",Long.toString(uuid));
				}
				put("date", Long.toString(mDate.getTime()));
				put("days", Integer.toString(mNumberOfDays));
				// Empty lists omit the column, so its previous value on overwrite depends on the
				// helper; both lists must be non-null.
				if (mItemsToPurchase.size() > 0){
					JSONArray itemsToPurchaseJSON = new JSONArray();
					for (ShoppingItem item : mItemsToPurchase){
						// Null items in either list would throw here.
						itemsToPurchaseJSON.put(item.getId());
					}
					put("itemsToPurchase", itemsToPurchaseJSON.toString());
				}
				if (mItemsOnHand.size() > 0){
					JSONArray itemsOnHandJSON = new JSONArray();
					for (ShoppingItem item : mItemsOnHand){
						itemsOnHandJSON.put(item.getId());
					}
					put("itemsOnHand", itemsOnHandJSON.toString());
				}
			}
		});
		return true;
	}

}
