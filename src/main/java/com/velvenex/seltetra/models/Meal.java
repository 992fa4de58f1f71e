/*
 * Represents a row of the Meal table, built from a Cursor, from server JSON through fromJSON, or
 * from plain values, and written back with save. save first looks for an existing row with the
 * same (mealTimeId, mealId) pair, the pair the unique INDEX covers, so a meal parsed again reuses
 * that row's id. It then writes every column and links the ingredients queued with
 * addToShoppingItems through Meal2ShoppingItem rows. Those links are written only by save, after
 * the meal's own row has its id. As an M2MEntity, the class tells DatabaseHelper which through
 * table joins it to ShoppingItem or MealPlan; getInstance supplies an empty shared instance for
 * those queries.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.M2MEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Meal extends DatabaseEntry implements M2MEntity {
    public static String TABLE_NAME = "Meal";
    /**
     * The same meal may appear once per meal time; save's lookup on this pair keeps writes in line
     * with the index.
     */
    public static String INDEX = String.format("CREATE UNIQUE INDEX \"un3\" ON %s (\"mealId\", \"mealTimeId\");", TABLE_NAME);
    public static final HashMap<String, String> COLUMNS = new HashMap<String, String>() {{
        put("title", "varchar(255)");
        put("mealTimeTitle", "varchar(255)");
        put("prepareInstructions", "varchar(255)");
        put("mealType", "varchar(255)");
        put("isSelteTra", "int");
        put("kCal", "int");
        put("planId", "INTEGER");
        put("intakeId", "INTEGER");
        put("dietPlanId", "INTEGER");
        put("smallImageUrl", "varchar(255)");
        put("largeImageUrl", "varchar(255)");
        put("mealTimeId", "INTEGER");
        put("detailPageUrl", "varchar(255)");
        put("detailPage", "varchar(1000)");
        put("swapTag", "varchar(255)");
        put("mealTypeId", "INTEGER");
        put("mealId", "INTEGER");
    }};
    private static Meal instance = null;
    private final String title;
    private final String mealTimeTitle;
    private final String prepareInstructions;
    private final int kCal;
    private final boolean isSelteTra;
    private final long planId;
    /**
     * 0 means no stored row is known yet; both save and delete depend on this value.
     */
    public int uuid;
    private int mealId, intakeId, dietPlanId, mealTimeId, mealTypeId;
    private int mealPosition;
    /**
     * Keyed by ingredient position, so queuing a second item at the same position replaces the
     * first. HashMap iteration ignores key order, but each link still carries its position.
     */
    private HashMap<Integer, ShoppingItem> shoppingItems = new HashMap<Integer, ShoppingItem>();
    private String mealType;
    private String smallImage, largeImage;
    private String detailPageUrl;
    private String ingredientSelteTraProductDescription;
    private String swapTag;
    /**
     * Related table name to join table name; a table not listed here gives null.
     */
    private HashMap<String, String> throughMap = new HashMap<String, String>() {{
        put(ShoppingItem.TABLE_NAME, Meal2ShoppingItem.TABLE_NAME);
        put(MealPlan.TABLE_NAME, Meal2MealPlan.TABLE_NAME);
    }};

    /**
     * shoppingItems starts empty here because ingredients are not loaded from the row;
     * getOrderedRelatedShoppingItems reads them through the join table. The detailPage column
     * fills ingredientSelteTraProductDescription.
     */
    public Meal(Cursor cursor, boolean shouldCloseCursor) {
        this.mealType = cursor.getString(cursor.getColumnIndexOrThrow("mealType"));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        this.mealTimeTitle = cursor.getString(cursor.getColumnIndexOrThrow("mealTimeTitle"));
        this.prepareInstructions = cursor.getString(cursor.getColumnIndexOrThrow("prepareInstructions"));
        this.kCal = cursor.getInt(cursor.getColumnIndexOrThrow("kCal"));
        this.isSelteTra = (cursor.getInt(cursor.getColumnIndexOrThrow("isSelteTra")) > 0);
        this.uuid = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        this.mealId = cursor.getInt(cursor.getColumnIndexOrThrow("mealId"));
        this.planId = cursor.getLong(cursor.getColumnIndexOrThrow("planId"));
        this.intakeId = cursor.getInt(cursor.getColumnIndexOrThrow("intakeId"));
        this.dietPlanId = cursor.getInt(cursor.getColumnIndexOrThrow("dietPlanId"));
        this.smallImage = cursor.getString(cursor.getColumnIndexOrThrow("smallImageUrl"));
        this.largeImage = cursor.getString(cursor.getColumnIndexOrThrow("largeImageUrl"));
        this.mealTimeId = cursor.getInt(cursor.getColumnIndexOrThrow("mealTimeId"));
        this.detailPageUrl = cursor.getString(cursor.getColumnIndexOrThrow("detailPageUrl"));
        this.ingredientSelteTraProductDescription = cursor.getString(cursor.getColumnIndexOrThrow("detailPage"));
        this.swapTag = cursor.getString(cursor.getColumnIndexOrThrow("swapTag"));
        this.mealTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("mealTypeId"));

        if (shouldCloseCursor && cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * foreignId becomes mealId, the id from the JSON. uuid stays 0 until save finds or creates a
     * row.
     */
    public Meal(String type, String title, String mealTimeTitle, String prepareInstructions, int kCal, boolean isSelteTra, long planId, int intakeId, int dietPlanId, int foreignId, String smallImage, String largeImage, int mealTimeId, String detailPageUrl, String ingredientSelteTraProductDescription, String swapTag, int mealTypeId) {
        this.mealType = type;
        this.title = title;
        this.mealTimeTitle = mealTimeTitle;
        this.prepareInstructions = prepareInstructions;
        this.kCal = kCal;
        this.isSelteTra = isSelteTra;
        this.planId = planId;
        this.intakeId = intakeId;
        this.dietPlanId = dietPlanId;
        this.mealId = foreignId;
        this.smallImage = smallImage;
        this.largeImage = largeImage;
        this.mealTimeId = mealTimeId;
        this.detailPageUrl = detailPageUrl;
        this.ingredientSelteTraProductDescription = ingredientSelteTraProductDescription;
        this.swapTag = swapTag;
        this.mealTypeId = mealTypeId;
    }

    /**
     * shoppingList is not stored. A null prepareInstructions becomes "", and every id field stays
     * 0.
     */
    public Meal(String type, String title, String mealTimeTitle, String shoppingList, String prepareInstructions, int kCal, boolean isSelteTra, long planId) {
        this.mealType = type;
        this.title = title;
        this.mealTimeTitle = mealTimeTitle;
        this.prepareInstructions = prepareInstructions == null ? "" : prepareInstructions;
        this.kCal = kCal;
        this.isSelteTra = isSelteTra;
        this.planId = planId;
    }

    public Meal(Cursor cursor) {
        this(cursor, true);
    }

    public String getDetailPageUrl() {
        return detailPageUrl;
    }

    public String getSmallImage() {
        // A stored any-case "null" is reported as no image.
        return (smallImage != null && smallImage.equalsIgnoreCase("null")) ? null : smallImage;
    }

    public String getLargeImage() {
        return (largeImage != null && largeImage.equalsIgnoreCase("null")) ? null : largeImage;
    }

    public int getIntakeId() {
        return intakeId;
    }

    public int getMealTimeId() {
        return mealTimeId;
    }

    public void setMealTimeId(int mealTimeId) {
        this.mealTimeId = mealTimeId;
    }

    public String getTitle() {
        return title;
    }

    public String getMealTimeTitle() {
        return mealTimeTitle;
    }

    public String getInstructions() {
        return prepareInstructions;
    }

    public int getKCal() {
        return kCal;
    }

    public long getPlanId() {
        return this.planId;
    }

    public String getMealType() {
        return mealType;
    }

    public void setMealType(String type) {
        mealType = type;
    }

    public boolean isSelteTra() {
        return isSelteTra;
    }

    public int getId() {
        return uuid;
    }

    public String getSwapTag() {
        return swapTag;
    }

    public int getMealTypeId() {
        return mealTypeId;
    }

    @Override
    public boolean save() {
        // Only a meal without a row id runs the lookup; the column and value arrays pair up by
        // position. When a row matches, new Meal(cursor) closes the cursor, so the isClosed check
        // avoids closing it twice.
        if (uuid == 0) {
            Cursor cursor = DatabaseHelper.getInstance().getObjects(TABLE_NAME, new String[]{"mealTimeId", "mealId"}, new String[]{Integer.toString(mealTimeId), Integer.toString(mealId)});
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                Meal meal = new Meal(cursor);
                uuid = meal.uuid;
            }

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // The helper's long result is cast to int. Every value travels as a string, and null
        // strings such as a missing image go through unchanged.
        uuid = (int) DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
            {
                if (uuid != 0) put("id", Long.toString(uuid));
                put("title", title);
                put("mealTimeTitle", mealTimeTitle);
                put("prepareInstructions", prepareInstructions);
                put("mealType", mealType);
                put("isSelteTra", Integer.toString(isSelteTra ? 1 : 0));
                put("kCal", Integer.toString(kCal));
                put("planId", Long.toString(planId));
                put("intakeId", Integer.toString(intakeId));
                put("dietPlanId", Integer.toString(dietPlanId));
                put("smallImageUrl", smallImage);
                put("largeImageUrl", largeImage);
                put("mealTimeId", Integer.toString(mealTimeId));
                put("detailPageUrl", detailPageUrl);
                put("detailPage", ingredientSelteTraProductDescription);
                put("swapTag", swapTag);
                put("mealTypeId", Integer.toString(mealTypeId));
                put("mealId", Integer.toString(mealId));
            }
        });

        // Add ingredients
        Iterator<Map.Entry<Integer, ShoppingItem>> entries = shoppingItems.entrySet().iterator();
        // Runs after uuid is set so each link can reference this meal. The queue is not cleared,
        // so a later save writes these links again.
        while (entries.hasNext()) {
            Map.Entry<Integer, ShoppingItem> shoppingItem = entries.next();
            this.addIngredient(shoppingItem.getValue(), shoppingItem.getKey());
        }

        return true;
    }

    /**
     * Joins through the table throughMap gives for ShoppingItem, keyed by this meal's uuid. The
     * cursor stays open while rows are read (false) and is closed once at the end; any ordering is
     * left to DatabaseHelper.
     */
    public ArrayList<ShoppingItem> getOrderedRelatedShoppingItems() {
        Cursor cursor = DatabaseHelper.getInstance().getRelatedItems(ShoppingItem.getInstance(), this, uuid);
        ArrayList<ShoppingItem> items = new ArrayList<ShoppingItem>();

        if (cursor.moveToFirst()) {
            do {
                items.add(new ShoppingItem(cursor, false));
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) cursor.close();

        return items;
    }

    public int getMealId() {
        return mealId;
    }

    /**
     * Returns the first matching row or null. On a match the Meal constructor closes the cursor;
     * otherwise it is closed here.
     */
    public static Meal getByMealIdAndMealTime(int mealId, int mealTimeId) {

        Cursor cursor = DatabaseHelper.getInstance().getObjects(TABLE_NAME, new String[]{"mealId", "mealTimeId"}, new String[]{Integer.toString(mealId), Integer.toString(mealTimeId)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return new Meal(cursor);
            }
            if (!cursor.isClosed()) cursor.close();
        }
        return null;
    }

    /**
     * A meal may be stored once per meal time, so several rows can match, and only the first is
     * returned.
     */
    public static Meal getByMealId(int mealId) {

        Cursor cursor = DatabaseHelper.getInstance().getObjects(TABLE_NAME, new String[]{"mealId"}, new String[]{Integer.toString(mealId)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return new Meal(cursor);
            }
            if (!cursor.isClosed()) cursor.close();
        }
        return null;
    }

    /**
     * Looks up by the table's own id rather than by mealId.
     */
    public static Meal getById(long id) {

        Cursor cursor = DatabaseHelper.getInstance().selectObjectForId(id, TABLE_NAME);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return new Meal(cursor);
            }
            if (!cursor.isClosed()) cursor.close();
        }
        return null;
    }

    public boolean delete() {
        return DatabaseEntry.delete(TABLE_NAME, this.uuid);
    }

    public void addIngredient(ShoppingItem shoppingItem) {
        addIngredient(shoppingItem, 0);
    }

    /**
     * Writes the link at once, unlike addToShoppingItems, which waits for save; a null item is
     * ignored.
     */
    public void addIngredient(ShoppingItem shoppingItem, int order) {
        if (shoppingItem != null) {
            Meal2ShoppingItem binding = new Meal2ShoppingItem(this, shoppingItem, order);
            binding.save();
        }
    }

    public String getThroughTableNameForTable(String tableName) {
        return throughMap.get(tableName);
    }

    /**
     * No ordering column is reported for any related table.
     */
    public String getOrderForTable(String tableName) {
        return null;
    }

    public String getTableName() {
        return Meal.TABLE_NAME;
    }

    public String getIdName() {
        return "id";
    }

    /**
     * The column in a through row that points at this meal, taken from Meal2MealPlan.
     */
    public String getJoinIdName() {
        return Meal2MealPlan.MEAL_ID;
    }

    public HashMap<String, String> getColumns() {
        return null;
    }

    /**
     * Created on first call and then shared. It carries no row data and its uuid is 0.
     */
    public static Meal getInstance() {
        if (instance == null) {
            instance = new Meal(null, null, null, null, null, 0, false, 0);
        }

        return instance;
    }

    public int getDietPlanItemId() {
        return dietPlanId;
    }

    public void clearShoppingItems() {
        shoppingItems.clear();
    }

    public void addToShoppingItems(ShoppingItem shoppingItem, int order) {
        shoppingItems.put(order, shoppingItem);
    }

    /**
     * Missing id, Ingredients, Title, TotalCalories or IsOnlySelteTra makes the whole parse return
     * null. The detail URL and description come from the first ingredient only. With an empty
     * Ingredients array, tmpObj stays an empty object, so its getString throws and null is
     * returned. When the first element is not an object, optJSONObject gives null and "" is used.
     */
    public static Meal fromJSON(JSONObject mealObj) {
        try {
            int mealId = mealObj.getInt("id");
            JSONArray shoppingItemsArr = mealObj.getJSONArray("Ingredients");
            JSONObject tmpObj = new JSONObject();
            if (shoppingItemsArr.length() > 0) {
                tmpObj = shoppingItemsArr.optJSONObject(0);
            }

            // planId is the ordinal of the app's current plan. Image paths embed the meal id, so
            // id 42 gives ".../66x54/42.jpg" and ".../395x328/42.jpg".
            Meal tmpMeal = new Meal(mealObj.optString("DietPlanItem"),
                    mealObj.getString("Title"),
                    mealObj.optString("MealTimeTitle"),
                    mealObj.optString("Recipe"),
                    mealObj.getInt("TotalCalories"),
                    mealObj.getBoolean("IsOnlySelteTra"),
                    AppModel.getInstance().getPlan().ordinal(),
                    mealObj.optInt("MealIntakeId"),
                    mealObj.optInt("DietPlanItemsId"),
                    mealId,
                    String.format("/_res/i/special-k-challenge-new/meals/android/66x54/%d.jpg", mealId),
                    String.format("/_res/i/special-k-challenge-new/meals/android/395x328/%d.jpg", mealId),
                    mealObj.optInt("MealTimeId"),
                    (tmpObj != null ? tmpObj.getString("IngredientSelteTraProductDetailPageUrl") : ""),
                    (tmpObj != null ? tmpObj.getString("IngredientSelteTraProductDescription") : ""),
                    mealObj.optString("SwapTag"),
                    mealObj.optInt("MealTypeId"));

            tmpMeal.clearShoppingItems();
            for (int i = 0; i < shoppingItemsArr.length(); i++) {
                JSONObject curShoppingItem = shoppingItemsArr.getJSONObject(i);

                ShoppingItem tmpShoppingItem = ShoppingItem.fromJSON(curShoppingItem);
                // Each ingredient is stored now so it has its own id before save links it. If a
                // later ingredient fails to parse, the ones already saved stay stored.
                tmpShoppingItem.save();

                tmpMeal.addToShoppingItems(tmpShoppingItem, i);
            }

            return tmpMeal;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Removes Meal rows only; link rows in the through tables are left in place.
     */
    public static void clearAll() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.deleteAllInTable(Meal.TABLE_NAME);
    }

    /**
     * The meal is saved first so getId is set when the link row reads it; mealPlan must already
     * carry its own id.
     */
    public void saveWithMealPlanId(MealPlan mealPlan) {
        this.save();

        Meal2MealPlan m2mp = new Meal2MealPlan(this, mealPlan);
        m2mp.save();
    }

    public String getIngredientSelteTraProductDescription() {
        return ingredientSelteTraProductDescription;
    }

    public void setMealTypeId(int mealTypeId) {
        this.mealTypeId = mealTypeId;
    }

    public void setMealPosition(int mealPosition) {
        this.mealPosition = mealPosition;
    }

}
