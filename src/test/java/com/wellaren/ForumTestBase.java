/*
 * Runs a local forum server once per test class and sets the forum.url property to its address.
 * Before each test it reloads the seed data and routes AsyncTask work to a paused executor. With
 * that, background work runs only when settle or waitFor drives it, together with the main looper.
 * The helpers find rows and their positions in list views, open context menus, tap the paging
 * footer and sign in through the real sign-in screen. Subclasses share the server and the
 * appContext field.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.zambian.newspaper.combined.R;

import core.app.config.AppEnums;
import core.app.data.forum.ForumListItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ForumServer;

/**
 * Starts the forum server replacement on 127.0.0.1 and points the app at it; each test starts
 * from the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * Static so that one server instance serves every test in the class.
     */
    protected static ForumServer server;
    /**
     * Replaced before each test, so tasks left over from one test never run in the next.
     */
    private static PausedExecutorService backgroundTasks;
    protected ApplicationContext appContext;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed and the port actually used is read back through port().
        server = ForumServer.start(0, "stubs/seed.xml");
        // The property holds the server's real address, including the port chosen above.
        System.setProperty("forum.url", "http://127.0.0.1:" + server.port() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // Reloading the seed undoes what the previous test changed on the server.
        server.load("stubs/seed.xml");
        backgroundTasks = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the background tasks and the main looper until the condition holds, for at most ten
     * seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit, measured in wall-clock time, because replies come from the server on a
        // real socket.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Settling before each check lets work queued by the last step finish first.
            settle();
            if (condition.getAsBoolean())
                return;
            // Past the deadline the assertion throws, so a condition that never holds ends the
            // test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The pause gives the server's own thread time to answer before the next pass.
            Thread.sleep(20);
        }
    }

    protected static MainActivity launch(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        // setup runs the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static ForumTopicFragment topicFragment(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        // Topic lists live in a child fragment of the top "MainFragment".
        return (ForumTopicFragment) root.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    protected static Bundle extras(AppEnums.DisplayMode mode, String forumId) {
        Bundle extras = new Bundle();
        extras.putSerializable("ARG_DISPLAY_MODE", mode);
        extras.putString("ARG_FORUM_ID", forumId);
        return extras;
    }

    /**
     * The row view the list's adapter makes for the topic with this title.
     */
    protected static View row(ListView list, String title) {
        // getItemAtPosition uses the list's own positions, headers included, which match the
        // indexes of the list's adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ForumListItem && title.equals(((ForumListItem) item).title))
                return list.getAdapter().getView(i, null, list);
        }
        // Throws an AssertionError when no row has the title, so the test fails and names the
        // missing row.
        throw new AssertionError("no row " + title);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs the background tasks, and those their results start, until none is left.
     */
    protected static void settle() {
        do {
            // Idles the main looper first, so results posted by finished tasks are handled and can
            // queue new tasks.
            shadowOf(Looper.getMainLooper()).idle();
        } while (backgroundTasks.runAll() > 0);
    }

    /**
     * Long-presses the row with this title and returns the context menu that opens.
     */
    protected static AlertDialog contextMenu(ListView list, String title) throws InterruptedException {
        // The index among topic rows is shifted by the number of headers to give the list
        // position.
        int position = list.getHeaderViewsCount() + titles(list).indexOf(title);
        list.setSelection(position);
        // setSelection scrolls only at the next layout, so this waits until the row is on screen.
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Only visible rows have child views, numbered from the first visible position; if the
        // first visible is 3 and the row is at 5, it is child 2.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu is shown as a dialog, so the latest dialog is the one just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Scrolls the list to its end and taps the loading footer there before the next page arrives.
     * A finger's touch first puts the window in touch mode, as the system does.
     */
    protected static void tapFooter(ListView list) {
        // Selecting the row before last brings the footer, at position count - 1, onto the screen.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Checks that the footer really is the last visible child before it is tapped.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        // ensureTouchMode is called through reflection on the root view's parent.
        callInstanceMethod(list.getRootView().getParent(), "ensureTouchMode", ClassParameter.from(boolean.class, true));
        // x is the middle of the width; y is halfway between the footer's top and the list's
        // bottom, so with a top of 900 and a height of 1000 it is 950.
        int x = list.getWidth() / 2, y = (list.getChildAt(list.getChildCount() - 1).getTop() + list.getHeight()) / 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles one second so the tap's delayed handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Picks the item itemId from an open context menu; false when the menu does not show it.
     */
    protected static boolean pick(AlertDialog menu, int itemId) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu items are matched by id, since their order in the menu is not fixed here.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
                return items.performItemClick(null, i, i);
        }
        // false when no item has the id, which tests use to check an option is hidden.
        return false;
    }

    /**
     * The rows the list's adapter holds, headers and footers left out.
     */
    protected static List<ForumListItem> rows(ListView list) {
        List<ForumListItem> rows = new ArrayList<ForumListItem>();
        // A list that has no adapter yet gives an empty result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Header and footer entries are not ForumListItem, so they are skipped.
            if (list.getItemAtPosition(i) instanceof ForumListItem)
                rows.add((ForumListItem) list.getItemAtPosition(i));
        }
        return rows;
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (ForumListItem row : rows(list))
            titles.add(row.type == ForumListItem.ItemType.Forum ? row.forumName : row.title);
        return titles;
    }

    /**
     * Signs the configured module in through the sign-in screen.
     */
    protected void signIn(String userName, String password) throws InterruptedException {
        // Signs in for module id 1.
        Intent intent = new Intent(appContext, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((android.widget.EditText) activity.findViewById(R.id.form_field1)).setText(userName);
        ((android.widget.EditText) activity.findViewById(R.id.form_field2)).setText(password);
        // The toast count taken now lets a new refusal toast be told apart from older ones.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.form_submit).performClick();
        // Returns when sign-in succeeds and the screen finishes, or when a toast shows a refusal;
        // it does not check which of the two happened.
        waitFor(() -> activity.isFinishing() || ShadowToast.shownToastCount() > toasts);
    }
}
