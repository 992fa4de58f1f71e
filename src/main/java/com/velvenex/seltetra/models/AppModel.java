/*
 * Lazily created process-wide singleton holding session state: user data, the chosen plan, current
 * meal plan, context, program info and the date used for meals. It also builds the choice maps
 * `Answer` uses: pal and event types are rebuilt from `DataProvider` on each call, while gender
 * comes from a static map fixed at class load. Many methods delegate to `userData`, so
 * `setUserData` must run before `setPlan`, `resetData` and the login and sync methods. The string
 * constants are the answer keys.
 */
package com.velvenex.seltetra.models;

import android.content.Context;

import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AppModel {

    private static AppModel instance;
    private static boolean isInEditMode = false;

    private Context context;
    private Date currentDate;
    private String termsURL;
    private String ageCopy;
    private MealPlan currentMealPlan;
    private UserData userData;
    private int minimumAge;

    public static final String TARGET_WEIGHT_LOSS = "targetWeightLoss";
    public static final String YOUR_GOAL_WEIGHT="yourGoalWeight";
    public static final String YOUR_GOAL_EVENT="yourGoalEvent";
    public static final String PLAN="plan";
    public static final String CURRENT_WEIGHT = "currentWeight";
    public static final String HEIGHT = "currentHeight";
    public static final String START_DATE = "startDate";


    /** The gender of the user. **/
    public static final String GENDER = "gender";

    /** The dob of the user. **/
    public static final String BIRTHDAY = "birthDate";

    /** The level of activity  of the user. **/
    public static final String ACTIVITY_LEVEL = "palId";

    /** The type of event user is doing **/
    public static final String EVENT = "eventType";

    /** The date of that event user is doing **/
    public static final String EVENT_DATE = "eventDate";

    public static final String FULL_STATS = "fullStats";
    public static final String STATS = "stats";
    public static final String MEAL_TYPE = "mealType";

    public static boolean editMode() {
        return isInEditMode;
    }

    /**
     * Copies the steps to scratch on every call, whether entering or leaving edit mode, before the
     * flag changes.
     */
    public static void setEditMode(boolean val) {
        Step.copyToScratch();
        isInEditMode = val;
    }

    private HashMap<String, String> answers;

    public Plan getPlan() {
        return plan;
    }

    private Plan plan;
    private boolean planCompleted = false;


    /**
     * Filled once from the default locale at class load. Languages other than English and Spanish
     * leave it empty, so gender lookups return null.
     */
    private static final HashMap<String, String> genderMap = new HashMap<String, String>(){{
        if(Locale.getDefault().getLanguage().equals("en")) {
            put("M", "Male");
            put("F", "Female");

        } else if(Locale.getDefault().getLanguage().equals("es")) {
            put("M", "Masculino");
            put("F", "Femenino");
        }
    }};

    private AppModel(){
        answers = new HashMap<String, String>();
    }

    /**
     * Creates the instance on first call; later calls return the same object.
     */
    public static AppModel getInstance(){
        if(instance == null)
            instance = new AppModel();

        return instance;
    }

    /**
     * Ignores null and the plan already set. Otherwise it links the plan back to this model,
     * records its ordinal as the current plan id, and copies a non-empty personal goal into user
     * data.
     */
    public void setPlan(Plan plan) {
        if (plan != null && this.plan != plan) {
            this.plan = plan;
            this.plan.setAppModel(this);
            this.userData.setCurrentPlanId(plan.ordinal());
            String personalGoal = plan.getPersonalGoal();
            if (personalGoal != null && personalGoal.length() > 0) {
                this.userData.setPersonalGoal(personalGoal);
            }
        }

    }

    /**
     * Returns null for a key with no stored answer.
     */
    public String getAnswerForKey(String key) {
        String result = null;
        if(answers.containsKey(key)){
            result = answers.get(key);
        }
        return result;
    }
    public void setPlanCompleted(boolean completed) {
        if (planCompleted == completed) {
            return;
        }
        planCompleted = completed;
    }

    /**
     * Builds a new map on each call, keyed by activity id as a decimal string, which is how
     * `Answer` stores activity-level answers. When ids repeat, the later name wins.
     */
    public HashMap<String, String> getPalTypes() {
        HashMap<String, String> myHash = new HashMap<String, String>();
        ArrayList<ActivityType> myArray = DataProvider.getAllActivities();
        for (ActivityType a: myArray) {
            myHash.put(Integer.toString(a.getId()), a.getName());
        }
        return myHash;
    }

    /**
     * Same scheme as `getPalTypes`, keyed by event id.
     */
    public HashMap<String, String> getEventTypes() {
        HashMap<String, String> myHash = new HashMap<String, String>();
        ArrayList<EventType> myArray = DataProvider.getAllEventTypes();
        for (EventType e: myArray) {
            myHash.put(Integer.toString(e.getEventId()), e.getName());
        }
        return myHash;
    }

    public HashMap<String, String> getGender() {
      return genderMap;
    }

    public UserData getUserData() {
        return this.userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public Context getCurrentContext() {
        return this.context;
    }

    public void setCurrentContext(Context context) {
        this.context = context;
    }

    public void setCurrentMealPlan(MealPlan mealPlan) {
        currentMealPlan = mealPlan;
    }

    public MealPlan getCurrentMealPlan() {
        return this.currentMealPlan;
    }

    /**
     * Clears the plan's personal goal and the plan-created flag, empties the meal and progress
     * tables, then drops the plan.
     */
    public void resetData() {
        if (plan != null) {
            plan.setPersonalGoal("");
        }
        userData.resetPlanCreated();
        resetTables();
        plan = null;
    }

    /**
     * Clears only user data from badges; the other tables are cleared fully.
     */
    public void resetTables() {
        Meal.clearAll();
        ShoppingItem.clearAll();
        ShoppingList.clearAll();
        Meal2ShoppingItem.clearAll();
        Meal2MealPlan.clearAll();
        MealPlan.clearAll();
        DailyProgress.clearAll();
        DYPMessage.clearAll();
        Badge.clearUserData();
    }

    /**
     * Returns "" when no user data is set.
     */
    public static String getProfileId() {
        UserData userData = getInstance().getUserData();
        return (userData != null ? Integer.toString(userData.getProfileId()) : "");
    }

    public static String getProfileGuid() {
        UserData userData = getInstance().getUserData();
        return (userData != null ? userData.getProfileGuid() : "");
    }

    public void setProgramInfo(String ageCopy, int minimumAge, String termsURL) {
        this.termsURL = termsURL;
        this.ageCopy = ageCopy;
        this.minimumAge = minimumAge;
    }

    public String getAgeCopy() {
        return ageCopy;
    }

    public String getTermsUrl() {
        return termsURL;
    }

    public int getMinimumAge() {
        return minimumAge;
    }

    public boolean isUserLoggedin() {
        return userData.isUserLoggedin();
    }

    /**
     * Persists the flag at once through `userData.save()`.
     */
    public void setUserLoggedin(boolean val) {
        userData.setUserLoggedin(val);
        userData.save();
    }

    /**
     * Only clears the logged-in flag; `logout` wipes the user data instead.
     */
    public static void softLogout() {
        AppModel.getInstance().setUserLoggedin(false);
    }

    public static void logout() {
        AppModel.getInstance().getUserData().clearUserData();
    }

    public void setPlanNeedsToBeSynced(boolean val) {
        userData.setPlanNeedsToBeSynced(val);
    }

    public boolean planNeedsToBeSynced() {
        return userData.planNeedsToBeSynced();
    }

    public void setCurrentDateForMeals(Date aDate) {
       this.currentDate = aDate;
    }

    /**
     * Falls back to a new current date on each call while no date is set.
     */
    public Date getCurrentDate() {
        return this.currentDate != null ? currentDate : new Date();
    }
}
