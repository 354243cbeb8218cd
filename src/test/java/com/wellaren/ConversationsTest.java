/*
 * Drives the conversation inbox end to end against the local forum server. It checks listing,
 * refusal when signed out, reload and paging, starting a new conversation and opening one. Each
 * test signs in through the base class if it needs to, opens MainActivity in inbox mode and then
 * waits on the fragment's adapter.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;
import core.app.util.DateHelper;
import core.shared.data.forum.Conversation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConversationsTest extends ForumTestBase {
    /**
     * Launches MainActivity with the extra that makes it open the inbox instead of a topic list.
     */
    private MainActivity inbox() {
        Bundle extras = new Bundle();
        extras.putBoolean("ARG_CONVERSATIONS", true);
        return launch(extras);
    }

    private static ForumConversationBoxFragment box(MainActivity activity) {
        // The inbox is the activity's top fragment, found by the "MainFragment" tag.
        return (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    private static List<String> subjects(MainActivity activity, int count) throws InterruptedException {
        ForumConversationBoxFragment box = box(activity);
        // Waits for an exact count, so asking for 20 rows does not return early while the old 2
        // are still shown.
        waitFor(() -> box.adapter != null && box.adapter.getCount() == count);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < count; i++)
            subjects.add(box.adapter.getItem(i).title);
        return subjects;
    }

    @Test
    public void theInboxListsTheUsersConversations() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = inbox();
        // Rows are newest first, as the seed data gives them.
        assertEquals(Arrays.asList("Ad for the paper", "Meeting on Friday"), subjects(activity, 2));
        ListView list = activity.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two conversations fit in one page, so no loading footer is added.
        assertEquals(0, list.getFooterViewsCount());
        // The inbox hides the app bar's search field.
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar_search).getVisibility());

        View ad = box(activity).adapter.getView(0, null, list);
        assertEquals("chanda", text(ad, R.id.conversationauthor));
        assertEquals("Ad for the paper", text(ad, R.id.conversationtitle));
        // The expected date is built in the local zone and formatted with the same helper as the
        // row, so the test does not depend on the device's date format.
        Date time = Date.from(LocalDateTime.parse("2026-11-25T14:00").atZone(ZoneId.systemDefault()).toInstant());
        assertEquals(DateHelper.formatDate(appContext, time, TimeZone.getDefault()), text(ad, R.id.conversationtime));
        // The first row's icon view gets no image controller, while the second row's icon view
        // does.
        assertFalse(((SimpleDraweeView) ad.findViewById(R.id.usericon)).hasController());
        View meeting = box(activity).adapter.getView(1, null, list);
        assertEquals("alice", text(meeting, R.id.conversationauthor));
        assertTrue(((SimpleDraweeView) meeting.findViewById(R.id.usericon)).hasController());
    }

    @Test
    public void signedOutTheInboxShowsTheRefusalAndKeepsThePage() throws Exception {
        MainActivity activity = inbox();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
        // The refusal leaves pageIndex at -1 instead of moving it on to a page.
        assertEquals(-1, box(activity).pageIndex);
    }

    @Test
    public void refreshReloadsTheInbox() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = inbox();
        subjects(activity, 2);

        // A second client signs in as another user on the same server, apart from the app's own
        // session.
        ForumApi bob = new ForumApi("http://127.0.0.1:" + server.port() + "/");
        bob.action("login", ForumApi.bytes("bob"), ForumApi.bytes("secret2"));
        // 19 new conversations plus the 2 seeded ones make 21, one more than the first page holds.
        for (int i = 0; i < 19; i++)
            assertTrue(bob.action("new_conversation", new Object[]{ForumApi.bytes("alice")}, ForumApi.bytes("Lunch?"), ForumApi.bytes("At one.")).success);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Newest first, the first page of 20 is the 19 new ones and then "Ad for the paper", so
        // rows 18 and 19 are the last new one and that older one.
        assertEquals(Arrays.asList("Lunch?", "Ad for the paper"), subjects(activity, 20).subList(18, 20));
        // Refresh starts again from page 0.
        assertEquals(0, box(activity).pageIndex);

        // The inbox pages on after the reload; the footer is no conversation to open.
        ListView list = activity.findViewById(R.id.list);
        tapFooter(list);
        // The second page brings the oldest conversation, "Meeting on Friday", as row 21.
        assertEquals("Meeting on Friday", subjects(activity, 21).get(20));
    }

    @Test
    public void newConversationSignedOutOpensSignIn() throws Exception {
        MainActivity activity = inbox();
        // From target Android 9 on, a start from the application context needs a new task.
        appContext.getApplicationInfo().targetSdkVersion = 28;
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in screen is started from the application context, not from the activity.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(appContext).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newConversationIsSentAndTheInboxReloadsWithIt() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = inbox();
        subjects(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Fixes the request code the inbox uses for the new-conversation form.
        assertEquals(8, request.requestCode);

        // Robolectric does not start the requested activity itself, so the form is built from the
        // captured intent.
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.form_field1)).setText("bob, zed");
        ((EditText) form.findViewById(R.id.form_field2)).setText("Printing costs");
        ((EditText) form.findViewById(R.id.form_field3)).setText("Can we talk about the printing costs?");
        form.findViewById(R.id.form_submit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // One unknown name among the recipients makes the whole send fail, and the server's
        // message is shown.
        assertEquals("No such user: zed", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.form_field1)).setText("bob");
        form.findViewById(R.id.form_submit).performClick();
        waitFor(form::isFinishing);
        // Success ends the form with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        // Handing that result back to the inbox makes it reload, so the new conversation appears
        // first of 3.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Printing costs", subjects(activity, 3).get(0));
    }

    @Test
    public void tappingAConversationShowsItsMessages() throws Exception {
        signIn("alice", "secret1");
        MainActivity activity = inbox();
        subjects(activity, 2);
        ListView list = activity.findViewById(R.id.list);
        // Position and id count across the whole list view, header rows included; the assertion
        // below checks that position 2 reaches the second conversation.
        list.performItemClick(null, 2, 2);

        // Opening a conversation stores it in the shared forum session before the messages arrive.
        Conversation current = appContext.forumSession.currentConversation;
        assertEquals("Meeting on Friday", current.title);
        // The messages are shown in an AlertDialog's list, one "author: text" line each.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView messages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("alice: Shall we meet on Friday?", messages.getAdapter().getItem(0));
        assertEquals("bob: Yes, at noon.", messages.getAdapter().getItem(1));
    }
}
