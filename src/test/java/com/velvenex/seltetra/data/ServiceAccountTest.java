/*
 * Exercises DataProvider's account and content calls against the service and reads each reply the
 * way the app's screens do. Each call goes through TestApp.call, which hands a handler to the
 * DataProvider method and returns the resulting Message. The ok helper from ServiceCalls asserts
 * success and parses the reply as a JSON object. The tests cover program info and stored content,
 * registering with an address already in use, login and failed login, password reminders, names
 * outside Latin-1, and a badge earned by posting a feed message. setUp resets the app state before
 * each test.
 */
package com.velvenex.seltetra.data;

import android.os.Message;

import com.velvenex.seltetra.models.ActivityType;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.velvenex.seltetra.TestApp.call;
import static com.velvenex.seltetra.TestApp.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Program info, content, accounts and badges through DataProvider, read as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountTest extends ServiceCalls {
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void programInfoAndContent() throws Exception {
        // SplashActivity's handler
        JSONObject info = ok(call(DataProvider::getProgramInfo));
        assertEquals(0, info.getJSONArray("CritCommMessages").length());
        // The program details sit three objects deep in the reply, under ProgramInfoResult and
        // then ResultPackets.
        JSONObject program = info.getJSONObject("ProgramInfoResult").getJSONObject("ResultPackets").getJSONObject("Program");
        AppModel.getInstance().setProgramInfo(program.getString("AgeCopy"), program.getInt("MinimumAge"),
                program.getString("TermsAndConditions"));
        assertEquals(18, AppModel.getInstance().getMinimumAge());
        assertTrue(AppModel.getInstance().getTermsUrl().startsWith("http"));

        // loadContent saves badges, emotions, activity types and event types locally, so the
        // lookups below read rows saved just now.
        loadContent();
        assertEquals(7, DataProvider.getAllBadges().size());
        // getBadgeInArray looks a badge up by its id, as it does later with getId(), so 1 here is
        // an id, not a list index.
        assertEquals("Plan Starter", Badge.getBadgeInArray(DataProvider.getAllBadges(), 1).getName());
        assertEquals("Kind of", ActivityType.getById(2).getSubtitle());
        // Event types are keyed by their id as a string.
        assertEquals("Reunion", AppModel.getInstance().getEventTypes().get("2"));
    }

    @Test
    public void registerLogInWrongPasswordForgotPassword() throws Exception {
        String email = register();
        // The profile id stored by register is kept to check that logging in returns the same
        // account.
        int profileId = AppModel.getInstance().getUserData().getProfileId();

        // RegisterActivity shows the reply's FriendlyDescription when the address is taken
        Message again = call(h -> DataProvider.registerUser(h, email, email, email, PASSWORD, false));
        // These tests treat a what of 1 as success, as the password reminder check below does, so
        // any other value counts as a refusal.
        assertNotEquals(1, again.what);
        // Removing the square brackets turns the single-packet array into one JSON object that can
        // be parsed directly.
        String packets = again.getData().getString(CallResult.MESSAGE_JSON).replace("[", "").replace("]", "");
        assertEquals("An account already uses this email address.", new JSONObject(packets).optString("FriendlyDescription"));

        JSONObject login = logIn(email);
        assertEquals(profileId, AppModel.getInstance().getUserData().getProfileId());
        assertFalse(AppModel.getProfileGuid().isEmpty());
        // logIn stores LastUpdateTimestamp as the sync date; a value 30 seconds from now passes
        // the one-minute check.
        long synced = AppModel.getInstance().getUserData().getLastSyncDate().getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - synced) < 60000);
        // Because MealPlan is null for an account without a plan, logIn did not call syncUserData.
        assertTrue(login.isNull("MealPlan")); // LoginBaseActivity goes on to plan selection

        Message wrong = call(h -> DataProvider.userLogin(h, email, "wrong-password"));
        assertNotEquals(1, wrong.what);
        // A wrong password must not be flagged as a connectivity problem, which keeps bad
        // credentials apart from a network failure.
        assertFalse(wrong.getData().getBoolean(DataProvider.DATA_CONNECTIVITY_ISSUE));

        assertEquals(1, call(h -> DataProvider.passwordRemind(h, email)).what);
        // Prefixing "nobody" gives an address that was never registered, so the reminder fails.
        assertNotEquals(1, call(h -> DataProvider.passwordRemind(h, "nobody" + email)).what);
    }

    @Test
    public void namesOutsideLatin1ArriveAsTyped() throws Exception {
        // nanoTime makes the address unique on each run, so registration never meets an existing
        // account.
        String email = "st" + System.nanoTime() + "@example.com";
        // Both names hold characters outside Latin-1, and the login reply must return them
        // unchanged.
        ok(call(h -> DataProvider.registerUser(h, "\u0141ucja", "\u0110uri\u0107", email, PASSWORD, false)));
        JSONObject login = logIn(email);
        assertEquals("\u0141ucja \u0110uri\u0107", login.getString("FirstName") + " " + login.getString("LastName"));
    }

    @Test
    public void badgesAndUserBadges() throws Exception {
        loadContent();
        logIn(register());
        // This reply is a bare JSON array, so it is parsed from json() without ok, and the call's
        // success is not asserted.
        JSONArray all = new JSONArray(json(call(DataProvider::getBadges)));
        assertEquals(7, all.length());
        assertEquals("Sharer", Badge.fromJSON(all.getJSONObject(5)).getName());

        // A new account starts with no earned badges.
        assertEquals(0, userBadges().length());
        // Posting the first feed message earns exactly one badge, with id 6.
        ok(call(h -> DataProvider.addFeedMessage(h, "First post")));
        JSONArray earned = userBadges();
        assertEquals(1, earned.length());
        assertEquals(6, Badge.fromJSON(earned.getJSONObject(0)).getId());

        // ProfileTabActivity marks the local copies earned
        ArrayList<Badge> local = DataProvider.getAllBadges();
        Badge badge = Badge.getBadgeInArray(local, Badge.fromJSON(earned.getJSONObject(0)).getId());
        badge.setEarnedStatus(true);
        // update stores the earned flag, so the count and unread list read back from DataProvider
        // below include this badge.
        badge.update();
        assertEquals(1, DataProvider.getEarnedBadgeCount());
        assertEquals(6, DataProvider.getUnreadUserBadges().get(0).getId());
    }

    private static JSONArray userBadges() throws Exception {
        return ok(call(DataProvider::getUserBadges)).getJSONArray("Badges");
    }
}
