/*
 * Reaches the login screen through the splash in setUp. The first test opens the terms page from
 * the privacy text and checks the web view loaded the program's terms URL. The second logs in an
 * account with a two-week plan. On each of the manage-plan screen's five tabs, it clicks the info
 * icon and checks the help screen's title bar and header. The TabShadows classes in Config are
 * installed for the tab screen.
 */
package com.velvenex.seltetra.activities;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltetra.R;
import com.velvenex.seltetra.TabShadows;
import com.velvenex.seltetra.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The terms of use from the login screen, and the help screen of each of the plan's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class,
        TabShadows.RealTabSpec.class, TabShadows.TabActivityManager.class})
public class TermsAndHelpTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        login = TestApp.launch(AccountFlow.route());
    }

    @Test
    public void termsLoadTheProgramsTermsUrl() {
        AccountFlow.click(login, R.string.login_text_privacy);
        TermsOfUseActivity terms = TestApp.launch(TestApp.nextStartedActivity());
        WebView browser = terms.findViewById(R.id.browser);
        // This is the URL SplashRoutingTest expects as AppModel's terms URL: the service's image
        // URL plus /terms.html.
        assertEquals(TestApp.service.getImageUrl() + "/terms.html", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void infoButtonOpensEachTabsHelp() throws Exception {
        String email = AccountFlow.accountWithChallenge();
        TestApp.logIn(login, email, AccountFlow.PASSWORD);
        ManagePlanActivity plan = TestApp.launch(TestApp.nextStartedActivity());

        // Each row pairs a tab's expected title-bar text with its help header, and the row index
        // is the tab index.
        int[][] texts = {{R.string.my_special_k, R.string.about_home}, {R.string.progress, R.string.about_progress},
                {R.string.shopping_title, R.string.about_shopping}, {R.string.recent_entries, R.string.about_recent_entries},
                {R.string.profile, R.string.profile_title}};
        for (int tab = 0; tab < texts.length; tab++) {
            // The tab is switched before each click, so the info icon opens that tab's help.
            plan.getTabHost().setCurrentTab(tab);
            plan.findViewById(R.id.iv_info).performClick();
            Activity help = TestApp.launch(TestApp.nextStartedActivity());
            assertEquals(help.getString(texts[tab][0]), ((TextView) help.findViewById(R.id.tv_titleBar)).getText().toString());
            assertEquals(help.getString(texts[tab][1]), ((TextView) help.findViewById(R.id.tv_headerTitle)).getText().toString());
        }
    }
}
