/*
 * Robolectric tests of the topic list in MainActivity: which topics appear and in what order, how
 * each row renders the server's fields, paging with a footer row, error and refresh handling,
 * hiding the toolbar and button while scrolling, and theme colours. Each test launches the
 * activity through inherited helpers against the forum server in the inherited server field, waits
 * until rows arrive, then reads the views. Expected values follow the server's seed data, and row
 * times are compared through date(), so they do not depend on the machine's zone.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.wellaren.activity.MainActivity;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.zambian.newspaper.combined.R;

import core.app.config.AppEnums;
import core.app.util.ColorHelper;
import core.app.util.DateHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class TopicListTest extends ForumTestBase {
    /**
     * Parses a seed time such as 2026-11-05T11:00 in the system zone, as the server does for
     * posts, and formats it with the app's own DateHelper, so the expected text follows the test
     * machine's zone and locale.
     */
    private static String date(String time) {
        Date date = Date.from(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant());
        return DateHelper.formatDate(org.robolectric.RuntimeEnvironment.getApplication(), date, TimeZone.getDefault());
    }

    @Test
    public void startShowsTheLatestTopics() throws Exception {
        // The default mode lists the latest topics across all forums.
        MainActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // Deleted topics are left out of this list by the server; a full first page is 20 rows.
        assertEquals(20, rows(list).size());
        // Newest activity first, mixing topics from different forums.
        assertEquals(Arrays.asList("Chipolopolo match", "Budget debate", "Olympics team", "Power cuts schedule"), titles(list).subList(0, 4));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void browseShowsAnnouncementsThenStickiesReversedThenTopics() throws Exception {
        ListView list = launch(extras(AppEnums.DisplayMode.Browse, "10")).findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // The deleted sticky is skipped; the deleted topic stays, struck through.
        assertEquals(Arrays.asList("Forum rules", "Report a typo", "Weekly news digest", "Power cuts schedule",
                "New bus routes", "Spam post", "Water supply in Lusaka"), titles(list));
        // All of forum 10 arrives in one load, so no footer for a further page is added.
        assertEquals(0, list.getFooterViewsCount());

        View water = row(list, "Water supply in Lusaka");
        assertEquals("Chanda Mwale", text(water, R.id.topicauthor));
        // The reply count is the number of posts minus the first, so a topic with three posts
        // shows 2; views and likes come straight from the seed.
        assertEquals("2", text(water, R.id.reply_num));
        assertEquals("120", text(water, R.id.view_num));
        assertEquals("4", text(water, R.id.like_num));
        // This is the first post's time.
        assertEquals(date("2026-11-05T11:00"), text(water, R.id.topictime));
        // The server cuts the first post's text to 100 characters; this one is shorter, so it
        // arrives whole.
        assertEquals("Is anyone else without water since Monday?", text(water, R.id.shortcontent));
        assertEquals(0, ((TextView) water.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(View.VISIBLE, water.findViewById(R.id.breaker).getVisibility());

        View bus = row(list, "New bus routes");
        assertEquals("bob", text(bus, R.id.topicauthor));
        // A closed topic shows the close mark, hides the reply count and like icon, and uses the
        // second breaker instead of the first.
        assertEquals(View.VISIBLE, bus.findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, bus.findViewById(R.id.reply_num).getVisibility());
        assertEquals(View.GONE, bus.findViewById(R.id.like_icon).getVisibility());
        assertEquals(View.GONE, bus.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, bus.findViewById(R.id.breaker2).getVisibility());
        // The server omits icon_url when the author's icon is empty, and the avatar then gets no
        // image controller; the announcement's author has an icon, so its avatar gets one.
        assertFalse(((SimpleDraweeView) bus.findViewById(R.id.usericon)).hasController());

        View rules = row(list, "Forum rules");
        // An announcement shows its own mark and not the sticky mark.
        assertEquals(View.VISIBLE, rules.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.GONE, rules.findViewById(R.id.topic_sticky).getVisibility());
        assertTrue(((SimpleDraweeView) rules.findViewById(R.id.usericon)).hasController());
        assertEquals(View.VISIBLE, row(list, "Weekly news digest").findViewById(R.id.topic_sticky).getVisibility());
        assertTrue((((TextView) row(list, "Spam post").findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAShortOne() throws Exception {
        // Forum 14 holds 23 topics: the first load brings 20 and adds a footer row for the next
        // page.
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "14"));
        ListView first = activity.findViewById(R.id.list);
        waitFor(() -> rows(first).size() > 0);
        assertEquals(20, rows(first).size());
        assertEquals(1, first.getFooterViewsCount());

        // The footer is no topic to open. Leaving for another forum before the page arrives, and
        // coming back, still lets the next page load.
        tapFooter(first);
        // Leaves for forum 10 while the footer's page is pending; pressing back returns to forum
        // 14.
        topicFragment(activity).navigateToForum(1L, "10", "-1");
        settle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        // The list is looked up again after returning; selecting the second-last row scrolls near
        // its end and asks for the next page.
        ListView list = activity.findViewById(R.id.list);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> rows(list).size() > 20);
        // The second load brings only the last three topics, fewer than a page, so the footer
        // goes; the server's page() clips an end past the list, so start 20 and last 39 over 23
        // topics give subList(20, 23).
        assertEquals(23, rows(list).size());
        // Index 22 is the last row and the oldest topic, since lists run newest first.
        assertEquals("Bicycle for sale #1", titles(list).get(22));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndARefreshLoadsPageZero() throws Exception {
        // The port is kept so that the restarted server answers at the address the app was given.
        int port = server.port();
        server.stop();
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "14"));
        ListView list = activity.findViewById(R.id.list);
        // With the server stopped the load fails; the app shows its standard error toast and the
        // empty view, and hides the list.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A new server on the kept port, loaded from the seed again.
        server = stubs.ForumServer.start(port, "stubs/seed.xml");
        // The fragment's refresh is called directly; the reload starts at page 0 and again shows
        // 20 rows with a footer.
        topicFragment(activity).onRefresh();
        waitFor(() -> rows(list).size() > 0);
        assertEquals(20, rows(list).size());
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void refreshFromTheMenuReloadsFromPageZero() throws Exception {
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "14"));
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // Scrolling near the end loads the next page, taking the list from 20 to 23 rows.
        list.setSelection(list.getCount() - 2);
        waitFor(() -> rows(list).size() == 23);

        // Back at the top, the reload shows page 0 and paging starts again.
        list.setSelection(0);
        // The refresh comes from the options menu item rather than a pull.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> rows(list).size() == 20);
        // The newest bicycle topic heads a list of 20 again, so the reload began with page 0
        // instead of appending.
        assertEquals("Bicycle for sale #23", titles(list).get(0));
        // Paging works again after the refresh, so the paging position was reset as well.
        list.setSelection(list.getCount() - 2);
        waitFor(() -> rows(list).size() == 23);
    }

    private static void release(View view) {
        // Sends only a finger-up event at (10, 10), with down time and event time both now; the
        // checks below read the toolbar and button after this release.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void scrollingUpHidesTheToolbarAndButtonAndDownShowsThem() throws Exception {
        // Forum 14's 20 rows give the list enough length to scroll.
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "14"));
        ListView list = activity.findViewById(R.id.list);
        FloatingActionButton button = activity.findViewById(R.id.float_action_button);
        waitFor(() -> rows(list).size() > 0);
        assertFalse(button.isHidden());

        // Selecting row 8 scrolls the list; the test waits until that row is the first visible
        // one.
        list.setSelection(8);
        waitFor(() -> list.getFirstVisiblePosition() == 8);
        release(list);
        MultiSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Scrolled away from the top, a pull scrolls the list instead of refreshing.
        assertTrue(swipe.canChildScrollUp());
        assertFalse(activity.isToolbarShown());
        // The toolbarObserver on the app context holds the same flag as the activity.
        assertFalse(appContext.toolbarObserver.toolbarShown);
        assertTrue(button.isHidden());

        // Back at the top a pull refreshes again, and the toolbar and button return.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        release(list);
        assertFalse(swipe.canChildScrollUp());
        assertTrue(activity.isToolbarShown());
        assertTrue(appContext.toolbarObserver.toolbarShown);
        assertFalse(button.isHidden());
    }

    /**
     * Browses a forum and checks a row title's, the list background's and the button's colours.
     */
    private void assertThemeColours(int title, int background, int button) throws Exception {
        // Forum 10 has the announcement row whose title colour is checked.
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "10"));
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        assertEquals(activity.getColor(title), ((TextView) row(list, "Forum rules").findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(activity.getColor(background), ((ColorDrawable) activity.findViewById(R.id.swipe_container).getBackground()).getColor());
        // getColorNormal gives a colour int, so the expected button colour is passed as a literal
        // ARGB value rather than as a resource id.
        assertEquals(button, ((FloatingActionButton) activity.findViewById(R.id.float_action_button)).getColorNormal());
    }

    @Test
    public void lightThemeColours() throws Exception {
        // Without a qualifier the default, light resources apply.
        assertThemeColours(R.color.theme_light_title, R.color.main_background_light, 0xFF1E88E5);
    }

    @Test
    public void theActionBarsContrastColourPicksTheIconTint() {
        // ColorHelper takes a colour string and returns black or white for content drawn on it;
        // the action bar's configured colour gets black.
        assertEquals(Color.BLACK, ColorHelper.getContrastColor(appContext.getString(R.string.action_bar_bg_color)));
        assertEquals(Color.WHITE, ColorHelper.getContrastColor("#212121"));
    }

    @Test
    @Config(qualifiers = "night")
    public void darkThemeColours() throws Exception {
        // Under the night qualifier getColor resolves the same resource ids to their night values,
        // while the button's expected colour is a fixed literal.
        assertThemeColours(R.color.theme_dark_title, R.color.main_background_dark, 0xFFFF7043);
    }
}
