/*
 * Keeps the user's profile and plan settings in memory and stores them as a row of the UserData
 * table through DatabaseHelper. getInstance hands out one shared object, and getById builds a
 * separate one from a stored row through the Cursor constructor. setPersonalGoal and
 * setCurrentPlanId write to the database at once. The other setters only change fields, so callers
 * must call save or update afterwards for the change to last. Booleans are stored as 0/1 strings
 * and dates as epoch milliseconds, with 0 meaning no date.
 */
package com.velvenex.seltetra.models;

import android.database.Cursor;

import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.DatabaseEntry;
import com.velvenex.seltetra.utils.DatabaseHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class UserData extends DatabaseEntry {
    public static String TABLE_NAME = "UserData";
    /**
     * Column names mapped to their SQL types. The row id is not listed here, while save writes it
     * under the key id.
     */
    public final static HashMap<String, String> COLUMNS = new HashMap<String, String>() {
        private static final long serialVersionUID = -3170098914441591032L; {
            put("planId",               "INTEGER");
            put("personalGoal",         "varchar(255)");
            put("profileId",            "INTEGER");
            put("profileGuid",          "varchar(255)");
            put("caloriesLevel",        "INTEGER");
            put("isLoggedIn",           "INTEGER");
            put("shoppingListNeedsReset",      "INTEGER");
            put("endDate",              "TIMESTAMP");
            put("startDate",            "TIMESTAMP");
            put("lastSyncDate",         "TIMESTAMP");
            put("firstName",            "varchar(255)");
            put("lastName",             "varchar(255)");
            put("email",                "varchar(255)");
        }
    };

    /**
     * Shared object created on the first getInstance call. getById returns separate objects and
     * never replaces it.
     */
    private static UserData instance;
    private int planId = -1;
    private boolean userLoggedin = false;

    /**
     * Row id returned by the last save, used by update and delete. It starts at DEFAULT_UUID.
     */
    private long uuid = 0;
    /**
     * Each save writes the row under this id, whatever uuid currently holds.
     */
    public static final int DEFAULT_UUID = 0;

    private String personalGoal;

    /**
     * Set by setProfileId when the id changes and cleared through setPlanNeedsToBeSynced. It is
     * not a stored column, so it is false after every load.
     */
    private boolean planNeedsToBeSynced = false;

    /**
     * Not stored either. The Cursor constructor derives it from planId and profileId both being
     * set.
     */
    private boolean planCreated = false;

    private boolean shoppingListNeedsReset = false;

    private int profileId = -1;
    private String profileGuid;
    private int caloriesLevel = -1;
    private Date endDate;
    private Date startDate;
    private Date lastUpdateDate;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * Starts with the end date at the current moment and no plan; the other dates stay null until
     * set.
     */
    public UserData () {
        this.endDate = new Date();
        this.planId = -1;
    }

    /**
     * Reads one row from a cursor already positioned on it and closes the cursor at the end. Every
     * listed column must exist, since getColumnIndexOrThrow throws otherwise.
     */
    public UserData(Cursor result){
        planId = result.getInt(result.getColumnIndexOrThrow("planId"));;
        personalGoal =  result.getString(result.getColumnIndexOrThrow("personalGoal"));;
        caloriesLevel = result.getInt(result.getColumnIndexOrThrow("caloriesLevel"));
        profileId = result.getInt(result.getColumnIndexOrThrow("profileId"));
        profileGuid = result.getString(result.getColumnIndexOrThrow("profileGuid"));
        // Stored as 0 or 1; any positive value reads as true.
        userLoggedin = result.getInt(result.getColumnIndexOrThrow("isLoggedIn")) > 0;
        shoppingListNeedsReset = result.getInt(result.getColumnIndexOrThrow("shoppingListNeedsReset")) > 0;

        // A stored 0 means no date, so the value falls back to midnight today plus 365 days;
        // loading on day N gives midnight of day N+365.
        long endDateInt =  result.getLong(result.getColumnIndexOrThrow("endDate"));
        if (endDateInt > 0) {
            endDate = new Date(endDateInt);
        } else {
            Calendar tmp = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            tmp.add(Calendar.DATE, 365);
            endDate = tmp.getTime();
        }
        
        long startDateInt = result.getLong(result.getColumnIndexOrThrow("startDate"));
        if (startDateInt > 0) {
            startDate = new Date(startDateInt);
        } else {
            Calendar tmp = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            tmp.add(Calendar.DATE, 365);
            startDate = tmp.getTime();
        }

        // A missing sync date falls back to midnight today, without the one-year offset used for
        // the other dates.
        long lastSyncDateInt = result.getLong(result.getColumnIndexOrThrow("lastSyncDate"));
        if (lastSyncDateInt > 0) {
            lastUpdateDate = new Date(lastSyncDateInt);
        } else {
            Calendar tmp = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            lastUpdateDate = tmp.getTime();
        }

        // A plan counts as created only when both ids differ from the -1 default. For example,
        // planId 2 with profileId 7 qualifies, but planId 2 with profileId -1 does not.
        if (planId != -1 && profileId != -1) {
            setPlanCreated();
        }

        // save writes absent names as empty strings, and this turns them back into null.
        String firstN = result.getString(result.getColumnIndexOrThrow("firstName"));
        if (firstN.length() <= 0) {
            firstN = null;
        }
        this.firstName = firstN;

        String lastN = result.getString(result.getColumnIndexOrThrow("lastName"));
        if (lastN.length() <= 0) {
            lastN = null;
        }
        this.lastName = lastN;

        email = result.getString(result.getColumnIndexOrThrow("email"));
        result.close();
    }

    public boolean isPlanCreated() {
        return planCreated;
    }

    /**
     * The first call creates an empty object with id DEFAULT_UUID. Later calls return that same
     * object.
     */
    public static UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
            instance.uuid = DEFAULT_UUID;
        }
        return instance;
    }

    /**
     * Persists the whole object immediately through save, not just this field.
     */
    public void setPersonalGoal(String personalGoal) {
        this.personalGoal = personalGoal;
        save();
    }

    public String getPersonalGoal() {
        return personalGoal;
    }

    public void setCurrentPlanId(int planId) {
        this.planId = planId;
        save();
    }

    /**
     * Writes every field under id DEFAULT_UUID, turning null dates into 0 and null names into
     * empty strings, and keeps the returned value as uuid. It reports true whatever the helper
     * returns.
     */
    @Override
    public boolean save() {
        uuid = DatabaseHelper.getInstance().createIfDoesNotExistOrOverwrite(TABLE_NAME, new HashMap<String, String>() {
            private static final long serialVersionUID = -8314229324676468340L; {
                put("planId",               Integer.toString(planId));
                put("personalGoal",         personalGoal);
                put("id",                   Integer.toString(DEFAULT_UUID));
                put("profileId",            Integer.toString(profileId));
                put("profileGuid",          profileGuid);
                put("caloriesLevel",        Integer.toString(caloriesLevel));
                put("isLoggedIn",           userLoggedin ? "1" : "0");
                put("shoppingListNeedsReset",      shoppingListNeedsReset ? "1" : "0");
                put("endDate",              endDate != null ? Long.toString(endDate.getTime()) : "0");
                put("startDate",            startDate != null ? Long.toString(startDate.getTime()) : "0");
                put("lastSyncDate",         lastUpdateDate != null ? Long.toString(lastUpdateDate.getTime()) : "0");
                put("firstName",            firstName != null ? firstName : "");
                put("lastName",             lastName != null ? lastName : "");
                put("email",                email);
            }
        });
        return true;
    }

    /**
     * Updates the row at uuid with the same mapping as save, except that a null email is written
     * as an empty string. It succeeds only when exactly one row changed.
     */
    public boolean update() {
         int affected = DatabaseHelper.getInstance().updateObjectAtId(TABLE_NAME, uuid, new HashMap<String, String>() {
            private static final long serialVersionUID = -4453947884096404165L; {
                put("planId",               Integer.toString(planId));
                put("personalGoal",         personalGoal);
                put("profileId",            Integer.toString(profileId));
                put("profileGuid",          profileGuid);
                put("caloriesLevel",        Integer.toString(caloriesLevel));
                put("isLoggedIn",           userLoggedin ? "1" : "0");
                put("shoppingListNeedsReset",      shoppingListNeedsReset ? "1" : "0");
                put("endDate",              endDate != null ? Long.toString(endDate.getTime()) : "0");
                put("startDate",            startDate != null ? Long.toString(startDate.getTime()) : "0");
                put("lastSyncDate",         lastUpdateDate != null ? Long.toString(lastUpdateDate.getTime()) : "0");
                put("firstName",            firstName != null ? firstName : "");
                put("lastName",             lastName != null ? lastName : "");
                put("email",                email != null ? email : "");
            }
        });
         return affected == 1;
    }
    
    /**
     * Removes the row at uuid and returns true only when exactly one row went.
     */
    public boolean delete() {
        int deleted = DatabaseHelper.getInstance().deleteObjectAtId(TABLE_NAME, uuid);
        return deleted == 1;
    }

    public void setUserLoggedin(boolean value) {
        this.userLoggedin = value;
    }

    public boolean isUserLoggedin() {
        return this.userLoggedin;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public HashMap<String, String> getColumns() {
        return null;
    }

    /**
     * Returns null when the helper gives no cursor or the row is missing. moveToFirst is needed so
     * the constructor reads the first row.
     */
    public static UserData getById(long id) {
        UserData data = null;
        Cursor cur = DatabaseHelper.getInstance().selectObjectForId(id, TABLE_NAME);
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                data = new UserData(cur);
            }
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        return data;
    }

    public int getPlanId() {
        return planId;
    }

    /**
     * Clears the stored answers and plan fields but keeps login, profile and name data, then
     * saves. The null dates are saved as 0, so a later load substitutes the default dates.
     */
    public void resetPlanCreated() {
        Plan.clearAnswers();
        this.caloriesLevel = -1;
        this.planCreated = false;
        this.personalGoal = "";
        this.planId = -1;
        this.endDate = null;
        this.startDate = null;
        this.lastUpdateDate = null;
        save();
    }

    /**
     * Does what resetPlanCreated does, and also logs out and blanks the profile id, guid and email
     * before saving. First and last names are left as they are.
     */
    public void clearUserData() {
        Plan.clearAnswers();
        this.userLoggedin = false;
        this.profileId = -1;
        this.profileGuid = "";
        this.caloriesLevel = -1;
        this.planCreated = false;
        this.personalGoal = "";
        this.planId = -1;
        this.email = "";
        this.endDate = null;
        this.startDate = null;
        this.lastUpdateDate = null;
        save();

    }

    public void setPlanCreated() {
        this.planCreated = true;
    }



    /**
     * Flags the plan for sync only when the id really changes; setting the same id leaves the flag
     * alone. Nothing is saved here.
     */
    public void setProfileId(int id){
        if(this.profileId != id){
            planNeedsToBeSynced = true;
        }
        this.profileId = id;
    }

    public int getProfileId(){
        return this.profileId;
    }

    public void setProfileGuid(String guid){
        this.profileGuid = guid;
    }

    public String getProfileGuid(){return this.profileGuid;}


    public void setCaloriesLevel(int level){
        this.caloriesLevel = level;
    }

    public int getCaloriesLevel(){return this.caloriesLevel;}

    /**
     * Removes every row in the table, unlike delete, which removes only the row at uuid. The
     * in-memory object is untouched.
     */
    public static void clearAll() {
        DatabaseHelper.getInstance().deleteAllInTable(UserData.TABLE_NAME);
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * When the parse yields null, the end date becomes midnight today plus 365 days, the same as a
     * missing stored value.
     */
    public void setEndDateFromString(String dateRepr) {
        endDate = ConverterHelper.dateFromWebDate(dateRepr);
        if (endDate == null) {
            Calendar tmp = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            tmp.add(Calendar.DATE, 365);
            endDate =  tmp.getTime();
        }
    }

    /**
     * When the parse yields null, this falls back to the same one-year-ahead midnight as the end
     * date.
     */
    public void setStartDateFromString(String dateRepr) {
        startDate = ConverterHelper.dateFromWebDate(dateRepr);
        if (startDate == null) {
            Calendar tmp = ConverterHelper.setDateToMidnight(Calendar.getInstance());
            tmp.add(Calendar.DATE, 365);
            startDate =  tmp.getTime();
        }
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean planNeedsToBeSynced() {
        return planNeedsToBeSynced;
    }

    public void setPlanNeedsToBeSynced(boolean synced) {
        planNeedsToBeSynced = synced;
    }

    /**
     * Stored in the lastSyncDate column when saved.
     */
    public void setLastSyncDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Date getLastSyncDate() {return this.lastUpdateDate;}

    public void setShoppingListNeedsReset(boolean needsReset) {
        this.shoppingListNeedsReset = needsReset;
    }

    public boolean doesShoppingListNeedReset() {
        return this.shoppingListNeedsReset;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String name) {
        this.firstName = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String name) {
        this.lastName = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
