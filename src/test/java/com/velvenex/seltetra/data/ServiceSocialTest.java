/*
 * Tests the news feed and friend calls of DataProvider for a newly registered, logged-in account
 * whose feed already holds friends' posts. The feed helper reads one page into NewsEntry objects.
 * The feed test checks ordering, the page count after posting, and the position of the new post.
 * The friend test pages through the friend list, reads friend info, sends a motivation that shows
 * up at the top of the feed, and removes a friend. State is shared across steps, so a removal or
 * post affects every later read in the same test.
 */
package com.velvenex.seltetra.data;

import com.velvenex.seltetra.models.AppModel;
import com.velvenex.seltetra.models.Friend;
import com.velvenex.seltetra.models.NewsEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.velvenex.seltetra.TestApp.call;
import static com.velvenex.seltetra.TestApp.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The news feed and friends through DataProvider, read as NewsFeedFragment and the friend screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSocialTest extends ServiceCalls {
    @Before
    public void setUp() throws Exception {
        reset();
        // Each test gets a new account that is logged in, so its own posts and motivations start
        // empty.
        logIn(register());
    }

    @Test
    public void feedPagingAndPostedMessage() throws Exception {
        // A page size of 100 fetches the whole feed at once.
        List<NewsEntry> before = feed(1, 100); // the friends' posts, newest first
        assertTrue(before.size() > 1);
        assertFalse(before.get(0).getIsSelf());
        assertTrue(before.get(0).getDatePosted().after(before.get(1).getDatePosted()));

        ok(call(h -> DataProvider.addFeedMessage(h, "Ate my vegetables")));
        JSONObject first = ok(call(h -> DataProvider.getNewsFeed(h, 1, 2)));
        // NewsFeedFragment keeps paging until this page
        assertEquals((before.size() + 2) / 2, first.getInt("TotalPages"));
        NewsEntry mine = NewsEntry.fromJSON(first.getJSONArray("NewsFeeds").getJSONObject(0));
        assertEquals("Ate my vegetables", mine.getMessage());
        assertTrue(mine.getIsSelf());
        assertEquals(AppModel.getProfileGuid(), mine.getAuthorGuid());
        assertTrue(Math.abs(System.currentTimeMillis() - mine.getDatePosted().getTime()) < 60000);
        // The new post now comes first, so the entry that was second moves to third place, the
        // first entry of page 2.
        assertEquals(before.get(1).getNewsId(), feed(2, 2).get(0).getNewsId());
    }

    @Test
    public void friendListInfoMotivateRemove() throws Exception {
        // FriendListFragment's handler, which pages until TotalPages
        JSONObject page = ok(call(h -> DataProvider.getFriendList(h, 1, 15)));
        // Two pages of 15 means 16 to 30 friends; the second page holds 2, so there are 17.
        assertEquals(2, page.getInt("TotalPages"));
        JSONArray list = page.getJSONArray("Friends");
        List<Friend> friends = new ArrayList<Friend>();
        for (int i = 0; i < list.length(); i++) {
            Friend friend = Friend.fromJSON(list.getJSONObject(i));
            // Each friend is saved so that getFriend below can find it by profile GUID.
            friend.save();
            friends.add(friend);
        }
        assertEquals(15, friends.size());
        JSONArray last = ok(call(h -> DataProvider.getFriendList(h, 2, 15))).getJSONArray("Friends");
        assertEquals(2, last.length());
        assertEquals("Nora Quinn", Friend.fromJSON(last.getJSONObject(1)).getName());
        // The first and third friends on the first page are used below.
        Friend dana = friends.get(0), lee = friends.get(2);
        assertNotNull(DataProvider.getFriend(dana.getProfileGuid()));

        // FeedTabActivity's friendInfoHandler; BadgeFragment matches the ids with the badges'
        Friend info = Friend.fromJSON(ok(call(h -> DataProvider.getFriendInfo(h, dana.getProfileGuid()))));
        assertEquals("Dana Reyes", info.getName());
        // Badge ids come back as strings, and the third friend has none.
        assertEquals(Arrays.asList("1", "2", "4"), info.getBadges());
        assertEquals(0, Friend.fromJSON(ok(call(h -> DataProvider.getFriendInfo(h, lee.getProfileGuid())))).getBadges().size());

        ok(call(h -> DataProvider.motivateFriend(h, dana.getProfileGuid(), DataProvider.MOTIVATION_TYPE_HIGH_FIVE)));
        // The motivation just sent becomes the newest feed entry, typed as a high five and naming
        // the friend.
        NewsEntry top = feed(1, 1).get(0);
        assertEquals(DataProvider.MOTIVATION_TYPE_HIGH_FIVE, top.getFeedType());
        assertTrue(top.getMessage(), top.getMessage().contains("Dana Reyes"));

        ok(call(h -> DataProvider.removeFriend(h, lee.getProfileGuid())));
        JSONArray after = ok(call(h -> DataProvider.getFriendList(h, 1, 20))).getJSONArray("Friends");
        // After removing one of 17 friends, 16 remain and fit on one page of 20.
        assertEquals(16, after.length());
        for (int i = 0; i < after.length(); i++) {
            assertNotEquals(lee.getProfileGuid(), Friend.fromJSON(after.getJSONObject(i)).getProfileGuid());
        }
        // A removed friend can no longer be motivated.
        assertNotEquals(1, call(h -> DataProvider.motivateFriend(h, lee.getProfileGuid(), DataProvider.MOTIVATION_TYPE_FIRE_UP)).what);
    }

    /**
     * Reads one page of the feed, asserting success, in the order the service returns it.
     */
    private static List<NewsEntry> feed(int page, int perPage) throws Exception {
        JSONArray entries = ok(call(h -> DataProvider.getNewsFeed(h, page, perPage))).getJSONArray("NewsFeeds");
        List<NewsEntry> list = new ArrayList<NewsEntry>();
        for (int i = 0; i < entries.length(); i++) list.add(NewsEntry.fromJSON(entries.getJSONObject(i)));
        return list;
    }
}
