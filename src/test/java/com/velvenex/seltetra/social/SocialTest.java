/*
 * Tests the news feed (tab 3) and profile (tab 4) of the plan host under Robolectric, each test
 * starting from a new account. signIn registers and makes the plan through DataProvider, logs out,
 * then signs in through LoginActivity and keeps the launched host in plan. The tabs load their
 * lists page by page on DataProvider.WorkerThread threads, so tests poll with TestApp.waitUntil
 * and use repliesDelivered to let every outstanding reply arrive. Rows are read from the adapter
 * behind each list's header and footer. The profile id in AppModel is the one shared setting a
 * helper changes, to make the service refuse a page.
 */
package com.velvenex.seltetra.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;
import com.velvenex.seltetra.activities.LoginActivity;
import com.velvenex.seltetra.activities.ManagePlanActivity;
import com.velvenex.seltetra.activities.manage.feed.FeedTabActivity;
import com.velvenex.seltetra.activities.manage.profile.ProfileTabActivity;
import com.velvenex.seltetra.app.SKDYPApplication;
import com.velvenex.seltetra.data.DataProvider;
import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Badge;
import com.velvenex.seltetra.models.CallResult;
import com.velvenex.seltetra.models.enums.MealType;
import com.velvenex.seltetra.models.enums.Plan;
import com.velvenex.seltetra.models.enums.Step;
import com.seltetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.velvenex.seltetra.TestApp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed and profile tabs of plan management, for a new account signed in from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class SocialTest {
    // PASSWORD serves both registration and the later login. DANA is the friend GUID the tests
    // motivate and remove; the service's messages name that friend Dana Reyes.
    private static final String PASSWORD = "social123", DANA = "8c1e6f1a-0000-4000-8000-000000000001";
    // Set by signIn; every test uses it to switch tabs or reach tab activities.
    private ManagePlanActivity plan;

    @Before
    public void setUp() throws Exception {
        // Only the reset is shared; each test signs in itself.
        TestApp.reset();
    }

    @Test
    public void newsFeedPagesShowsPrefixesFirstVisitMessageOnceAndOpensAFriend() throws Exception {
        signIn();
        // Thirteen high fives add that many feed entries, enough for the feed to run past its
        // first page.
        for (int i = 0; i < 13; i++) {
            assertEquals(1, call(h -> DataProvider.motivateFriend(h, DANA, DataProvider.MOTIVATION_TYPE_HIGH_FIVE)).what);
        }
        FeedTabActivity feed = feedTab();
        ListView list = (ListView) feed.findViewById(R.id.list);
        // The first page shows 15 entries, and a first visit shows the welcome message.
        assertEquals(15, rows(list).size());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.ll_firstTimeMessage).getVisibility());

        // Selecting the row just above the footer asks for the next page; a count of 18 is 16
        // entries plus the header and footer that rows() leaves out.
        list.setSelection(list.getCount() - 2);
        TestApp.waitUntil(() -> list.getCount() == 18);
        List<View> rows = rows(list);
        // Page 1 with room for 16 gives the same entries, in service order, to compare with rows
        // 13 to 15.
        JSONArray entries = json(call(h -> DataProvider.getNewsFeed(h, 1, 16))).getJSONArray("NewsFeeds");
        for (int i = 13; i < 16; i++) {
            JSONObject entry = entries.getJSONObject(i);
            Calendar posted = Calendar.getInstance(), now = Calendar.getInstance();
            // The posted time is the first run of digits in JSONPostedDate, read as epoch
            // milliseconds.
            posted.setTimeInMillis(Long.parseLong(entry.getString("JSONPostedDate").replaceAll("\\D*(\\d+).*", "$1")));
            boolean today = posted.get(Calendar.YEAR) == now.get(Calendar.YEAR) && posted.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
            // Each row's message is the entry's message, a space, a line break, then "Today" for
            // the current calendar day or the date as M/d/y otherwise.
            assertEquals(entry.getString("Message") + " \n" + (today ? "Today" : new SimpleDateFormat("M/d/y").format(posted.getTime())),
                    text(rows.get(i), R.id.item_message));
        }
        assertEquals("Went for a long walk.", entries.getJSONObject(13).getString("Message"));
        assertEquals("Sam Okafor", text(rows.get(15), R.id.item_title));

        // Leaving for tab 0 and coming back makes the feed read its first page again. The scroll
        // comes while that read is under way, and the count settles at 17: one page of 15 plus
        // header and footer.
        plan.getTabHost().setCurrentTab(0);
        plan.getTabHost().setCurrentTab(3);
        list.scrollListBy(list.getHeight()); // while the feed is read again
        TestApp.waitUntil(() -> list.getCount() == 17);
        // The welcome message shows only on the first visit.
        assertEquals(View.GONE, feed.findViewById(R.id.ll_firstTimeMessage).getVisibility());
        // seconds after it was posted, the user's latest entry is still "just now"
        assertEquals("Pat Lane gave Dana Reyes a high five! \nJust now", text(rows(list).get(0), R.id.item_message));

        // Tapping the author name on row 14 opens that friend's detail on flipper page 1; back
        // returns to the list on page 0.
        rows(list).get(14).findViewById(R.id.item_title).performClick();
        TestApp.waitUntil(() -> ((ViewFlipper) feed.findViewById(R.id.vf_flip)).getDisplayedChild() == 1);
        View detail = feed.findViewById(R.id.frag_friendDetailFragment);
        assertEquals("Dana Reyes", text(detail, R.id.tv_headerTitle));
        assertEquals("3", text(detail, R.id.tv_badgeAmount));
        feed.onBackPressed();
        assertEquals(0, ((ViewFlipper) feed.findViewById(R.id.vf_flip)).getDisplayedChild());
    }

    @Test
    public void shareSignsInOnceSavesTheLoginAndPostsTheEntry() throws Exception {
        signIn();
        assertEquals(1, call(h -> DataProvider.motivateFriend(h, DANA, DataProvider.MOTIVATION_TYPE_FIRE_UP)).what);
        FeedTabActivity feed = feedTab();
        List<View> rows = rows((ListView) feed.findViewById(R.id.list));
        // Row 1's share button is hidden; row 0 holds the entry just posted.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.bt_fbShare).getVisibility());
        SKDYPApplication app = (SKDYPApplication) feed.getApplication();
        // No Facebook session exists before the first share.
        assertFalse(app.getFacebookAccount().isSessionValid());

        // The log is cleared so that only this test's share dialogs are counted.
        ShadowLog.clear();
        // The first share signs in and saves the access token in the app's private preferences,
        // where it must equal the session's token.
        rows.get(0).findViewById(R.id.bt_fbShare).performClick();
        String token = feed.getSharedPreferences("Kellogs", Context.MODE_PRIVATE).getString("access_token", null);
        assertEquals(app.getFacebookAccount().getAccessToken(), token);
        assertTrue(app.getFacebookAccount().isSessionValid());
        // A second share reuses that session: the token stays the same.
        rows.get(0).findViewById(R.id.bt_fbShare).performClick();
        assertEquals(token, app.getFacebookAccount().getAccessToken());
        // Each share writes one "dialog feed" log line naming the entry, so two shares give two
        // lines.
        int posts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
            if (item.msg.startsWith("dialog feed") && item.msg.contains("name=Pat Lane fired up Dana Reyes!")) posts++;
        }
        assertEquals(2, posts);
    }

    @Test
    public void friendListPagesOpensAFriendAndShowsTheNoFriendsPage() throws Exception {
        signIn();
        ProfileTabActivity profile = profileTab();
        ListView list = (ListView) profile.findViewById(R.id.lv_friendsList);
        assertEquals("Friends", text(profile.findViewById(R.id.frag_friendListFragment), R.id.tv_titleBar));
        // The friend list also pages by 15; scrolling near its end loads two more, for 17 rows.
        assertEquals(15, rows(list).size());
        list.setSelection(list.getCount() - 2);
        TestApp.waitUntil(() -> rows(list).size() == 17);
        List<View> rows = rows(list);
        assertEquals("Lee Marsh", text(rows.get(2), R.id.item_title));
        assertEquals("Nora Quinn", text(rows.get(16), R.id.item_title));
        // Row 1 opens Sam Okafor's detail, with the goal shown as its subtitle.
        rows.get(1).performClick();
        View detail = profile.findViewById(R.id.frag_friendDetailFragment);
        assertEquals("Sam Okafor", text(detail, R.id.tv_headerTitle));
        assertEquals("Lose 15 lbs before the reunion", text(detail, R.id.tv_headerSubtitle));

        // Every friend is removed through the service. Going back reloads the list, which then
        // flips to its second page, the empty state with its own title and text.
        for (String guid : friendGuids()) assertEquals(1, call(h -> DataProvider.removeFriend(h, guid)).what);
        profile.onBackPressed();
        View friendList = profile.findViewById(R.id.frag_friendListFragment);
        TestApp.waitUntil(() -> ((ViewFlipper) friendList.findViewById(R.id.vf_friendList)).getDisplayedChild() == 1);
        assertEquals("No Friends Yet", text(friendList, R.id.tv_titleBar));
        assertEquals("Invite friends to cheer each other on.", text(friendList, R.id.tv_headerTitle));
    }

    @Test
    public void friendDetailMotivatesTheFriendAndRemovesThemAfterAsking() throws Exception {
        signIn();
        ProfileTabActivity profile = profileTab();
        ListView list = (ListView) profile.findViewById(R.id.lv_friendsList);
        // Row 0 is Dana Reyes, whose detail offers the two motivation buttons.
        rows(list).get(0).performClick();
        View detail = profile.findViewById(R.id.frag_friendDetailFragment);
        assertEquals("Fit into my race shorts", text(detail, R.id.tv_headerSubtitle));
        assertEquals("Cheer on Dana Reyes's progress", text(detail, R.id.tv_motivationHeader));
        // Each tap shows a dialog, and the test waits for it to close before going on; the feed
        // then lists the fire-up above the high five.
        detail.findViewById(R.id.iv_highFive).performClick();
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.iv_fireUp).performClick();
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Pat Lane fired up Dana Reyes!", "Pat Lane gave Dana Reyes a high five!"), feedMessages().subList(0, 2));

        // Removal asks first; only the positive button goes on to remove.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.it_remove_friend));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove this friend?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After removal the tab returns to page 0 and reloads the list, now led by Sam Okafor with
        // 15 rows, and the service no longer lists DANA.
        TestApp.waitUntil(() -> ((ViewFlipper) profile.findViewById(R.id.vf_flip)).getDisplayedChild() == 0 && rows(list).size() == 15
                && text(rows(list).get(0), R.id.item_title).equals("Sam Okafor"));
        assertFalse(friendGuids().contains(DANA));

        // Replies that come after the tab has gone, its fragments detached, are dropped.
        Fragment fragment = profile.getSupportFragmentManager().findFragmentById(R.id.frag_friendDetailFragment);
        // The detail fragment is captured before the profile tab is destroyed. Its motivateHandler
        // and removeFriendHandler are then handed a what-1 message directly; the test passes as
        // long as handling them throws nothing.
        plan.getLocalActivityManager().destroyActivity(ManagePlanActivity.PROFILE_TAG, true);
        for (String name : new String[]{"motivateHandler", "removeFriendHandler"}) {
            Handler late = ReflectionHelpers.getField(fragment, name);
            late.handleMessage(Message.obtain(late, 1));
        }
    }

    @Test
    public void badgesShowEarnedApartMarkThemReadAndOpenTheirDetail() throws Exception {
        signIn();
        // The profile tab's counter shows one unread badge right after sign-in.
        TextView unread = (TextView) plan.getTabWidget().findViewWithTag(ManagePlanActivity.PROFILE_TAG).findViewById(R.id.tab_badge_amt);
        assertEquals("1", unread.getText().toString());
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(1, call(h -> DataProvider.motivateFriend(h, DANA, DataProvider.MOTIVATION_TYPE_HIGH_FIVE)).what);

        ProfileTabActivity profile = profileTab();
        ViewGroup holder = (ViewGroup) profile.findViewById(R.id.frag_badgeFragment).findViewById(R.id.badge_holder);
        // The seven badges sit in rows of four, so the holder has two rows, of 4 and 3; opening
        // the tab clears the unread counter.
        TestApp.waitUntil(() -> holder.getChildCount() == 2 && unread.getVisibility() == View.GONE);
        assertEquals(4, ((ViewGroup) holder.getChildAt(0)).getChildCount());
        assertEquals(3, ((ViewGroup) holder.getChildAt(1)).getChildCount());
        // Names are drawn either black or in the grey 0xffd2d2d1; badge(holder, 4), the
        // Cheerleader badge, is row 1, column 0.
        assertEquals(Color.BLACK, badgeName(holder, 0).getCurrentTextColor());
        assertEquals("Cheerleader", badgeName(holder, 4).getText().toString());
        assertEquals(Color.BLACK, badgeName(holder, 4).getCurrentTextColor());
        assertEquals(0xffd2d2d1, badgeName(holder, 1).getCurrentTextColor());
        // Viewing the badges marks them read: none stays unread, and every badge's read status now
        // equals its earned status.
        assertEquals(0, DataProvider.getUnreadBadgeCount());
        for (Badge badge : DataProvider.getAllBadges()) assertEquals(badge.getEarnedStatus(), badge.getReadStatus());
        // The image must have loaded before it is tapped.
        TestApp.waitUntil(() -> ((ImageView) badge(holder, 1).findViewById(R.id.badge_img)).getDrawable()
                instanceof BitmapDrawable);

        // Badge 1 opens its detail, and the detail's name keeps the badge's grey.
        badge(holder, 1).findViewById(R.id.badge_img).performClick();
        View detail = profile.findViewById(R.id.frag_badgeDetailFragment);
        assertEquals("First Entry", text(detail, R.id.badge_detail_name));
        assertEquals("Logged a first journal entry.", text(detail, R.id.badge_desc));
        assertEquals(0xffd2d2d1, ((TextView) detail.findViewById(R.id.badge_detail_name)).getCurrentTextColor());
        profile.onBackPressed();

        // The friend's badges open from the badge count on Dana Reyes's detail; they reuse the
        // same badge-detail view, now headed with the friend's name.
        rows((ListView) profile.findViewById(R.id.lv_friendsList)).get(0).performClick();
        profile.findViewById(R.id.frag_friendDetailFragment).findViewById(R.id.tv_badgeAmount).performClick();
        ViewGroup friendHolder = (ViewGroup) profile.findViewById(R.id.frag_friendBadgeFragment).findViewById(R.id.badge_holder);
        assertEquals(Color.BLACK, badgeName(friendHolder, 3).getCurrentTextColor());
        assertEquals(0xffd2d2d1, badgeName(friendHolder, 4).getCurrentTextColor());
        badge(friendHolder, 3).findViewById(R.id.badge_img).performClick();
        assertEquals("Dana Reyes", text(detail, R.id.tv_headerTitle));
        assertEquals("Swapper", text(detail, R.id.badge_detail_name));
        assertEquals(Color.BLACK, ((TextView) detail.findViewById(R.id.badge_detail_name)).getCurrentTextColor());
        // Back from the friend's badge detail lands on flipper page 2, the friend's badge page.
        profile.onBackPressed();
        assertEquals(2, ((ViewFlipper) profile.findViewById(R.id.vf_flip)).getDisplayedChild());
    }

    @Test
    public void failedFeedAndFriendPagesAreAskedForAgainOnScroll() throws Exception {
        signIn();
        // Thirteen extra entries give the feed a second page to refuse and then load.
        for (int i = 0; i < 13; i++) {
            assertEquals(1, call(h -> DataProvider.motivateFriend(h, DANA, DataProvider.MOTIVATION_TYPE_HIGH_FIVE)).what);
        }
        ListView feedList = (ListView) feedTab().findViewById(R.id.list);
        scrollPastRefusal(feedList);
        scrollPastRefusal((ListView) profileTab().findViewById(R.id.lv_friendsList));
    }

    @Test
    public void scrollingTheReloadingFriendListAndLateRepliesKeepTheAppUp() throws Exception {
        signIn();
        ProfileTabActivity profile = profileTab();
        ListView friendList = (ListView) profile.findViewById(R.id.lv_friendsList);
        rows(friendList).get(0).performClick();
        // Going back from the detail reloads the list, and the scroll happens while that reload
        // runs.
        profile.onBackPressed(); // the list is read again
        friendList.scrollListBy(friendList.getHeight());
        TestApp.waitUntil(() -> rows(friendList).size() == 15);

        feedTab();
        // Switching away and back makes the feed read again, and the feed tab is destroyed before
        // that read answers. repliesDelivered then lets the reply arrive after the tab is gone;
        // the same is done for the profile tab, and the test passes if nothing throws.
        plan.getTabHost().setCurrentTab(0);
        plan.getTabHost().setCurrentTab(3); // the feed is read again
        // each tab goes while its list is asked for again
        plan.getLocalActivityManager().destroyActivity(ManagePlanActivity.FEED_TAG, true);
        repliesDelivered();
        rows(friendList).get(0).performClick();
        profile.onBackPressed();
        plan.getLocalActivityManager().destroyActivity(ManagePlanActivity.PROFILE_TAG, true);
        repliesDelivered();
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishNamesOnlyTheUsersOwnEntriesTu() throws Exception {
        signIn();
        List<View> rows = rows((ListView) feedTab().findViewById(R.id.list));
        JSONArray entries = json(call(h -> DataProvider.getNewsFeed(h, 1, 15))).getJSONArray("NewsFeeds");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Under the Spanish locale, entries with IsSelf are titled "Tú", and all others keep
            // the author's full name.
            assertEquals(entry.getBoolean("IsSelf") ? "T\u00fa" : entry.getString("AuthorFullName"), text(rows.get(i), R.id.item_title));
        }
    }

    /** Scrolls to the list's end while the service refuses the next page, then again once it answers, and waits for that page. */
    private static void scrollPastRefusal(ListView list) {
        // Keeps the real profile id and the row count from before the refusal.
        int profileId = AppModel.getInstance().getUserData().getProfileId(), count = list.getCount();
        // With -1 in place, selecting near the end asks for the next page; repliesDelivered lets
        // that reply be handled before the id is restored.
        AppModel.getInstance().getUserData().setProfileId(-1);
        list.setSelection(count - 2);
        repliesDelivered();
        AppModel.getInstance().getUserData().setProfileId(profileId);
        // Selecting the same position again must ask for the page once more; the wait passes only
        // once rows have been added.
        list.setSelection(count - 2);
        TestApp.waitUntil(() -> list.getCount() > count);
    }

    /** Waits until every service call has answered and its reply has been handled. */
    private static void repliesDelivered() {
        // Waits for every DataProvider worker thread to end, then runs the main looper so the
        // replies they posted are handled; idling first could miss replies that are posted later.
        TestApp.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataProvider.WorkerThread));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a new account and makes its plan through the app's calls, then signs in from the app's start. */
    private void signIn() throws Exception {
        String email = "social" + System.nanoTime() + "@example.com";
        // Registers as Pat Lane, the name the feed messages show.
        JSONObject user = json(call(h -> DataProvider.registerUser(h, "Pat", "Lane", email, PASSWORD, false)));
        // The profile id is on the model before createPlan is called.
        AppModel.getInstance().getUserData().setProfileId(user.getInt("ProfileId"));
        AppModel.getInstance().setPlan(Plan.SPECIAL_K_CHALLENGE);
        Step.MEAL_TYPE.setActualAnswer(MealType.ON_THE_GO);
        Step.START_DATE.setActualAnswer(new Date());
        assertEquals(1, call(h -> DataProvider.createPlan(Plan.SPECIAL_K_CHALLENGE, h)).what);
        // Clearing the model and logging out makes the launcher open LoginActivity, so sign-in
        // goes through the app's own screen.
        AppModel.getInstance().resetData();
        AppModel.logout();

        TestApp.startFromLauncher();
        Activity login = TestApp.launch(TestApp.nextStartedActivity());
        assertTrue(login instanceof LoginActivity);
        // Login waits until seven badges are stored, the seven the badge test lays out in rows of
        // four and three.
        TestApp.waitUntil(() -> DataProvider.getAllBadges().size() == 7);
        TestApp.logIn(login, email, PASSWORD);
        // After logIn, the next started activity is launched as the plan host.
        plan = TestApp.launch(TestApp.nextStartedActivity());
    }

    // Selects tab 3 and waits for more than two list rows, meaning a page has loaded besides the
    // header and footer.
    private FeedTabActivity feedTab() {
        plan.getTabHost().setCurrentTab(3);
        FeedTabActivity feed = (FeedTabActivity) plan.getLocalActivityManager().getActivity(ManagePlanActivity.FEED_TAG);
        TestApp.waitUntil(() -> ((ListView) feed.findViewById(R.id.list)).getCount() > 2);
        return feed;
    }

    // Selects tab 4 and waits the same way for the friend list's first page.
    private ProfileTabActivity profileTab() {
        plan.getTabHost().setCurrentTab(4);
        ProfileTabActivity profile = (ProfileTabActivity) plan.getLocalActivityManager().getActivity(ManagePlanActivity.PROFILE_TAG);
        TestApp.waitUntil(() -> ((ListView) profile.findViewById(R.id.lv_friendsList)).getCount() > 2);
        return profile;
    }

    /** The list's entry rows as its adapter draws them, without the shadow header and footer. */
    private static List<View> rows(ListView list) {
        // An empty list is returned while the list has no adapter yet.
        List<View> rows = new ArrayList<View>();
        if (list.getAdapter() == null) return rows;
        // The wrapped adapter holds only the entries. Views are built anew with no recycled view,
        // so rows off screen are included too.
        ListAdapter entries = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < entries.getCount(); i++) rows.add(entries.getView(i, null, list));
        return rows;
    }

    // Badges sit in rows of four: index 5 is row 1, column 1.
    private static View badge(ViewGroup holder, int i) {
        return ((ViewGroup) holder.getChildAt(i / 4)).getChildAt(i % 4);
    }

    private static TextView badgeName(ViewGroup holder, int i) {
        return (TextView) badge(holder, i).findViewById(R.id.badge_name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Asks for page 1 with room for 100 friends and returns their GUIDs in service order.
    private static List<String> friendGuids() throws Exception {
        JSONArray friends = json(call(h -> DataProvider.getFriendList(h, 1, 100))).getJSONArray("Friends");
        List<String> guids = new ArrayList<String>();
        for (int i = 0; i < friends.length(); i++) guids.add(friends.getJSONObject(i).getString("FriendProfileGuid"));
        return guids;
    }

    // The messages of the feed's first 15 entries, newest first as the service sends them.
    private static List<String> feedMessages() throws Exception {
        JSONArray feed = json(call(h -> DataProvider.getNewsFeed(h, 1, 15))).getJSONArray("NewsFeeds");
        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < feed.length(); i++) messages.add(feed.getJSONObject(i).getString("Message"));
        return messages;
    }

    // Parses the JSON text that a reply carries under CallResult.MESSAGE_JSON.
    private static JSONObject json(Message reply) throws Exception {
        return new JSONObject(reply.getData().getString(CallResult.MESSAGE_JSON));
    }
}
