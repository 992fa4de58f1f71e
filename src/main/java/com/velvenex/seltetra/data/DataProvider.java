/*
 * Connects the app to a remote JSON web service and to its local SQLite store. Each remote call
 * builds a map of request fields, often read from AppModel and the Step answers at call time, and
 * runs it on a new WorkerThread. That thread sends the outcome to the caller's Handler as a
 * Message, whose what field and Bundle report success, a service failure or a connectivity
 * problem. setupPlanData, syncUserPlanData and syncUserData take parsed service responses and
 * write user data, meal plan days, messages, badges and journal entries through the model classes'
 * save methods. The remaining static methods read those tables back through DatabaseHelper cursors
 * and close each cursor before returning.
 */
package com.velvenex.seltetra.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.DYPMessage;
import com.velvenex.seltetra.models.DailyProgress;
import com.velvenex.seltetra.models.EventType;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.models.Meal;
import com.velvenex.seltetra.models.Meal2MealPlan;
import com.velvenex.seltetra.models.MealPlan;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;
import com.velvenex.seltetra.utils.CryptHelper;
import com.velvenex.seltetra.utils.DatabaseHelper;
import com.velvenex.seltetra.utils.JsonHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {

    /**
     * Relative endpoint path. Like every path constant below, WorkerThread's constructor appends
     * it straight after CURRENT_URL, so the base and the path together must form the full request
     * address.
     */
    private static final String GET_PLAN_PROGRESS_URL = "/Journal.svc/json/GetPlanProgress";

    /**
     * Base address for every WorkerThread request. The system property seltetra.service.url
     * replaces the built-in default when it is set.
     */
    private static final String CURRENT_URL = System.getProperty("seltetra.service.url", "https://ws.mealplans.example/");
    /**
     * Fixed identifiers sent as strings. CULTURE_ID goes under the keys cultureId or CultureId,
     * and ENTRY_ID goes under the key entryId, depending on the endpoint.
     */
    private static final String CULTURE_ID = "1";
    private static final String ENTRY_ID = "1008";
    private static final String LOGIN_URL = "Mobile.svc/json/login";
    private static final String REGISTER_URL = "/Users.svc/json/register";
    private static final String FORGOT_PASSWORD_URL = "/Users.svc/json/forgotPassword";
    private static final String GET_JOURNAL_ENTRIES_URL = "Mobile.svc/json/GetUserJournals";
    private static final String GET_CONTENT_URL = "Mobile.svc/json/GetContent";
    private static final String PROGRAM_INFO_URL = "Mobile.svc/json/GetProgramInfo";
    private static final String GET_NEWS_FEED = "Friends.svc/json/GetNewsFeed";
    private static final String ADD_FEED_MESSAGE = "Mobile.svc/json/AddFeedMessage";
    private static final String GET_FRIEND_LIST = "Friends.svc/json/GetFriendsList";
    private static final String GET_FRIEND_INFO = "Friends.svc/json/GetFriendInfo";
    private static final String GET_BADGES = "Badges.svc/json/GetBadges";
    private static final String GET_USER_BADGES = "Badges.svc/json/GetUserBadges";
    private static final String INVITE_FRIEND_PREVIEW = "Friends.svc/json/InviteFriendPreview";
    private static final String MOTIVATE_FRIEND = "Friends.svc/json/MotivateFriend";
    private static final String REMOVE_FRIEND = "Friends.svc/json/RemoveFriend";
    private static final String GET_USER_PLAN = "Mobile.svc/json/getuserplan";
    private static final String UPDATE_JOURNAL_URL = "/Mobile.svc/json/UpdateJournalEntry";
    private static final String UPDATE_PLAN_GAIN = "/Meals.svc/json/UpdatePlanGain";
    private static final String SWAP_MEAL_URL = "/Meals.svc/json/SwapMeal";
    private static final String SHOPPING_LIST_URL = "/ShoppingList.svc/json/GetShoppingList";
    private static final String GET_MEAL_DETAIL_URL = "/Meals.svc/json/GetMealDetail";
    private static final String GET_MEALS_URL = "/Meals.svc/json/GetMeals";
    private static final String GET_MEAL_PLAN_URL = "/Meals.svc/json/GetMealPlan";
    private static final String TWO_WEEKS_PLAN_URL = "/Meals.svc/json/Create2WeekPlan";
    private static final String ONGOING_WEIGHT_LOSS_PLAN_URL = "/Meals.svc/json/CreateOngoingWeightLossPlan";
    private static final String ONGOING_MAINTENANCE_PLAN_URL = "/Meals.svc/json/CreateOngoingMaintenancePlan";
    private static final String ONGOING_EVENT_PLAN_URL = "/Meals.svc/json/CreateOngoingEventPlan";
    
    /**
     * Image host, which the seltetra.image.url system property can override. Only BADGE_IMAGES_URL
     * is built from it here. SMALL_IMG_URL and LARGE_IMG_URL stay relative, so callers must prefix
     * them with a host.
     */
    public static final String IMG_URL = System.getProperty("seltetra.image.url", "http://www.mealplans.example/");
    /**
     * String.format puts a slash between IMG_URL and the badge path.
     */
    public static final String BADGE_IMAGES_URL = String.format("%s/_res/i/special-k-challenge-new/badges/", IMG_URL);
    public static final String SMALL_IMG_URL = "/_res/i/special-k-challenge-new/meals/android/66x54/";
    public static final String LARGE_IMG_URL = "/_res/i/special-k-challenge-new/meals/android/395x328/";
    
    /**
     * Stored in Message.what when a call fails or the service cannot be reached. Only the success
     * code is public, so callers test what against DATA_LOAD_SUCCEEDED and treat anything else as
     * failure.
     */
    private static final int DATA_LOAD_FAILED = 0;
    public static final int DATA_LOAD_SUCCEEDED = 1;
    /**
     * DATA_CONNECTIVITY_ISSUE is a Bundle key that WorkerThread sets to true when no usable result
     * came back. The two motivation values are meant for motivateFriend's motivationType argument.
     */
    public static final String DATA_CONNECTIVITY_ISSUE = "connectivityIssue", MOTIVATION_TYPE_HIGH_FIVE = "five", MOTIVATION_TYPE_FIRE_UP = "nudge";
    
    /**
     * Key handed to CryptHelper.encrypt together with the password in userLogin and registerUser,
     * so the password field never holds the plain text.
     */
    private static final String COMMON_KEY = "<common-key>";

    /**
     * Performs one service call off the calling thread and reports its outcome to a Handler. Each
     * public request method creates one of these and starts it. getMealPlanWorkerThread is the
     * exception and returns it unstarted.
     */
    public static class WorkerThread extends Thread {
        private final String callUrl;
        private final HashMap<String, String> args;
        /**
         * Volatile, so the switch to emptyHandler made by interruptWorker on another thread is
         * seen by run when it reaches sendMessage.
         */
        private volatile Handler handler;

        // Removing old handlers and inserting empty handler.
        public void interruptWorker() {
            // Swapping the handler comes before the interrupt. run never checks the interrupt flag
            // itself, so the request may still complete, and its Message then goes to emptyHandler
            // and is dropped rather than reaching the old receiver.
            handler = emptyHandler;
            interrupt();
        }

        // Empty handler has no operations on handleMessage method.
        private static final Handler emptyHandler = new Handler() {
            public void handleMessage(Message msg) {
            };
        };

        public String getCallUrl() {
            return callUrl;
        }

        /**
         * The handler is fixed here and only interruptWorker replaces it. args may be null, which
         * makes run use JsonHelper's single-argument request form.
         */
        public WorkerThread(Handler handler, String callUrl,
                            HashMap<String, String> args) {
            // The stored URL is already absolute, so getCallUrl returns the base plus path rather
            // than the constant passed in.
            this.callUrl = String.format("%s%s", CURRENT_URL, callUrl);
            this.args = args;
            this.handler = handler;
        }

        /**
         * Runs the request, turns the JSON reply into a CallResult and always sends exactly one
         * Message to the current handler, whatever the outcome.
         */
        @Override
        public void run() {

            JSONObject callReturn = null;

            // With arguments the map is converted to a JSONObject and passed with the flag set to
            // true. Without arguments the plain overload is used, as getBadges does.
            if (args != null) {
                callReturn = JsonHelper.getJSONObject(callUrl, true,
                        mapToJson(args));
            } else {
                callReturn = JsonHelper.getJSONObject(callUrl);
            }

            // A null CallResult is read as a connectivity problem further down. A non-null result
            // with success false is a failure reported by the service.
            CallResult callResult = CallResult.resultFromJSON(callReturn);
            Message message = new Message();
            // Defaults to failure. Only a successful CallResult raises it to DATA_LOAD_SUCCEEDED,
            // so a connectivity problem also arrives with what equal to 0.
            message.what = DATA_LOAD_FAILED;
            Bundle data = new Bundle();

            if (callResult != null) {
                // The raw JSON text is stored for successes and for service failures alike, so a
                // receiver can always parse the full reply when a result came back.
                data.putString(CallResult.MESSAGE_JSON,
                        callResult.getJsonString());
                if (callResult.success) {
                    message.what = DATA_LOAD_SUCCEEDED;
                    data.putString(CallResult.MESSAGE_DATA,
                            callResult.getResultString());
                } else {
                    // getMessageString must not be null here because its length is read. An empty
                    // message is passed on as an empty string under MESSAGE_FAIL.
                    data.putString(
                            CallResult.MESSAGE_FAIL,
                            callResult.getMessageString().length() > 0 ? callResult
                                    .getMessageString() : "");
                }
                message.setData(data);
            } else {
                // Only this key is set in this case, so receivers can tell a connectivity problem
                // apart from a service failure, which carries MESSAGE_FAIL instead.
                data.putBoolean(DATA_CONNECTIVITY_ISSUE, true);
                message.setData(data);
            }
            // handler is read once at this point, so a concurrent interruptWorker before this line
            // sends the result to emptyHandler.
            handler.sendMessage(message);
        }

        /*
         * Maps args map to a JSONObject
         */
        private JSONObject mapToJson(
                HashMap<String, String> map) {
            JSONObject json = new JSONObject();

            try {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
                return json;
            } catch (JSONException e) {
                // If put throws, the whole map is abandoned and null is returned rather than a
                // partial object.
                e.printStackTrace();
                return null;
            }
        }
    }

    /*
     * Get the program info
     */
    public static void getProgramInfo(Handler handler) {
        // The anonymous HashMap subclass's initializer block runs on the calling thread when the
        // map is built. Every field, including values read from AppModel or Step, is therefore
        // captured before the worker starts.
        new WorkerThread(handler, PROGRAM_INFO_URL,
                new HashMap<String, String>() {
                    // HashMap is Serializable, so each anonymous subclass declares its own
                    // serialVersionUID. Several of them below reuse the same value.
                    private static final long serialVersionUID = 930913989678071988L;

                    {
                        put("entryId", ENTRY_ID);
                    }
                }).start();
    }

    /*
     * Log in
     */
    public static void userLogin(Handler handler, final String username,
                                 final String password) {
        // Sends entryId, the username and the encrypted password. The result, success or failure,
        // arrives only through the handler.
        new WorkerThread(handler, LOGIN_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = 930913989678071988L;

            {
                put("entryId", ENTRY_ID);
                put("username", username);
                // Encryption happens on the calling thread while the map is built, not inside the
                // worker.
                put("password", CryptHelper.encrypt(password, COMMON_KEY));
            }
        }).start();
    }

    /**
     * Registers a new account with the same entryId and password encryption as userLogin.
     */
    public static void registerUser(Handler handler, final String firstName,
                                    final String lastName, final String username,
                                    final String password, final boolean subscribe) {
        new WorkerThread(handler, REGISTER_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = -2938241866583577328L;

            {
                put("entryId", ENTRY_ID);
                put("firstName", firstName);
                put("lastName", lastName);
                put("username", username);
                put("password", CryptHelper.encrypt(password, COMMON_KEY));
                // The boolean is sent as the literal text true or false, because every request
                // value is a String.
                put("subscribed", subscribe ? "true" : "false");
            }
        }).start();
    }

    /**
     * Sends only entryId and the username. The outcome is reported to the handler like any other
     * call.
     */
    public static void passwordRemind(Handler handler, final String username) {
        new WorkerThread(handler, FORGOT_PASSWORD_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 3482862909272411816L;

                    {
                        put("entryId", ENTRY_ID);
                        put("username", username);
                    }
                }).start();
    }

    /*
     * Create two weeks plan
     */
    private static void createTwoWeekPlan(Handler handler) {
        // Reached only through createPlan for SPECIAL_K_CHALLENGE. The meal type, start date and
        // personal goal must already be set in Step and UserData, because they are read while the
        // map is built.
        new WorkerThread(handler, TWO_WEEKS_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2322618311982727282L;

                    {
                        put("entryId", ENTRY_ID);
                        put("CultureId", CULTURE_ID);
                        put("MealType", Step.MEAL_TYPE.getAnswerForJSON());
                        put("StartDate", Step.START_DATE.getAnswerForJSON());
                        put("ProfileId", AppModel.getProfileId());
                        // The service numbers plan types from 1, so the Plan ordinal is shifted up
                        // by one. An ordinal of 0 is sent as "1", and parsePlanAndAnswers reverses
                        // this by subtracting one.
                        put("PlanTypeId", Integer.toString(AppModel.getInstance().getPlan().ordinal() + 1));
                        put("Gain", AppModel.getInstance().getUserData().getPersonalGoal());
                        // Every plan-creation call and updatePlanGain send GainOptIn as "0".
                        put("GainOptIn", "0");
                    }
                }).start();
    }

    /*
     * Create ongoing weight loss plan
     */
    private static void createOngoingWeightLossPlan(Handler handler) {
        // Reached through createPlan for WEIGHT_GOAL. It needs the birthday, current weight,
        // height, gender, target and activity level answers already filled in, because each one is
        // read here.
        new WorkerThread(handler, ONGOING_WEIGHT_LOSS_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 3305254177541943857L;

                    {
                        put("entryId", ENTRY_ID);
                        put("CultureId", CULTURE_ID);
                        put("MealType", Step.MEAL_TYPE.getAnswerForJSON());
                        put("BirthDate", Step.BIRTHDAY.getAnswerForJSON());
                        put("CurrentWeight", Step.CURRENT_WEIGHT.getAnswerForJSON());
                        put("CurrentHeight", Step.HEIGHT.getAnswerForJSON());
                        put("Gender", Step.GENDER.getAnswerForJSON());
                        put("ProfileId", AppModel.getProfileId());
                        // GoalWeight is filled from the TARGET_WEIGHT_LOSS answer in its JSON
                        // form.
                        put("GoalWeight", Step.TARGET_WEIGHT_LOSS.getAnswerForJSON());
                        put("PalId", Step.ACTIVITY_LEVEL.getAnswerForJSON());
                        put("Gain", AppModel.getInstance().getUserData().getPersonalGoal());
                        put("GainOptIn", "0");
                    }
                }).start();
    }

    /*
     * Create ongoing maintenance plan
     */
    private static void createOngoingMaintenancePlan(Handler handler) {
        // Reached through createPlan for MAINTAIN_WEIGHT. It sends the same body fields as the
        // weight loss plan except GoalWeight.
        new WorkerThread(handler, ONGOING_MAINTENANCE_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 8111845775183512799L;

                    {
                        put("entryId", ENTRY_ID);
                        put("CultureId", CULTURE_ID);
                        put("BirthDate", Step.BIRTHDAY.getAnswerForJSON());
                        put("MealType", Step.MEAL_TYPE.getAnswerForJSON());
                        put("CurrentWeight", Step.CURRENT_WEIGHT.getAnswerForJSON());
                        put("CurrentHeight", Step.HEIGHT.getAnswerForJSON());
                        put("ProfileId", AppModel.getProfileId());
                        put("Gender", Step.GENDER.getAnswerForJSON());
                        put("PalId", Step.ACTIVITY_LEVEL.getAnswerForJSON());
                        put("Gain", AppModel.getInstance().getUserData().getPersonalGoal());
                        put("GainOptIn", "0");
                    }
                }).start();
    }

    /*
     * Create ongoing event plan
     */
    private static void createOngoingEventPlan(Handler handler) {
        // Reached through createPlan for SPECIAL_EVENT. It sends the maintenance fields plus the
        // chosen event type and event date.
        new WorkerThread(handler, ONGOING_EVENT_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = -5828641575210134983L;

                    {
                        put("entryId", ENTRY_ID);
                        put("CultureId", CULTURE_ID);
                        put("BirthDate", Step.BIRTHDAY.getAnswerForJSON());
                        put("MealType", Step.MEAL_TYPE.getAnswerForJSON());
                        put("CurrentWeight", Step.CURRENT_WEIGHT.getAnswerForJSON());
                        put("CurrentHeight", Step.HEIGHT.getAnswerForJSON());
                        put("ProfileId", AppModel.getProfileId());
                        put("Gender", Step.GENDER.getAnswerForJSON());
                        put("PalId", Step.ACTIVITY_LEVEL.getAnswerForJSON());
                        // Both event answers are sent in their getAnswerForJSON form, like every
                        // other Step value here.
                        put("EventTypeId", Step.EVENT.getAnswerForJSON());
                        put("EventDate", Step.EVENT_DATE.getAnswerForJSON());
                        put("Gain", AppModel.getInstance().getUserData().getPersonalGoal());
                        put("GainOptIn", "0");
                    }
                }).start();
    }

    /*
     * Get shopping list
     */
    public static void getShoppingList(Handler handler, final Date startDate,
                                       final String numDays) {
        // numDays is passed on unchanged as a String, unlike getMealPlan, which converts an int.
        new WorkerThread(handler, SHOPPING_LIST_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 3098733637703255783L;

                    {
                        put("entryId", ENTRY_ID);
                        put("cultureId", CULTURE_ID);
                        put("profileId", AppModel.getProfileId());
                        // The Date is formatted with ConverterHelper.dateStringFromDate, the same
                        // formatter used by most date fields here.
                        put("startingDate",
                                ConverterHelper.dateStringFromDate(startDate));
                        put("numDays", numDays);
                    }
                }).start();
    }

    /*
     * Get meal plan
     */
    public static void getMealPlan(Handler handler, final Date startDate,
                                   final int daysAdv) {
        // Starts the request at once. Use getMealPlanWorkerThread when the caller needs the thread
        // object to start it later or cancel it with interruptWorker.
        new WorkerThread(handler, GET_MEAL_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 5533387775847181607L;

                    {
                        put("StartingDay",
                                ConverterHelper.dateStringFromDate(startDate));
                        put("ProfileId", AppModel.getProfileId());
                        put("NumDays", Integer.toString(daysAdv));
                    }
                }).start();
    }

    /*
     * Get a worker thread for meal plan retrieval
     */
    public static WorkerThread getMealPlanWorkerThread(Handler handler,
                                                       final Date startDate, final int daysAdv) {
        // Builds the same request as getMealPlan but returns the thread without starting it. The
        // caller must call start, and it can later call interruptWorker to silence the result.
        return new WorkerThread(handler, GET_MEAL_PLAN_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 5533387775847181607L;

                    {
                        put("StartingDay",
                                ConverterHelper.dateStringFromDate(startDate));
                        put("ProfileId", AppModel.getProfileId());
                        put("NumDays", Integer.toString(daysAdv));
                    }
                });
    }

    /*
     * Get meal details
     */
    public static void getMealDetail(Handler handler, final int mealId,
                                     final int mealTypeId, final int mealPosition) {
        // The calorie level is read from the current UserData when the call is made, so the detail
        // matches the user's plan at that moment.
        new WorkerThread(handler, GET_MEAL_DETAIL_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 6309257267782537877L;

                    {
                        put("cultureId", CULTURE_ID);
                        put("mealId", Integer.toString(mealId));
                        put("mealTypeId", Integer.toString(mealTypeId));
                        // getCaloriesLevel is an int and is converted to a String like the other
                        // numeric arguments.
                        put("calorieLevel", Integer.toString(AppModel
                                .getInstance().getUserData().getCaloriesLevel()));
                        put("mealPosition", Integer.toString(mealPosition));
                    }
                }).start();
    }

    /*
     * Get available meals to swap with current
     */
    public static void getSwapMeals(Handler handler, final int mealTypeId,
                                    final int mealPosition, final String swapId) {
        // Asks for swap candidates of one meal type and position, filtered by swapId sent as
        // mealTagIds.
        new WorkerThread(handler, GET_MEALS_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = -873043785003359553L;

            {
                put("cultureId", CULTURE_ID);
                put("mealTypeId", Integer.toString(mealTypeId));
                put("calorieLevel", Integer.toString(AppModel.getInstance()
                        .getUserData().getCaloriesLevel()));
                put("mealPosition", Integer.toString(mealPosition));
                put("mealTagIds", swapId);
                // Only the first page is requested, with up to 150 meals on it. Any further
                // candidates are never fetched by this method.
                put("mealsPerPage", "150");
                put("page", "1");
                put("title", "");
            }
        }).start();
    }

    /*
     * Perform meal swap
     */
    public static void swapMeals(Handler handler, final int currentid,
                                 final int swapId, final int dietPlanId, final Date date) {
        // Sends a swap request to the service. The local join table is only changed by the
        // overload swapMeals(Meal, MealPlan, int).
        new WorkerThread(handler, SWAP_MEAL_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = -3286585497872649205L;

            {
                put("entryId", ENTRY_ID);
                // The plan day is formatted with ConverterHelper. currentid becomes MealId and
                // swapId becomes NewMealId.
                put("Date", ConverterHelper.dateStringFromDate(date));
                put("DietPlanTypeId", Integer.toString(dietPlanId));
                put("MealId", Integer.toString(currentid));
                put("NewMealId", Integer.toString(swapId));
                put("ProfileId", AppModel.getProfileId());
            }
        }).start();
    }

    /*
     * Get user plan
     */
    public static void getUserPlan(Handler handler, final Date lastUpdateDate) {
        // The lastUpdate date uses its own pattern rather than ConverterHelper.dateStringFromDate.
        new WorkerThread(handler, GET_USER_PLAN, new HashMap<String, String>() {
            private static final long serialVersionUID = 8102177080029374688L;

            {
                put("profileId", AppModel.getProfileId());
                // The M/d/yyyy pattern writes month and day without leading zeros, so the ninth
                // day of the third month begins 3/9/ and ends with a four-digit year.
                String formattedDate = new SimpleDateFormat("M/d/yyyy")
                        .format(lastUpdateDate);
                put("lastUpdate", formattedDate);
            }
        }).start();
    }

    /*
     * Update journal - weight, moodId and palId
     */
    public static void updateJournal(Handler handler, final Date date,
                                     final int weight, final int mood, final int activity) {
        // Sends the day's weight, mood and activity values. status is always empty and postToFb is
        // always false.
        new WorkerThread(handler, UPDATE_JOURNAL_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = -5665687223724612694L;

            {
                put("profileId", AppModel.getProfileId());
                put("cultureId", CULTURE_ID);
                // Literal values here, never supplied by the caller.
                put("postToFb", "false");
                put("planDay", ConverterHelper.dateStringFromDate(date));
                put("status", "");
                put("moodId", Integer.toString(mood));
                put("weight", Integer.toString(weight));
                put("palId", Integer.toString(activity));
            }
        }).start();
    }

    /*
     * Get journals for a date range
     */
    public static void getJournalsForRange(Handler handler, final Date startDate,
                                           final Date endDate) {
        // Both ends of the range are formatted with ConverterHelper and sent as given. This method
        // does not adjust them to midnight.
        new WorkerThread(handler, GET_JOURNAL_ENTRIES_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 5668701490059402329L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("startDate",
                                ConverterHelper.dateStringFromDate(startDate));
                        put("endDate",
                                ConverterHelper.dateStringFromDate(endDate));
                    }
                }).start();
    }

    /*
     * Get plan progress for the week
     */
    public static void getPlanProgress(Handler handler, final Date date) {
        // The date is sent as weekEndDate, so callers pass the last day of the week they want.
        new WorkerThread(handler, GET_PLAN_PROGRESS_URL,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 1570194374414971129L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("cultureId", CULTURE_ID);
                        put("weekEndDate",
                                ConverterHelper.dateStringFromDate(date));
                    }
                }).start();
    }

    /*
     * Get all badges
     */
    public static void getBadges(Handler handler) {
        // With null arguments WorkerThread uses the no-body form of JsonHelper.getJSONObject.
        new WorkerThread(handler, GET_BADGES, null).start();
    }

    /**
     * Fetches content for the fixed CULTURE_ID only.
     */
    public static void getContent(Handler handler) {
        new WorkerThread(handler, GET_CONTENT_URL, new HashMap<String, String>() {
            private static final long serialVersionUID = 1570194374414971129L;

            {
                put("cultureId", CULTURE_ID);
            }
        }).start();
    }

    /*
     * Get user badges
     */
    public static void getUserBadges(Handler handler) {
        // Reads the profile id from UserData as an int and converts it, where most other calls use
        // AppModel.getProfileId.
        new WorkerThread(handler, GET_USER_BADGES,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 7305438709448154143L;

                    {
                        // The conversion runs on the calling thread while the map is built.
                        put("profileId", Integer.toString(AppModel.getInstance()
                                .getUserData().getProfileId()));
                    }
                }).start();
    }

    /*
     * Update plan gain
     */
    public static void updatePlanGain(Handler handler, final String gain) {
        // gain is passed as given. GainOptIn is fixed at "0" as in the plan-creation calls.
        new WorkerThread(handler, UPDATE_PLAN_GAIN,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("planGain", gain);
                        put("GainOptIn", "0");
                    }
                }).start();
    }

    /*
     * Get news feed
     */
    public static void getNewsFeed(Handler handler, final int pageNumber,
                                   final int itemsPerPage) {
        // Paging arguments are sent as strings. The paging scheme itself is decided by the
        // service.
        new WorkerThread(handler, GET_NEWS_FEED, new HashMap<String, String>() {
            private static final long serialVersionUID = 2296943672561470397L;

            {
                put("profileId", AppModel.getProfileId());
                put("pageNum", Integer.toString(pageNumber));
                put("itemsPerPage", Integer.toString(itemsPerPage));
            }
        }).start();
    }

    /*
     * Add feed message
     */
    public static void addFeedMessage(Handler handler, final String message) {
        // Posts the given text as messageBody for the current profile id.
        new WorkerThread(handler, ADD_FEED_MESSAGE,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("messageBody", message);
                    }
                }).start();
    }

    /*
     * Motivate a friend
     */
    public static void motivateFriend(Handler handler, final String friendGuid,
                                      final String motivationType) {
        // Identifies the sender by profile GUID rather than profile id. motivationType is expected
        // to be one of the MOTIVATION_TYPE constants.
        new WorkerThread(handler, MOTIVATE_FRIEND,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        // AppModel.getProfileGuid is read on the calling thread when the map is
                        // built.
                        put("profileGuid", AppModel.getProfileGuid());
                        put("friendProfileGuid", friendGuid);
                        put("motivationType", motivationType);
                    }
                }).start();
    }

    /*
     * Get friend list
     */
    public static void getFriendList(Handler handler, final int pageNumber,
                                     final int itemsPerPage) {
        // Same paging fields as getNewsFeed, sent to the friends list endpoint.
        new WorkerThread(handler, GET_FRIEND_LIST,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("pageNum", Integer.toString(pageNumber));
                        put("itemsPerPage", Integer.toString(itemsPerPage));
                    }
                }).start();
    }

    /*
     * Get friend info
     */
    public static void getFriendInfo(Handler handler, final String friendGuid) {
        // Only the friend's GUID is sent, under a key spelled with an upper-case GUID.
        new WorkerThread(handler, GET_FRIEND_INFO,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("friendProfileGUID", friendGuid);
                    }
                }).start();
    }

    /*
     * Get friend invitation preview
     */
    public static void getFriendInvitationPreview(Handler handler) {
        // Sends only the current profile GUID.
        new WorkerThread(handler, INVITE_FRIEND_PREVIEW,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("profileGuid", AppModel.getProfileGuid());
                    }
                }).start();
    }

    /*
     * Remove friend
     */
    public static void removeFriend(Handler handler, final String friendGuid) {
        // Identifies the user by profile id and the friend by GUID.
        new WorkerThread(handler, REMOVE_FRIEND,
                new HashMap<String, String>() {
                    private static final long serialVersionUID = 2296943672561470397L;

                    {
                        put("profileId", AppModel.getProfileId());
                        put("friendProfileGuid", friendGuid);
                    }
                }).start();
    }

    /*
     * Get count of earned and unread badges
     */
    public static int getUnreadBadgeCount() {
        // Counts badges with isEarned 1 and isRead 0, the same filter getUnreadUserBadges uses, so
        // the count matches that list's size.
        int count = 0;
        // getObjects matches each column with the value at the same index in the second array.
        Cursor cur = DatabaseHelper.getInstance().getObjects(Badge.TABLE_NAME, new String[]{"isEarned", "isRead"}, new String[]{"1", "0"});
        if (cur != null) {
            count = cur.getCount();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return count;
    }

    /**
     * Counts badges whose isEarned column matches 1, whatever their read state.
     */
    public static int getEarnedBadgeCount() {
        int count = 0;
        // Uses the LIKE-based helper rather than getObjects.
        Cursor cur = DatabaseHelper.getInstance().getAllForTableWhereLike(Badge.TABLE_NAME, "isEarned", "1");
        if (cur != null) {
            count = cur.getCount();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return count;
    }

    /*
     * Get plans
     */
    public static List<Plan> getPlans() {
        // Returns a new list on each call in this fixed order, so callers may change it without
        // affecting later calls.
        return new ArrayList<Plan>() {

            private static final long serialVersionUID = 8638040552246926987L;

            {
                add(Plan.SPECIAL_K_CHALLENGE);
                add(Plan.WEIGHT_GOAL);
                add(Plan.SPECIAL_EVENT);
                add(Plan.MAINTAIN_WEIGHT);
            }
        };
    }

    /*
     * Look for number of occurences of a meal id in a date span
     * param mealId
     * param start
     * param daySpan
     */
    public static int getMealAmountForTimeSpan(int mealId, Calendar start,
                                               int daySpan) {
        // Works on a clone, so the caller's Calendar is not moved or reset.
        Calendar cal = (Calendar) start.clone();
        // Both bounds are set to midnight, so with daySpan 7 the range runs from the start day's
        // midnight to midnight seven days later. Whether the end is included depends on
        // getObjectsForDateRange.
        ConverterHelper.setDateToMidnight(cal);
        Date startDate = cal.getTime();
        cal.add(Calendar.DATE, daySpan);
        ConverterHelper.setDateToMidnight(cal);
        Date endDate = cal.getTime();
        // Dates are stored as millisecond timestamps, so the bounds are passed as their getTime
        // values in String form.
        Cursor cur = DatabaseHelper.getInstance().getObjectsForDateRange(
                MealPlan.TABLE_NAME, "date", Long.toString(startDate.getTime()),
                Long.toString(endDate.getTime()));
        if (cur != null) {
            cur.moveToFirst();
        }
        int amount = 0;
        // Each row is one stored meal plan day.
        while (!cur.isAfterLast()) {
            // Counts every occurrence, so a meal listed twice on one day adds two. Zero means it
            // appears on no day in the range.
            for (Meal m : new MealPlan(cur, false).getMeals()) {
                if (m.getId() == mealId) {
                    amount++;
                }
            }
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return amount;
    }
    
    /**
     * Matches the stored date exactly in milliseconds, so the Date passed in must equal the stored
     * value to the millisecond. Returns the plan from the first matching row, or null when none
     * matches.
     */
    public static MealPlan mealPlanForDate(Date date) {
        Cursor cur = DatabaseHelper.getInstance().getObjects(MealPlan.TABLE_NAME, new String[]{"date"}, new String[]{Long.toString(date.getTime())});
        if (cur != null) {
            cur.moveToFirst();
        }
        MealPlan mealPlan = null;
        // After moveToFirst, isAfterLast is true only when the query returned no rows.
        if (!cur.isAfterLast()) {
            mealPlan = new MealPlan(cur);
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return mealPlan;
    }
    
    public static Date getLastMealDate() {
        // Reads the largest value of the date column in the meal plan table as column 0.
        Cursor cur = DatabaseHelper.getInstance().selectMaxValue(MealPlan.TABLE_NAME, "date");
        if (cur != null) {
            cur.moveToFirst();
        }
        Date date = null;
        if (!cur.isAfterLast()) {
            // The stored millisecond value becomes a Date. The result is null when the cursor
            // holds no row.
            date = new Date(cur.getLong(0));
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return date;
    }
    
    public static Integer getLastWeighIn() {
        // Asks for the weight column of the progress row with the largest date, so the result is
        // the weight from the most recent stored entry.
        Cursor cur = DatabaseHelper.getInstance().selectMaxValueWithColumn(DailyProgress.TABLE_NAME, DailyProgress.JSON_DATE, "weight");
        if (cur != null) {
            cur.moveToFirst();
        }
        // -1 marks that no progress row was found. It is boxed into the Integer result and is
        // never null.
        int weight = -1;
        if (!cur.isAfterLast()) {
            weight = cur.getInt(cur.getColumnIndex("weight"));
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return weight;
    }
    
    /**
     * Changes only the local join table, unlike the service-side swapMeals overload. It finds the
     * row linking the old meal to this plan and points it at newMealId.
     */
    public static void swapMeals(Meal oldMeal, MealPlan plan, int newMealId) {
        Cursor cur = DatabaseHelper.getInstance().getObjects(Meal2MealPlan.TABLE_NAME, new String[]{Meal2MealPlan.MEAL_ID, Meal2MealPlan.MEAL_PLAN_ID}, new String[]{Integer.toString(oldMeal.getId()), Long.toString(plan.getId())});
        if (cur != null) {
            cur.moveToFirst();
        }
        // Only the first matching join row is rewritten. When none exists nothing changes and no
        // error is raised.
        if (!cur.isAfterLast()) {
            Meal2MealPlan meal2Plan = new Meal2MealPlan(cur);
            meal2Plan.setMealId(newMealId);
            // saveWithIds stores the row with its mealId now set to newMealId.
            meal2Plan.saveWithIds();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
    }
    
    public static DailyProgress dailyProgressForDate(Date date) {
        // Exact millisecond match on the progress date. The result is null when no row has that
        // timestamp.
        Cursor cur = DatabaseHelper.getInstance().getObjects(DailyProgress.TABLE_NAME, new String[]{DailyProgress.JSON_DATE}, new String[]{Long.toString(date.getTime())});
        DailyProgress dp = null;
        if (cur != null) {
            // The emptiness test runs before moveToFirst, and a fresh cursor with no rows reports
            // isAfterLast as true, so null is returned for an empty result.
            if (!cur.isAfterLast()) {
                cur.moveToFirst();
                dp = new DailyProgress(cur);
            }
        }
        if (cur != null) {
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        return dp;
    }

    /**
     * Returns every progress row in the range as given, without moving the bounds to midnight. An
     * empty range gives an empty list, never null.
     */
    public static ArrayList<DailyProgress> dailyProgressForRange(Date startDate, Date endDate) {
        ArrayList<DailyProgress> list = new ArrayList<DailyProgress>();
        Cursor cur = DatabaseHelper.getInstance().getObjectsForDateRange(DailyProgress.TABLE_NAME, DailyProgress.JSON_DATE, Long.toString(startDate.getTime()), Long.toString(endDate.getTime()));
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            // Each row becomes a DailyProgress built with the false flag, the same way the other
            // list methods build their objects.
            list.add(new DailyProgress(cur, false));
            cur.moveToNext();
        }
        if (cur != null) {
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Returns the latest progress row as chosen by DatabaseHelper's max-less-than queries, or null
     * when there is none. withConstraints also passes the general mood and activity columns to the
     * query.
     */
    public static DailyProgress getLatestDailyProgress(Date date, boolean withConstraints) {
        Cursor cur;
        if (withConstraints) {
            cur = DatabaseHelper.getInstance().selectMaxLessThanValueWithConstraints(DailyProgress.TABLE_NAME, DailyProgress.JSON_DATE, Long.toString(date.getTime()), DailyProgress.JSON_GEN_MOOD, DailyProgress.JSON_GEN_ACT);
        } else {
            cur = DatabaseHelper.getInstance().selectMaxLessThanValue(DailyProgress.TABLE_NAME, DailyProgress.JSON_DATE, Long.toString(date.getTime()));
        }
        DailyProgress dp = null;
        if (cur != null) {
            // As in dailyProgressForDate, no row means null, and otherwise only the first row is
            // used.
            if (!cur.isAfterLast()) {
                cur.moveToFirst();
                dp = new DailyProgress(cur);
            }
        }
        if (cur != null) {
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        return dp;
    }
    
    public static ArrayList<DYPMessage> getMessagesByType(DYPMessage.MessageType type) {
        // Builds every stored message of the given type. The list is empty when none match.
        ArrayList<DYPMessage> msgs = new ArrayList<DYPMessage>();
        // The compared value is the enum name, as DYPMessage.save stores it.
        Cursor cur = DatabaseHelper.getInstance().getObjects(DYPMessage.TABLE_NAME, new String[]{DYPMessage.MESSAGE_TYPE}, new String[]{type.toString()});
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            msgs.add(new DYPMessage(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return msgs;
    }
    
    public static void deleteMessage(DYPMessage msg) {
        // Deletes by the message's id converted to a String, so msg.getId must not be null.
        DatabaseHelper.getInstance().deleteObjectByValue(DYPMessage.TABLE_NAME, DYPMessage.MESSAGE_ID, msg.getId().toString());
    }
    
    public static void createPlan(Plan plan, Handler handler) {
        // Routes each Plan to its create method. A plan matching none of these four starts no
        // request, so its handler never receives a Message.
        if (plan == Plan.SPECIAL_K_CHALLENGE) {//2week
            createTwoWeekPlan(handler);
        }else if (plan == Plan.WEIGHT_GOAL) {
            createOngoingWeightLossPlan(handler);
        }else if (plan == Plan.MAINTAIN_WEIGHT) {
            createOngoingMaintenancePlan(handler);
        }else if (plan == Plan.SPECIAL_EVENT) {
            createOngoingEventPlan(handler);
        }
    }
    
    /*
     * Below are methods for building different objects from the database
     */
    
    //gets all badges
    public static ArrayList<Badge> getAllBadges() {
        // Loads every badge row. Used as the lookup table when badges are synced in
        // syncUserPlanData.
        ArrayList<Badge> al = new ArrayList<Badge>();
        Cursor cur = DatabaseHelper.getInstance().getAllForTable(Badge.TABLE_NAME);
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            al.add(new Badge(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return al;
    }
    
    public static ArrayList<Badge> getUnreadUserBadges() {
        ArrayList<Badge> al = new ArrayList<Badge>();
        // Same earned and unread filter as getUnreadBadgeCount, returning the badge objects
        // instead of a count.
        Cursor cur = DatabaseHelper.getInstance().getObjects(Badge.TABLE_NAME, new String[]{"isEarned", "isRead"}, new String[]{"1", "0"});
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            al.add(new Badge(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return al;
    }

    //Queries the db and returns all activities on the system
    public static ArrayList<ActivityType> getAllActivities() {
        ArrayList<ActivityType> activities = new ArrayList<ActivityType>();
        // Loads every row of the activity type table in cursor order.
        Cursor cur = DatabaseHelper.getInstance().getAllForTable(ActivityType.TABLE_NAME);
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            activities.add(new ActivityType(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return activities;
    }
    
    //Queries the db and returns all event tpes on the system
    public static ArrayList<EventType> getAllEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<EventType>();
        // Same pattern as getAllActivities, for the event type table.
        Cursor cur = DatabaseHelper.getInstance().getAllForTable(EventType.TABLE_NAME);
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            eventTypes.add(new EventType(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return eventTypes;
    }

    /*
     * Queries the db and returns all meals of the given meal type
     */
    public static ArrayList<Meal> getMealsByMealType(String mealType) {
        ArrayList<Meal> al = new ArrayList<Meal>();
        // Filters the mealType column with the LIKE helper on the given value. No match gives an
        // empty list.
        Cursor cur = DatabaseHelper.getInstance().getAllForTableWhereLike(Meal.TABLE_NAME, "mealType", mealType);
        if (cur != null) {
            cur.moveToFirst();
        }
        while (!cur.isAfterLast()) {
            al.add(new Meal(cur, false));
            cur.moveToNext();
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return al;
    }

    public static Friend getFriend(String guid) {
        Friend friend = null;
        // Looks up the first friend whose FriendProfileGuid equals guid. The result is null when
        // there is none.
        Cursor cur = DatabaseHelper.getInstance().getObjects(Friend.TABLE_NAME, new String[]{"FriendProfileGuid"}, new String[]{guid});
        if (cur != null) {
            if (!cur.isAfterLast()) {
                cur.moveToFirst();
                friend = new Friend(cur);
            }
        }
        if (cur != null) {
            if (!cur.isClosed()) {
                cur.close();
            }
        }
        return friend;
    }
    
    /**
     * Does nothing for a null string. Malformed JSON or a missing key is caught and printed, and
     * anything written before the failure stays written.
     */
    public static void setupPlanData(String dataString) {
        try {
            if (dataString != null) {
                JSONObject data = new JSONObject(dataString);

                // CaloriesLevel, EndDate and StartDate are required, because getInt and getString
                // throw JSONException when a key is missing.
                AppModel.getInstance().getUserData().setCaloriesLevel(data.getInt("CaloriesLevel"));
                AppModel.getInstance().getUserData().setEndDateFromString(data.getString("EndDate"));
                Calendar.getInstance().add(Calendar.DATE, 1);
                AppModel.getInstance().getUserData().setStartDateFromString(data.getString("StartDate"));

                // The user data is saved before any meal day is written, so a later failure in the
                // day loop leaves these new values stored.
                AppModel.getInstance().getUserData().save();

                JSONArray mealPlanDays = data.getJSONArray("MealPlanDays");

                // All meal days are saved inside one transaction. If any day fails to parse,
                // setTransactionSuccessful is skipped and endTransaction rolls back every day from
                // this call.
                SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
                db.beginTransaction();
                try {
                    // Each element of MealPlanDays becomes one MealPlan row through
                    // MealPlan.fromJSON.
                    for (int i = 0; i < mealPlanDays.length(); i++) {
                        MealPlan plan = MealPlan.fromJSON(mealPlanDays.getJSONObject(i));
                        plan.save();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // Runs even when the loop throws, so the transaction is always closed before
                    // the JSONException reaches the outer catch.
                    db.endTransaction();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an incremental sync reply. LastUpdateTimestamp is required, the Messages, Badges and
     * Journals arrays are optional, and a JSONException goes to the caller with earlier saves
     * kept.
     */
    public static void syncUserPlanData(JSONObject data) throws JSONException {

        AppModel model = AppModel.getInstance();
        // The service timestamp is converted with ConverterHelper.dateFromJSONDate and saved at
        // once as the last sync date.
        model.getUserData().setLastSyncDate(ConverterHelper.dateFromJSONDate(data.getString("LastUpdateTimestamp")));
        model.getUserData().save();

        // optJSONArray returns null for a missing key, so an absent section is skipped instead of
        // throwing.
        JSONArray msgsJson = data.optJSONArray("Messages");
        if (msgsJson != null) {
            for (int i = 0; i < msgsJson.length(); i++) {
                DYPMessage msg = new DYPMessage(msgsJson.getJSONObject(i));
                msg.save();
            }
        }

        JSONArray badgesJson = data.optJSONArray("Badges");
        if (badgesJson != null) {
            // Local badges are loaded once before the loop. Each incoming badge is only used for
            // its id to find the stored badge.
            ArrayList<Badge> allBadges = DataProvider.getAllBadges();
            for (int i = 0; i < badgesJson.length(); i++) {
                Badge badge = Badge.fromJSON(badgesJson.getJSONObject(i));
                // A badge id not found locally gives null and is skipped, so this sync never adds
                // new badge rows.
                badge = Badge.getBadgeInArray(allBadges, badge.getId());
                if (badge != null) {
                    badge.setEarnedStatus(true);
                    badge.save();
                }
            }
        }

        // Every journal entry is turned into a DailyProgress and saved, with no transaction around
        // the loop.
        JSONArray journalJson = data.optJSONArray("Journals");
        if (journalJson != null) {
            for (int i = 0; i < journalJson.length(); i++) {
                DailyProgress dp = DailyProgress.fromJSON(journalJson.getJSONObject(i));
                dp.save();
            }
        }
    }

    /**
     * Restores the chosen plan and the Step answers from the service's plan object. A null plan
     * leaves the model and every answer unchanged.
     */
    private static void parsePlanAndAnswers(JSONObject plan) {
        if (plan != null) {
            AppModel appModel = AppModel.getInstance();
            UserData userData = appModel.getUserData();

            // The service numbers plan types from 1, so a PlanTypeId of 1 selects
            // Plan.values()[0]. A missing id defaults to 1, and an id of 0 or above the number of
            // plans throws ArrayIndexOutOfBoundsException.
            Plan cPlan = Plan.values()[plan.optInt("PlanTypeId", 1) - 1]; //Server starts with numbers at 1

            appModel.setPlan(cPlan);

            // A missing Gain becomes an empty personal goal. This happens for every plan type,
            // before the switch.
            userData.setPersonalGoal(plan.optString("Gain", ""));
            // The plan-created state is set before the answers, for every plan type.
            userData.setPlanCreated();

            // Each case restores only the Step answers its create method sends, so answers used by
            // other plan types keep their earlier values.
            switch (cPlan) {
                case SPECIAL_K_CHALLENGE:
                    Step.START_DATE.setAnswerFromJSON(plan
                            .optString("StartDate"));
                    Step.MEAL_TYPE.setAnswerFromJSON(plan
                            .optString("MealType"));
                    break;
                case WEIGHT_GOAL:
                    Step.MEAL_TYPE.setAnswerFromJSON(plan
                            .optString("MealType"));
                    Step.CURRENT_WEIGHT.setAnswerFromJSON(plan
                            .optInt("CurrentWeight") + "");
                    Step.HEIGHT.setAnswerFromJSON(plan.optString("CurrentHeight"));
                    // The stored target is the difference of two weights, not the goal itself.
                    // CurrentWeight 80 and GoalWeight 72 give "8", and because optInt defaults to
                    // 0, a missing GoalWeight gives the whole current weight.
                    Step.TARGET_WEIGHT_LOSS.setAnswerFromJSON(plan
                            .optInt("CurrentWeight") - plan.optInt("GoalWeight") + "");
                    // A missing gender defaults to "F" and a missing PalId to "1" in every case
                    // that reads them.
                    Step.GENDER.setAnswerFromJSON(plan
                            .optString("Gender", "F"));
                    Step.BIRTHDAY.setAnswerFromJSON(plan.optString("BirthDate"));
                    Step.ACTIVITY_LEVEL.setAnswerFromJSON(plan.optString("PalId", "1"));
                    break;
                case SPECIAL_EVENT:
                    Step.MEAL_TYPE.setAnswerFromJSON(plan.optString("MealType"));
                    Step.CURRENT_WEIGHT.setAnswerFromJSON(plan.optInt("CurrentWeight") + "");
                    Step.HEIGHT.setAnswerFromJSON(plan.optString("CurrentHeight"));
                    Step.EVENT.setAnswerFromJSON(plan.optString("EventTypeId"));
                    Step.EVENT_DATE.setAnswerFromJSON(plan.optString("EventDate"));
                    Step.GENDER.setAnswerFromJSON(plan.optString("Gender", "F"));
                    Step.BIRTHDAY.setAnswerFromJSON(plan.optString("BirthDate"));
                    Step.ACTIVITY_LEVEL.setAnswerFromJSON(plan.optString("PalId", "1"));
                    break;
                case MAINTAIN_WEIGHT:
                    Step.MEAL_TYPE.setAnswerFromJSON(plan.optString("MealType"));
                    Step.GENDER.setAnswerFromJSON(plan.optString("Gender", "F"));
                    Step.BIRTHDAY.setAnswerFromJSON(plan.optString("BirthDate"));
                    Step.HEIGHT.setAnswerFromJSON(plan.optString("CurrentHeight"));
                    Step.CURRENT_WEIGHT.setAnswerFromJSON(plan.optInt("CurrentWeight") + "");
                    Step.ACTIVITY_LEVEL.setAnswerFromJSON(plan.optString("PalId", "1"));
                // MAINTAIN_WEIGHT has no break and continues into default, which only breaks, so
                // the result is the same.
                default:
                    break;
            }
        }
    }

    /**
     * Applies a full user sync. MealPlan with CaloriesLevel, EndDate, StartDate and MealPlanDays
     * is effectively required. Plan, Messages, Badges and Journals may be absent, and
     * JSONException goes to the caller.
     */
    public static void syncUserData(JSONObject data) throws JSONException {

        UserData userData = AppModel.getInstance().getUserData();

        //MealPlan data is stored with the user data
        JSONObject mealPlanJson = data.optJSONObject("MealPlan");
        userData.setCaloriesLevel(mealPlanJson.getInt("CaloriesLevel"));
        userData.setEndDateFromString(mealPlanJson.getString("EndDate"));
        userData.setStartDateFromString(mealPlanJson.getString("StartDate"));
        AppModel appModel = AppModel.getInstance();
        // The meal view's current date is reset to the plan's start date read just above.
        appModel.setCurrentDateForMeals(userData.getStartDate());
        
        //Plan
        JSONObject plan = data.optJSONObject("Plan");
        // The plan is parsed before userData.save so that the personal goal and plan-created state
        // set there are stored in the same save.
        parsePlanAndAnswers(plan);

        userData.save();

        // As in setupPlanData, all meal days commit together or roll back together.
        JSONArray mealsJson = mealPlanJson.optJSONArray("MealPlanDays");
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.beginTransaction();
        try {
            for (int i = 0; i < mealsJson.length(); i++) {
                MealPlan dayPlan = MealPlan.fromJSON(mealsJson.getJSONObject(i));
                dayPlan.save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        JSONArray msgsJson = data.optJSONArray("Messages");
        if (msgsJson != null) {
            for (int i = 0; i < msgsJson.length(); i++) {
                DYPMessage msg = new DYPMessage(msgsJson.getJSONObject(i));
                msg.save();
            }
        }

        // Unlike syncUserPlanData, each incoming badge is marked earned and written with update
        // directly, without a lookup in the local badge list.
        JSONArray badgesJson = data.optJSONArray("Badges");
        if (badgesJson != null) {
            for (int i = 0; i < badgesJson.length(); i++) {
                Badge badge = Badge.fromJSON(badgesJson.getJSONObject(i));
                badge.setEarnedStatus(true);
                badge.update();
            }
        }

        // Journal entries are saved one by one outside any transaction, as in syncUserPlanData.
        JSONArray journalJson = data.optJSONArray("Journals");
        if (journalJson != null) {
            for (int i = 0; i < journalJson.length(); i++) {
                DailyProgress dp = DailyProgress.fromJSON(journalJson.getJSONObject(i));
                dp.save();
            }
        }
    }

}
