/*
 * Checks each topic-list display mode against the seed data: subscribed, participated, unread,
 * started by, replied by and browsing one forum. It also covers subscribing and sharing from the
 * context menu and refresh clearing cached forums. Each test launches MainActivity with mode
 * extras built by the base class and waits until the topic fragment's list holds rows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.zambian.newspaper.combined.R;

import core.app.config.AppEnums;
import core.app.data.forum.ForumInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModesTest extends ForumTestBase {
    /**
     * User-based modes pass no forum id and name the user instead.
     */
    private static Bundle user(AppEnums.DisplayMode mode, String userName) {
        Bundle extras = extras(mode, null);
        extras.putString("ARG_USER_NAME", userName);
        return extras;
    }

    private static ListView loaded(MainActivity activity) throws InterruptedException {
        // The list is looked up inside the topic fragment, not the activity, since the activity
        // may hold more than one list.
        ListView list = topicFragment(activity).getView().findViewById(R.id.list);
        // Waits for at least one real row, so an empty or loading list is not mistaken for the
        // result.
        waitFor(() -> rows(list).size() > 0);
        return list;
    }

    private static void tap(ListView list, String title) {
        // Header rows come before the topics, so the list position is the title's index plus the
        // header count.
        int position = list.getHeaderViewsCount() + titles(list).indexOf(title);
        list.performItemClick(null, position, position);
    }

    @Test
    public void subscribedShowsTheForumsAboveTheTopics() throws Exception {
        signIn("alice", "secret1");
        // In subscribed mode the subscribed forums are listed before the subscribed topics.
        assertEquals(Arrays.asList("Politics", "Sports", "Chipolopolo match", "Water supply in Lusaka"),
                titles(loaded(launch(extras(AppEnums.DisplayMode.Subscribed, null)))));
    }

    @Test
    public void forumRowsOpenTheForumOrItsSubForums() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Subscribed, null));
        // A forum row without sub-forums opens that forum's topics, one topic here.
        tap(loaded(activity), "Politics");
        settle();
        assertEquals(Arrays.asList("Budget debate"), titles(loaded(activity)));

        // Back goes from the forum's topics to the subscribed list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        tap(loaded(activity), "Sports");
        settle();
        // A forum with sub-forums opens a browse fragment that lists them, under the same
        // "MainFragment" parent.
        ForumBrowseFragment browse = (ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment")
                .getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        ListView forums = (ListView) browse.getView();
        assertEquals(1, forums.getCount());
        assertEquals("Football", ((ForumInfo) forums.getItemAtPosition(0)).name);

        // Picking a sub-forum opens its topics and removes the browse fragment.
        forums.performItemClick(null, 0, 0);
        settle();
        assertEquals(Arrays.asList("Chipolopolo match"), titles(loaded(activity)));
        assertFalse(browse.isAdded());
    }

    @Test
    public void participatedListsTheTopicsTheUserPostedIn() throws Exception {
        // This mode works signed out, since the user is named in the extras.
        assertEquals(Arrays.asList("Chipolopolo match", "Power cuts schedule", "Water supply in Lusaka", "Report a typo", "Forum rules"),
                titles(loaded(launch(user(AppEnums.DisplayMode.Participated, "alice")))));
    }

    @Test
    public void unreadListsTheUnreadTopicsAndReadOnesAreDimmed() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Unread, null));
        // Only the first four rows are checked, in the server's order.
        assertEquals(Arrays.asList("Budget debate", "Olympics team", "Weekly news digest", "Bicycle for sale #23"),
                titles(loaded(activity)).subList(0, 4));

        // Browsing forum 10 shows read and unread topics together.
        ListView browse = loaded(launch(extras(AppEnums.DisplayMode.Browse, "10")));
        // A topic not in the unread list is drawn in the footer colour; an unread one keeps the
        // title colour.
        assertEquals(activity.getColor(R.color.theme_light_footer), ((TextView) row(browse, "New bus routes").findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.theme_light_title), ((TextView) row(browse, "Weekly news digest").findViewById(R.id.topictitle)).getCurrentTextColor());
    }

    @Test
    public void startedByAndRepliedByListTheWholeResult() throws Exception {
        ListView started = loaded(launch(user(AppEnums.DisplayMode.StartedBy, "alice")));
        assertEquals(Arrays.asList("Chipolopolo match", "Power cuts schedule", "Report a typo", "Forum rules"), titles(started));
        // No footer, since these modes get all their results in one response.
        assertEquals(0, started.getFooterViewsCount());
        assertEquals(Arrays.asList("Water supply in Lusaka"), titles(loaded(launch(user(AppEnums.DisplayMode.RepliedBy, "alice")))));
    }

    @Test
    public void anUnknownUserShowsTheServersMessageAndTheEmptyView() throws Exception {
        // The server's refusal for an unknown user is shown as a toast, and the list gives way to
        // the empty view.
        MainActivity activity = launch(user(AppEnums.DisplayMode.StartedBy, "zed"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No such user.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void subscribeAndUnsubscribeFromTheContextMenu() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "10"));
        ListView list = loaded(activity);
        AlertDialog menu = contextMenu(list, "Power cuts schedule");
        // Signed in, the menu offers Subscribe / unsubscribe and Share only.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        // Picking toggles the subscription for that topic.
        assertTrue(pick(menu, R.id.menu_toggle_subscribe));
        int position = list.getHeaderViewsCount() + titles(list).indexOf("Power cuts schedule");
        // Checked before settle, so the subscribed icon shows at once, before the server answers.
        assertEquals(View.VISIBLE, list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).getVisibility());
        settle();
        // This topic is already subscribed, so the same item unsubscribes it.
        assertTrue(pick(contextMenu(list, "Water supply in Lusaka"), R.id.menu_toggle_subscribe));
        settle();

        // The subscribed list now has the topic just subscribed and lacks the one just
        // unsubscribed.
        assertEquals(Arrays.asList("Politics", "Sports", "Chipolopolo match", "Power cuts schedule"),
                titles(loaded(launch(extras(AppEnums.DisplayMode.Subscribed, null)))));
    }

    @Test
    public void subscribingIsOfferedSignedInOnlyAndARefusalShowsTheMessage() throws Exception {
        ListView signedOut = loaded(launch(extras(AppEnums.DisplayMode.Browse, "10")));
        // Signed out, the menu has no subscribe item, so pick returns false.
        assertFalse(pick(contextMenu(signedOut, "Power cuts schedule"), R.id.menu_toggle_subscribe));

        signIn("alice", "secret1");
        ListView list = loaded(launch(extras(AppEnums.DisplayMode.Browse, "10")));
        // Reloading the seed after signing in makes the server answer the next request as signed
        // out.
        server.load("stubs/seed.xml");
        assertTrue(pick(contextMenu(list, "Power cuts schedule"), R.id.menu_toggle_subscribe));
        settle();
        // The refusal message from the server is shown as a toast.
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTitleAndAddressAndForumRowsAreNotShared() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Subscribed, null));
        ListView list = loaded(activity);
        assertTrue(pick(contextMenu(list, "Water supply in Lusaka"), R.id.menu_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic's address on the forum
        // server.
        assertEquals("Water supply in Lusaka\n\nhttp://127.0.0.1:" + server.port() + "/viewtopic?f=10&t=104", share.getStringExtra(Intent.EXTRA_TEXT));

        pick(contextMenu(list, "Sports"), R.id.menu_share);
        // A forum row starts no activity when Share is picked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refreshingSubscribedClearsTheCachedForums() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Subscribed, null));
        ListView list = loaded(activity);
        // Empties module 1's cached subscribed forums, so the rows seen after refresh come from
        // the server and not from that cache.
        appContext.forumManager.getModule(1).subscribedForums = new ArrayList<ForumInfo>();
        topicFragment(activity).onRefresh();
        waitFor(() -> rows(list).size() > 0);
        // After refresh the forum is back at the top of the list.
        assertEquals("Politics", titles(list).get(0));
    }
}
