/*
 * Shared helpers for the DataProvider service tests: each calls DataProvider as a screen does and
 * reads the reply as that screen's handler does. json takes the reply text from the Message
 * bundle, and ok asserts success and parses that text as a JSON object. register, logIn and
 * accountWithChallenge build on each other and all write into the UserData held by the AppModel
 * singleton. A test therefore calls them in order: register stores the new profile id, logIn
 * overwrites the user row from the login reply, and accountWithChallenge then answers the plan
 * steps and creates the plan.
 */
package com.velvenex.seltetra.data;

import android.os.Message;

import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.EmotionType;
import com.velvenex.seltetra.models.EventType;
import com.velvenex.seltetra.models.UserData;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.velvenex.seltetra.utils.ConverterHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

import static com.velvenex.seltetra.TestApp.call;
import static org.junit.Assert.assertEquals;

/** Calls DataProvider as the screens do and reads the replies as their handlers do. */
abstract class ServiceCalls {
    /**
     * Every account these helpers make uses this password, and logIn sends it, so only accounts
     * made here can log in through logIn.
     */
    static final String PASSWORD = "secret12";

    static String json(Message msg) {
        return msg.getData().getString(CallResult.MESSAGE_JSON);
    }

    static JSONObject ok(Message msg) throws Exception {
        // The service's failure text is used as the assertion message, so a failed call reports
        // the reason it was refused.
        assertEquals(msg.getData().getString(CallResult.MESSAGE_FAIL), DataProvider.DATA_LOAD_SUCCEEDED, msg.what);
        // Use ok only for replies whose body is a JSON object; callers parse array replies
        // themselves from json().
        return new JSONObject(json(msg));
    }

    /** What SplashActivity stores from GetContent. */
    static void loadContent() throws Exception {
        JSONObject obj = ok(call(DataProvider::getContent));
        JSONArray badges = obj.getJSONArray("Badges"), emotions = obj.getJSONArray("Emotions");
        JSONArray pals = obj.getJSONArray("PalTypes"), events = obj.getJSONArray("EventTypes");
        // Each list is saved one element at a time, in the order the reply gives.
        for (int i = 0; i < badges.length(); i++) Badge.fromJSON(badges.getJSONObject(i)).save();
        for (int i = 0; i < emotions.length(); i++) EmotionType.fromJSON(emotions.getJSONObject(i)).save();
        for (int i = 0; i < pals.length(); i++) ActivityType.fromJSON(pals.getJSONObject(i)).save();
        for (int i = 0; i < events.length(); i++) EventType.fromJSON(events.getJSONObject(i)).save();
    }

    /** Registers a new account as RegisterActivity does; returns its e-mail address. */
    static String register() throws Exception {
        String email = "st" + System.nanoTime() + "@example.com";
        // The address is also passed as the first and last name, so every registration field is
        // unique.
        JSONObject reply = ok(call(h -> DataProvider.registerUser(h, email, email, email, PASSWORD, false)));
        AppModel.getInstance().getUserData().setProfileId(reply.getInt("ProfileId"));
        return email;
    }

    /** Logs in and reads the reply as LoginBaseActivity's handler does. */
    static JSONObject logIn(String email) throws Exception {
        JSONObject json = ok(call(h -> DataProvider.userLogin(h, email, PASSWORD)));
        AppModel model = AppModel.getInstance();
        // The user is marked logged in before the user row is filled and saved.
        model.setUserLoggedin(true);
        UserData user = model.getUserData();
        user.setProfileId(json.getInt("ProfileId"));
        user.setProfileGuid(json.getString("ProfileGUID"));
        // LastUpdateTimestamp arrives in the service's JSON date form and is converted before it
        // is stored.
        user.setLastSyncDate(ConverterHelper.dateFromJSONDate(json.getString("LastUpdateTimestamp")));
        user.setEmail(email);
        user.save();
        // Only a reply for an account that already has a plan carries MealPlan; new accounts skip
        // syncUserData.
        if (json.optJSONObject("MealPlan") != null) {
            DataProvider.syncUserData(json);
        }
        return json;
    }

    /** A new account, logged in, with the plan chosen and created as PersonalizePlanActivity does. */
    static String accountWithChallenge(MealType mealType, Date start) throws Exception {
        String email = register();
        logIn(email);
        // The plan is chosen before its steps are answered, and createPlan then sends those
        // answers.
        AppModel.getInstance().setPlan(Plan.SPECIAL_K_CHALLENGE);
        Step.MEAL_TYPE.setActualAnswer(mealType);
        Step.START_DATE.setActualAnswer(start);
        // The createPlan reply is passed to setupPlanData, which stores the plan dates and meal
        // days read back in the tests.
        DataProvider.setupPlanData(json(call(h -> DataProvider.createPlan(Plan.SPECIAL_K_CHALLENGE, h))));
        return email;
    }
}
