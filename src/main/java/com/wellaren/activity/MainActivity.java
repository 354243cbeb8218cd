/*
 * Hosts the forum's main screen. onCreate copies the launch extras into a Bundle, fills in
 * defaults for the module and display mode, and adds either the conversation box or
 * ForumRootFragment under the tag MainFragment. The two listener callbacks receive the user's
 * picks from those fragments. A picked topic opens in a browser through openTopic, which reads
 * forumSession.currentItem. A picked conversation is fetched on a background task and shown in a
 * dialog. hideToolbar and showToolbar slide the toolbar and keep toolbarShown in step for
 * isToolbarShown, and onActivityResult passes request 8 on to the fragment found by the
 * MainFragment tag.
 */
package com.wellaren.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;
import core.app.config.AppEnums;
import core.app.data.forum.ForumListItem;
import core.app.support.BackgroundTask;
import core.app.util.ErrorLogger;

import java.util.List;

/**
 * The launcher. Shows the forum's topic list, or the inbox when the intent's ARG_CONVERSATIONS is
 * true. The other extras become the fragment's arguments: ARG_MODULE_ID (default: the configured
 * module), ARG_DISPLAY_MODE (default: Timeline), ARG_FORUM_ID, ARG_USER_NAME, ARG_USER_ID.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * Cast from getApplicationContext() in onCreate, before the callbacks below can use it.
     */
    private ApplicationContext appContext;
    private Toolbar toolbar;
    /**
     * Set before the animation starts, so it reads as hidden while the slide is still running.
     */
    private boolean toolbarShown = true;

    /**
     * Holds the topic list and, above it, the forum browser that navigateToForum opens.
     */
    public static class ForumRootFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_root, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // After a restore, the child fragment manager has already re-created the topic
            // fragment, and adding another would stack a second copy.
            if (savedInstanceState != null)
                return;

            Fragment fragment = new ForumTopicFragment();
            // The root's own arguments, the bundle built in MainActivity.onCreate, pass through to
            // the topic list unchanged.
            fragment.setArguments(getArguments());
            // The tag ForumTopicFragment is what ForumBrowseFragment.openForum looks up in its
            // parent manager to reach this list.
            getChildFragmentManager().beginTransaction().add(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The theme color is a string, and Color.parseColor throws IllegalArgumentException on one
        // it cannot parse.
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeColors().ActionBarBgColor));
        setSupportActionBar(toolbar);
        // On a restore, the fragment manager re-creates MainFragment itself, so only a fresh start
        // adds one.
        if (savedInstanceState != null)
            return;

        // Copying the extras keeps the defaults below out of the intent itself, and with no extras
        // the fragment still gets a non-null bundle.
        Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        // The integer resource is stored widened to a long, and a value the caller supplied is
        // kept as it is.
        if (!args.containsKey("ARG_MODULE_ID"))
            args.putLong("ARG_MODULE_ID", getResources().getInteger(R.integer.forum_module_id));
        if (!args.containsKey("ARG_DISPLAY_MODE"))
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.DisplayMode.Timeline);

        // getBoolean gives false when ARG_CONVERSATIONS is absent, so the topic list is the
        // default.
        Fragment fragment = args.getBoolean("ARG_CONVERSATIONS") ? new ForumConversationBoxFragment() : new ForumRootFragment();
        fragment.setArguments(args);
        // As the primary navigation fragment, the root pops its own back stack on Back.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment, "MainFragment").setPrimaryNavigationFragment(fragment).commit();
    }

    /**
     * Rebuilds the options menu on coming back to the front, so that it sees a sign-in made on
     * another screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        invalidateOptionsMenu();
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Moving up by the toolbar's bottom edge carries it fully above the top. The listener
        // passed, even null, replaces the one from the previous call, because the view's animator
        // is shared.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener).start();
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        // A translation of 0 returns the toolbar to its layout position.
        toolbar.animate().translationY(0).setListener(listener).start();
    }

    /**
     * ForumConversationBoxFragment starts the new-conversation screen through this activity with
     * request 8, so its result is handed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MainFragment is the tag onCreate gave the root. When the root is the topic list, the
        // result is not passed on.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the topic stored in forumSession.currentItem on the forum's web site.
     */
    public static void openTopic(Context context, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        ForumListItem item = appContext.forumSession.currentItem;
        // The URL is built from the module url, forumId and topicId only: a module url ending in a
        // slash, forum 3 and topic 42 give that url followed by viewtopic?f=3&t=42.
        String url = ForumApi.getTopicUrl(appContext.forumManager.getModule(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        // ACTION_VIEW hands the URL to whatever app handles it, and startActivity throws
        // ActivityNotFoundException if none does.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /**
     * Reads the conversation's messages and shows them under forumSession.currentConversation's
     * title.
     */
    @Override
    public void onConversationSelected(final Long moduleId, final String conversationId) {
        // The network call runs in doInBackground, and onPostExecute runs on the main thread,
        // where the dialog can be built.
        new BackgroundTask<Void, Void, ForumApi.Result<List<String>>>() {
            @Override
            protected ForumApi.Result<List<String>> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.getConversation(moduleId, conversationId);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    // null marks a thrown failure, which onPostExecute shows as the standard error
                    // message.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ForumApi.Result<List<String>> result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(appContext.forumSession.currentConversation.title);
                if (result != null && result.success)
                    dialog.setItems(result.data.toArray(new String[0]), null);
                else
                    dialog.setMessage(result != null && result.message != null ? result.message : getString(R.string.standard_error_message));
                dialog.show();
            }
        }.execute();
    }
}
