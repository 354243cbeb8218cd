/*
 * Robolectric tests of signing in, posting a new topic, searching and opening a topic, each run
 * against the forum server held in the inherited server field and loaded with its seed data. A
 * test launches MainActivity or a forum screen through inherited helpers, waits until the list has
 * rows from the server, then taps views or menu items and checks the intents Robolectric records.
 * Robolectric only records activity starts, so a test that needs the next screen builds it itself
 * from the recorded intent. Signing in changes state in appContext.forumManager, and later
 * launches in the same test see that state.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.zambian.newspaper.combined.R;

import core.app.config.AppEnums;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class SignInNewTopicSearchTest extends ForumTestBase {
    /**
     * Reads the menu held by the toolbar view, where the tests look up the search and new-topic
     * items.
     */
    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Taps the app bar's search field, submits the query in the SearchView it expands and returns
     * the intent that starts ForumSearchActivity.
     */
    private Intent submitSearch(MainActivity activity, String query) {
        // The field must be visible before the tap; for a guest on a forum without guest search
        // the tests expect GONE instead.
        View searchField = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchField.getVisibility());
        searchField.performClick();
        // The tap must expand the search item's action view before its SearchView can take a
        // query; setQuery with true then submits it.
        assertTrue(menu(activity).findItem(R.id.menu_search).isActionViewExpanded());
        ((SearchView) menu(activity).findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        // The search screen is started from the application context, so the start is read from
        // that context's shadow rather than the activity's.
        Intent intent = shadowOf(appContext).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void signInWithTheRightPasswordOnly() throws Exception {
        // The server compares the password exactly and refuses with this text, which the app shows
        // as the latest toast; module 1 stays signed out.
        signIn("alice", "wrong");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(appContext.forumManager.getModule(1).isSignedIn());

        // With the right password the server sets a session cookie and module 1 reports signed in.
        signIn("alice", "secret1");
        assertTrue(appContext.forumManager.getModule(1).isSignedIn());
    }

    @Test
    public void newTopicSignedOutOpensSignInFromMenuAndButton() throws Exception {
        // Browse mode on forum "10" with no user signed in.
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "10"));
        waitFor(() -> rows(activity.findViewById(R.id.list)).size() > 0);
        // From target Android 9 on, a start from the application context needs a new task.
        appContext.getApplicationInfo().targetSdkVersion = 28;

        // Each getNextStartedActivity call removes the oldest recorded start, so the menu item and
        // the button are checked against one start each.
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(appContext).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(appContext).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTopicSignedInIsPostedAndTheListReloadsWithIt() throws Exception {
        // Signing in before the launch makes the button ask for the new-topic form rather than for
        // sign-in.
        signIn("bob", "secret2");
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "10"));
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);

        activity.findViewById(R.id.float_action_button).performClick();
        // The form is started for a result, so it is read from the activity's shadow; the forum id
        // travels as a string.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("10", request.intent.getStringExtra("ARG_FORUM_ID"));
        // Robolectric does not run the started activity, so the form is built here from the
        // recorded intent.
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.form_field1)).setText("Road works on Cairo Road");
        ((EditText) form.findViewById(R.id.form_field2)).setText("Expect delays all week.");
        // Submitting sends new_topic, which the server accepts only with a session; the form then
        // finishes with result code 1.
        form.findViewById(R.id.form_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // The form's result is not delivered by Robolectric either, so code 1 is handed to the
        // list activity, which reloads the forum: 7 rows become 8.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        waitFor(() -> rows(list).size() == 8);
        // The server stamps the new post with the current time and sorts by latest activity, so
        // the topic comes before the forum's older topics, with three rows left above it.
        assertEquals("Road works on Cairo Road", titles(list).get(3));
        View posted = row(list, "Road works on Cairo Road");
        assertEquals("bob", text(posted, R.id.topicauthor));
        // Posted today, so the row shows the time, not the date.
        assertTrue(text(posted, R.id.topictime).contains(":"));
    }

    @Test
    public void searchIsOfferedWhenSignedInOrAllowedForGuests() throws Exception {
        // The default mode, as a guest where the forum does not allow guest search: search and new
        // topic are both absent.
        MainActivity activity = launch(null);
        waitFor(() -> rows(activity.findViewById(R.id.list)).size() > 0);
        assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());
        // New topics belong to Browse mode only.
        assertFalse(menu(activity).findItem(R.id.menu_new_thread).isVisible());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.float_action_button)).isHidden());

        // A guest on a forum without guest search sees no search field either.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(appContext, MainActivity.class).putExtras(extras(AppEnums.DisplayMode.Browse, "10"))).setup();
        // The controller is kept so the test can drive this activity's lifecycle itself below.
        MainActivity browse = controller.get();
        waitFor(() -> rows(browse.findViewById(R.id.list)).size() > 0);
        assertEquals(View.GONE, browse.findViewById(R.id.app_bar_search).getVisibility());

        // Signed in on the screen the button opens, the same activity offers search on its return.
        browse.findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(appContext).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping, then restarting and resuming the same instance, mimics leaving for
        // the sign-in screen and returning; the menu must reflect the new sign-in.
        controller.pause().stop();
        signIn("alice", "secret1");
        controller.restart().resume();
        settle();
        assertTrue(menu(browse).findItem(R.id.menu_search).isVisible());
        // The query reaches ForumSearchActivity unchanged as ARG_SEARCH_QUERY.
        assertEquals("goat", submitSearch(browse, "goat").getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void guestsSearchWhereTheForumAllowsIt() throws Exception {
        // A temporary copy of the seed with guest search turned on; load replaces all server
        // state, sessions included, so no one is signed in afterwards.
        Path seed = Files.createTempFile("seed", ".xml");
        Files.writeString(seed, Files.readString(Paths.get("stubs/seed.xml")).replace("guest_search=\"false\"", "guest_search=\"true\""));
        server.load(seed.toString());
        // This first launch only serves to fetch the changed config from the server.
        ListView first = launch(null).findViewById(R.id.list);
        waitFor(() -> rows(first).size() > 0);
        // The config came with the first load, so the next topic list offers search.
        assertTrue(menu(launch(null)).findItem(R.id.menu_search).isVisible());

        // Opened directly with module id 1 and no session; the server answers a guest's search
        // only while guest_search is true and refuses it otherwise.
        Intent intent = new Intent(appContext, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "SALE #2");
        ListView list = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get().findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // The server lowercases the query and matches it as a substring of titles or post texts,
        // skipping deleted topics, so "sale #2" finds #2 as well as #20 to #23, latest activity
        // first.
        assertEquals(Arrays.asList("Bicycle for sale #23", "Bicycle for sale #22", "Bicycle for sale #21", "Bicycle for sale #20", "Bicycle for sale #2"), titles(list));
    }

    @Test
    public void aSubmittedQueryListsTheMatchingTopics() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = launch(null);
        waitFor(() -> rows(activity.findViewById(R.id.list)).size() > 0);
        // The intent recorded by submitSearch is replayed to build the search screen.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, submitSearch(activity, "WATER")).setup().get();
        ListView list = search.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // "WATER" matches regardless of case, in a title or any post's text; both matching topics
        // are listed by latest activity.
        assertEquals(Arrays.asList("Budget debate", "Water supply in Lusaka"), titles(list));
    }

    @Test
    public void tappingATopicOpensItsAddress() throws Exception {
        MainActivity activity = launch(extras(AppEnums.DisplayMode.Browse, "10"));
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        // performItemClick counts header views in its position, so the title's index in titles()
        // is shifted by them.
        int position = list.getHeaderViewsCount() + titles(list).indexOf("Water supply in Lusaka");
        list.performItemClick(list.getChildAt(position), position, position);

        // The tap records topic 104 as the session's current item and opens its web address in a
        // view intent.
        assertEquals("104", appContext.forumSession.currentItem.topicId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address joins the server's base with the forum and topic ids; the port changes
        // between runs, so it is read from the server.
        assertEquals("http://127.0.0.1:" + server.port() + "/viewtopic?f=10&t=104", view.getDataString());
    }
}
