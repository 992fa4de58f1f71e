package com.velvenex.seltetra.models;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.ThroughEntity;

import java.util.HashMap;

/**
 * Through-table row linking one Meal to one ShoppingItem, with a sort order; only save and
 * clearAll touch the database.
 */
public class Meal2ShoppingItem extends DatabaseEntry implements ThroughEntity {

	public static String TABLE_NAME = "MealToShopping";

	public static final String MEAL_ID = "mealEntity";
	public static final String SHOPPING_ITEM_ID = "shoppingItemEntity";

	public static final String SHOPPING_ITEM_ORDER = "shoppingItemOrder";

	public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {
		private static final long serialVersionUID = -3277602221836539843L;
		{
			put(MEAL_ID, "INTEGER");
			put(SHOPPING_ITEM_ID, "INTEGER");
			put(SHOPPING_ITEM_ORDER, "INTEGER");
		}
	};

	/**
	 * Unique index on the meal and item columns, so each pair can be linked at most once whatever
	 * the order value.
	 */
	public static String INDEX = String
			.format("CREATE UNIQUE INDEX \"un\" ON %s (\"%s\", \"%s\");",
					TABLE_NAME, MEAL_ID, SHOPPING_ITEM_ID);

	/**
	 * The source entity
	 */
	public Meal mealEntity;
	/**
	 * the destination entity
	 */
	public ShoppingItem shoppingItemEntity;

	/**
	 * The sorted order
	 */
	private final int order;

	/**
	 * Generate a instance of a Meal to ShoppingItem through table
	 * 
	 * @param meal
	 *            A given meal
	 * @param shoppingItem
	 *            A given shoppingItem
	 * @param shoppingItemOrder
	 *            The sorted order of the shoppingItem
	 */
	public Meal2ShoppingItem(Meal meal, ShoppingItem shoppingItem,
			int shoppingItemOrder) {
		mealEntity = meal;
		shoppingItemEntity = shoppingItem;
		order = shoppingItemOrder;
	}

	/**
	 * Saves the current object in the database
	 * 
	 * @return True if the object was saved
	 */
	@Override
	public boolean save() {
		// Inserts only when no matching row exists, so saving the same pair twice leaves the first
		// order value in place.
		DatabaseHelper.getInstance().createIfDoesNotExist(TABLE_NAME,
				new HashMap<String, String>() {
					private static final long serialVersionUID = -3230264137696922995L;
					{
						// Both entities must be non-null and should already be saved, since their
						// current ids are what get stored.
						put(Meal2ShoppingItem.MEAL_ID,
								Long.toString(mealEntity.getId()));
						put(Meal2ShoppingItem.SHOPPING_ITEM_ID,
								Long.toString(shoppingItemEntity.getId()));
						put(Meal2ShoppingItem.SHOPPING_ITEM_ORDER,
								Integer.toString(order));
					}
				});
		// Reports true whatever createIfDoesNotExist did, including when the row already existed.
		return true;
	}

	/**
	 * Update the entity; not supported here
	 * 
	 * @return Always false
	 */
	public boolean update() {
		return false;
	}

	/**
	 * Delete the entity; not supported here
	 * 
	 * @return Always false
	 */
	public boolean delete() {
		return false;
	}

	/**
	 * Returns the name of the column from the through table to use as from
	 * 
	 * @return The name of the column
	 */
	@Override
	public String getFromThroughIdName() {
		return MEAL_ID;
	}

	/**
	 * Returns the name of the column from the through table to use as to
	 * 
	 * @return The name of the column
	 */
	@Override
	public String getToThroughIdName() {
		return SHOPPING_ITEM_ID;
	}

	/**
	 * Returns the order column
	 * @return Always null
	 */
	public String getOrderName(){
		// Returns no order column even though SHOPPING_ITEM_ORDER is written by save.
		return null;
	}
	
	/**
	 * Returns the table name
	 * 
	 * @return The table name
	 */
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Returns the entity columns
	 * 
	 * @return Always null
	 */
	public HashMap<String, String> getColumns() {
		// Returns null rather than COLUMNS.
		return null;
	}

	/**
	 * Clear all objects in the table
	 */
	public static void clearAll() {
		DatabaseHelper.getInstance().deleteAllInTable(TABLE_NAME);
	}

}
