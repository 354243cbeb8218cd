/*
 * Shows one forum module's topics as a paged, pull-to-refresh card list. The list can be a single
 * forum, subscriptions, unread, participated, timeline, search results, or one user's started or
 * replied topics. LoadTopicsTask fetches one page at a time in the background and turns the
 * topics, plus subscribed forums on the first Subscribed page, into ForumListItem rows for
 * TopicAdapter. The fields page, moreAvailable, loading and loadTask are shared by the scroll
 * listener, the refresh paths and the task, and they decide when the next page is requested.
 * Scrolling up or down hides or shows the floating button and the host toolbar. Taps open a topic
 * through the host activity or push another fragment into the parent fragment's container, and a
 * context menu subscribes to or shares a topic.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;
import core.app.config.AppEnums;
import core.app.data.forum.ForumInfo;
import core.app.data.forum.ForumListItem;
import core.app.data.forum.ForumModule;
import core.app.data.forum.ForumTopic;
import core.app.support.BackgroundTask;
import core.app.support.ColorShade;
import core.app.support.MenuTint;
import core.app.util.ColorHelper;
import core.app.util.DateHelper;
import core.app.util.DisplayUtils;
import core.app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Registers itself as the search box's query and close listener, the swipe layout's refresh
 * listener and the observable list's scroll callbacks, so all of these events land in the methods
 * below.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    private ApplicationContext appContext;

    /**
     * Key of the forum module whose topics are shown; read from the arguments in onActivityCreated
     * and passed to every forumManager call.
     */
    private long moduleId;
    /**
     * Module descriptor looked up from moduleId; its sign-in, read-status and search abilities
     * drive row colours, menu items and the button's target screen.
     */
    private ForumModule forum;
    /**
     * Chooses which forumManager query LoadTopicsTask runs; only Browse shows the new-thread item
     * and the floating button.
     */
    private AppEnums.DisplayMode displayMode;
    private String userName;
    private String userId;
    /**
     * Set only when the arguments carry ARG_FORUM_ID; in the other modes it may stay null and is
     * still passed on to the new-topic screen.
     */
    private String forumId;
    /**
     * Search text used only in Search mode.
     */
    private String searchQuery;
    private TextView emptyView;
    private View headerView;
    /**
     * Number of list header views, 0 or 1. ListView positions include the header, so callers
     * subtract this value to get an adapter position and add it back to find the row's child view.
     */
    private int headerCount;
    private ObservableListView listView;
    private FloatingActionButton actionButton;
    /**
     * Loading row at the list bottom; inflated once in onActivityCreated, removed when the last
     * page arrives and added again by each refresh.
     */
    private View footerView;
    private TopicAdapter topicAdapter;

    private SearchView searchView;
    private MenuItem menuSearch = null;
    private OnTopicSelectedListener topicListener;
    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Created on the thread that builds the fragment and used only to end the swipe spinner after
     * a delay.
     */
    private final Handler handler = new Handler();

    /**
     * False once a short page or a non-paged mode shows that nothing more can be fetched; the
     * scroll listener then stops asking for pages.
     */
    private boolean moreAvailable = true;
    /**
     * True from a load task's onPreExecute until its onPostExecute, so scrolling to the end cannot
     * start a second overlapping load.
     */
    private boolean loading = false;
    /**
     * Index of the last page that loaded; -1 means nothing is loaded yet, so the next request asks
     * for page 0.
     */
    private int page = -1;
    /**
     * Page size sent to the server and also the end-of-data test: a page shorter than this sets
     * moreAvailable to false.
     */
    private int pageSize = 20;
    /**
     * Current or last load task. Null means no load has ever started, and onActivityCreated uses
     * that to decide whether to fetch or only rebind the existing adapter.
     */
    private LoadTopicsTask loadTask;
    /**
     * Non-null only when the host is MainActivity; only then does scrolling show or hide the
     * shared toolbar.
     */
    private MainActivity mainActivity;
    /**
     * Becomes true in onCreateOptionsMenu when the mode is Browse; the scroll handler only moves
     * the floating button when it is set.
     */
    private boolean fabEnabled = false;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Reacts only when a touch ends. UP (content moving up) hides the button and the toolbar, DOWN
     * shows them, and any other state changes nothing. Each is done only when the current state
     * differs, so the toolbar observer is told about real changes only.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabEnabled && !actionButton.isHidden()) {
                actionButton.hide(true);
            }

        } else if (scrollState == ScrollState.DOWN) {
            if (fabEnabled && actionButton.isHidden()) {
                actionButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarObserver.onToolbarHidden();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarObserver.onToolbarShown();
                }
            }
        }
    }

    /**
     * Loads the page after the current one. doInBackground fills the fields below and
     * onPostExecute reads them on the UI thread, so each instance is run once and a new one is
     * made for every page.
     */
    private class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

        private List<ForumTopic> stickyTopics;
        private List<ForumTopic> announcementTopics;
        private List<ForumTopic> topics;
        private List<ForumInfo> forums;
        /**
         * Changed only by the StartedBy and RepliedBy queries, which return a status and message.
         * The Boolean result tells something else: false means doInBackground caught an exception.
         */
        public boolean success = true;
        public String errorMessage;

        /**
         * Setting loading here blocks the scroll listener until onPostExecute clears it. The
         * full-screen progress bar appears only while the list is still empty, so paging further
         * shows just the footer row.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            if (topicAdapter == null || topicAdapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... args) {
            try {

                // page is -1 after a fresh start or refresh, so the first request is page 0; after
                // three pages page is 2 and this asks for 3.
                int pageIndex = page + 1;

                // Sync forum if necessary
                if (forum.config == null)
                    appContext.forumManager.loadConfig(moduleId);
                // The forum tree is loaded once per module. The manager is initialised with the
                // categories and forums URLs first, but only if that has not happened yet.
                if (forum.forumTree == null) {
                    if (!appContext.forumManager.isInitialized()) {
                        String categoriesUrl = appContext.urlProvider.getCategoriesUrl(forum);
                        String forumsUrl = appContext.urlProvider.getForumsUrl(forum);
                        appContext.forumManager.initialize(categoriesUrl, forumsUrl);
                    }
                    appContext.forumManager.loadForums(moduleId);
                }


                // On page 0 of a forum, sticky ("TOP") and announcement ("ANN") topics are fetched
                // as well, so they are merged ahead of the regular page in onPostExecute; later
                // pages fetch only regular topics.
                if (displayMode == AppEnums.DisplayMode.Browse) {
                    if (pageIndex == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "");
                } else if (displayMode == AppEnums.DisplayMode.Subscribed) {
                    // Subscribed forums are refreshed and read only with page 0, so the forum rows
                    // appear once at the top and are not repeated on later pages.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndex, pageSize);
                    if (pageIndex == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == AppEnums.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);
                } else if (displayMode == AppEnums.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == AppEnums.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == AppEnums.DisplayMode.StartedBy) {
                    // This query takes no page index and returns the whole list at once, so
                    // moreAvailable is cleared and the scroll listener never asks again. A null
                    // result leaves topics null, which onPostExecute shows as an empty list.
                    ForumApi.TopicListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    moreAvailable = false;
                } else if (displayMode == AppEnums.DisplayMode.RepliedBy) {
                    ForumApi.TopicListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    moreAvailable = false;
                } else if (displayMode == AppEnums.DisplayMode.Search) {
                    // Search results page the same way as the other modes, using the query from
                    // the arguments.
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any failure in the calls above ends the task with false; onPostExecute then
                // shows the generic error toast.
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Cleared before the attachment check, so loading does not stay stuck at true when
                // the fragment has been detached.
                loading = false;
                // When the fragment is no longer attached, its views and string resources may not
                // be usable, so the result is dropped and page stays unchanged.
                if (!isAdded())
                    return;

                // A failure reported by the server: its message is toasted if there is one. Rows
                // already shown stay visible, so a failed later page does not blank the list.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                    if (topicAdapter != null && topicAdapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgress();
                    return;
                }

                // Reached when doInBackground caught an exception. Unlike the branch above, this
                // hides the list even when earlier pages are loaded.
                if (result == null || result == false) {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                    return;
                }

                // Nothing came back. page is not advanced, so the next attempt asks for the same
                // page again.
                if (topics == null && forums == null) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                    return;
                }

                // page advances only after data arrived; from -1 it becomes 0, which the page-0
                // steps below depend on.
                page++;

                // Each merged topic is inserted at index 0, which reverses its group's order, and
                // announcements go in after stickies. Stickies S1,S2 and announcement A1 give
                // A1,S2,S1 followed by the regular topics. Deleted entries are skipped and every
                // kept entry is flagged for its row icon.
                if (page == 0) {
                    if (stickyTopics != null && stickyTopics.size() > 0) {
                        for (ForumTopic topic : stickyTopics) {
                            if (topic.isDeleted)
                                continue;

                            topic.isSticky = true;
                            topics.add(0, topic);
                        }
                    }

                    if (announcementTopics != null && announcementTopics.size() > 0) {
                        for (ForumTopic topic : announcementTopics) {
                            if (topic.isDeleted)
                                continue;

                            topic.isAnnouncement = true;
                            topics.add(0, topic);
                        }
                    }
                }

                // Forum rows always come before topic rows in one page's batch.
                ArrayList<ForumListItem> items = new ArrayList<ForumListItem>();
                if (forums != null && forums.size() > 0) {
                    for (ForumInfo forum : forums) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Forum;
                        item.forumId = forum.forumId;
                        item.forumName = forum.name;
                        item.hasNewPost = forum.hasNewPost;
                        items.add(item);
                    }
                }

                // Copies every topic field the row view or the context menu reads into a flat list
                // item, so the adapter holds one item type for both forums and topics.
                for (ForumTopic topic : topics) {
                    ForumListItem item = new ForumListItem();
                    item.type = ForumListItem.ItemType.Topic;
                    item.forumId = topic.forumId;
                    item.topicId = topic.topicId;
                    item.title = topic.title;
                    item.isSticky = topic.isSticky;
                    item.isAnnouncement = topic.isAnnouncement;
                    item.isClosed = topic.isClosed;
                    item.isDeleted = topic.isDeleted;
                    item.replyCount = topic.replyCount;
                    item.hasNewPost = topic.hasNewPost;
                    item.viewCount = topic.viewCount;
                    item.authorName = topic.authorName;
                    item.authorDisplayName = topic.authorDisplayName;
                    item.authorLogin = topic.authorLogin;
                    item.likeCount = topic.likeCount;
                    item.postDate = topic.postDate;
                    item.lastReplyDate = topic.lastReplyDate;
                    item.shortContent = topic.shortContent;
                    item.iconUrl = topic.iconUrl;
                    item.isSubscribed = topic.isSubscribed;
                    item.canSubscribe = topic.canSubscribe;
                    item.canClose = topic.canClose;
                    item.canDelete = topic.canDelete;
                    item.canStick = topic.canStick;
                    item.canMove = topic.canMove;
                    item.canApprove = topic.canApprove;
                    item.isApproved = topic.isApproved;
                    items.add(item);
                }

                // The adapter is built on the first successful page, with the card layout picked
                // by the current theme. Later pages are appended with addAll so rows already shown
                // keep their positions.
                if (topicAdapter == null) {
                    if (appContext.themeManager.isDarkTheme())
                        topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                    else
                        topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                    listView.setAdapter(topicAdapter);

                } else {
                    topicAdapter.addAll(items);
                    // Covers a list view that was rebuilt while the adapter survived, for example
                    // after returning from the back stack.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(topicAdapter);

                }

                // The size includes the stickies and announcements merged on page 0. With pageSize
                // 20, 12 regular topics plus 8 stickies still count as a full page, while 12
                // topics alone end the paging.
                if (topics.size() < pageSize) {
                    moreAvailable = false;
                }

                // Removing the loading footer shows the user the end of the list; the refresh
                // paths add it back when they reset paging.
                if (!moreAvailable) {
                    listView.removeFooterView(footerView);
                }

                // Visibility follows the adapter's whole content, not just this page, so a short
                // last page still leaves earlier rows visible.
                if (topicAdapter == null || topicAdapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After a fresh first page the list scrolls to the first row below the spacer
                // header.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                fadeOutProgress();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Flips the subscription of one topic row. The position is an adapter position, with the
     * header already subtracted by the caller.
     */
    private class SubscribeTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
        private int position;
        private ForumListItem item;

        public SubscribeTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The progress bar is shown on every subscribe request, even when rows are already on
            // screen.
            showProgress();

            try {
                // The item is read on the UI thread before the work starts; forum rows and missing
                // items cannot be subscribed, so cancel(false) asks the task not to continue.
                item = topicAdapter.getItem(position);

                if (item == null
                        || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumApi.ActionResult doInBackground(Void... arg0) {
            try {

                // The item's flag is flipped before the request so that rows redrawn from the
                // adapter show the new state at once, matching the icon toggleSubscribe already
                // changed. onPostExecute does not touch the flag.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(final ForumApi.ActionResult result) {

            // The progress bar fades out whether the call succeeded or not.
            fadeOutProgress();

            // A null result means the call threw. A server message is preferred when one exists,
            // and otherwise the generic error string is shown.
            if (result == null || result.success == false) {
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds list items to card views, with one layout for forum rows and another for topic rows.
     * Colours depend on the theme and on each item's read state.
     */
    private class TopicAdapter extends ArrayAdapter<ForumListItem> {
        private int itemLayoutRes;
        private LayoutInflater inflater;
        private ApplicationContext appContext;

        public TopicAdapter(Context context, int layoutRes, List<ForumListItem> list, int itemLayoutRes) {
            super(context, layoutRes, list);
            // Keeps the application context, so the adapter holds no reference to the activity;
            // the inflater and theme lookups go through it.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayoutRes = itemLayoutRes;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The item type's ordinal picks the view type, so ListView recycles forum cards only into
         * forum rows and topic cards only into topic rows. Each value returned here must be below
         * getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            ForumListItem item = ForumTopicFragment.this.topicAdapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Two kinds of rows are built by LoadTopicsTask: Forum and Topic.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries a ViewHolder of the matching kind because the
            // view types keep the two kinds apart; only a new view is inflated and given a holder.
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder viewHolder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme())
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        viewHolder = new ViewHolder();
                        viewHolder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);
                        viewHolder.forumName = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = ForumTopicFragment.this.topicAdapter.getItem(position);

                    viewHolder.forumName.setText(item.forumName);

                    // A forum is drawn in the bright title colour unless the module tracks read
                    // status, the user is signed in and the forum has no new posts. Only when all
                    // three hold does it switch to the dimmer footer colour. A signed-out user
                    // therefore always sees bright rows.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            viewHolder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));

                    } else {
                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        else
                            viewHolder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));

                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        else
                            viewHolder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    ViewHolder viewHolder;
                    if (convertView == null) {
                        // The topic card layout was chosen by theme when the adapter was created,
                        // so it is not rechecked here.
                        convertView = inflater.inflate(itemLayoutRes, null, false);

                        viewHolder = new ViewHolder();
                        viewHolder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
                        viewHolder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
                        viewHolder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        viewHolder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        viewHolder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
                        viewHolder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        viewHolder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        viewHolder.viewNum = (TextView) convertView.findViewById(R.id.view_num);
                        viewHolder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        viewHolder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        viewHolder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        viewHolder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
                        viewHolder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                        viewHolder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
                        viewHolder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        viewHolder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        viewHolder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        viewHolder.closedIcon = (ImageView) convertView.findViewById(R.id.close);
                        viewHolder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        viewHolder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = ForumTopicFragment.this.topicAdapter.getItem(position);
                    // The same bright-or-dim read-state rule as for forum rows, applied to the
                    // topic title.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        if (!forum.supportsReadStatus() || !forum.isSignedIn() || item.hasNewPost)
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        else
                            viewHolder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Strike-through marks deleted topics. It is set and cleared explicitly
                    // because a recycled view may still carry the flag from the previous row.
                    if (item.isDeleted)
                        viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        viewHolder.topicTitle.setPaintFlags(viewHolder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));


                    viewHolder.topicTitle.setText(item.title);

                    // Secondary texts always use the theme's footer colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The first non-null of name, display name and login is shown; if all three
                    // are null the field is blanked so a recycled row shows no old name.
                    String authorName = item.authorName;
                    if (authorName == null)
                        authorName = item.authorDisplayName;
                    if (authorName == null)
                        authorName = item.authorLogin;


                    if (authorName == null)
                        viewHolder.topicAuthor.setText("");
                    else
                        viewHolder.topicAuthor.setText(authorName);


                    // Zero or negative counts hide both the number and its icon. The like count
                    // also hides its separator, while the view and reply separators are handled at
                    // the end of this method.
                    if (item.viewCount > 0) {
                        viewHolder.viewNum.setText(String.valueOf(item.viewCount));
                        viewHolder.viewNum.setVisibility(View.VISIBLE);
                        viewHolder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewNum.setVisibility(View.GONE);
                        viewHolder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        viewHolder.replyNum.setText(String.valueOf(item.replyCount));
                        viewHolder.replyNum.setVisibility(View.VISIBLE);
                        viewHolder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyNum.setVisibility(View.GONE);
                        viewHolder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        viewHolder.likeNum.setText(String.valueOf(item.likeCount));
                        viewHolder.likeNum.setVisibility(View.VISIBLE);
                        viewHolder.likeIcon.setVisibility(View.VISIBLE);
                        viewHolder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeNum.setVisibility(View.GONE);
                        viewHolder.likeIcon.setVisibility(View.GONE);
                        viewHolder.breaker3.setVisibility(View.GONE);
                    }

                    // Falls back to the last reply date. A date from today is shown as a time of
                    // day, any other date as a calendar date, both in the device time zone.
                    Date postDate = item.postDate;
                    if (postDate == null)
                        postDate = item.lastReplyDate;


                    if (postDate != null) {
                        viewHolder.topicTime.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(postDate, new Date())) {
                            viewHolder.topicTime.setText(DateHelper.formatTime(appContext, postDate,
                                    TimeZone.getDefault()));
                        } else {
                            viewHolder.topicTime.setText(DateHelper.formatDate(appContext, postDate,
                                    TimeZone.getDefault()));
                        }

                    } else {
                        // With no date the field stays VISIBLE but empty. Because both branches
                        // keep it visible, the time field always counts in the separator logic
                        // below.
                        viewHolder.topicTime.setVisibility(View.VISIBLE);
                        viewHolder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        viewHolder.shortContent.setText(item.shortContent);
                        viewHolder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.shortContent.setVisibility(View.GONE);
                    }

                    // Avatars load from the item's URL when one is present; otherwise a
                    // theme-matched default image is used.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri myUri = Uri.parse(item.iconUrl);
                        viewHolder.userIcon.setImageURI(myUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            viewHolder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        else
                            viewHolder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    // Closed, sticky and announcement markers are set in both directions because
                    // views are recycled.
                    if (item.isClosed) {
                        viewHolder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        viewHolder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        viewHolder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.announcementIcon.setVisibility(View.GONE);
                    }


                    // Separators are reset first because views are recycled. The time field is
                    // always visible, so cnt is 1 plus one for each visible count. With replies
                    // and views shown, cnt is 3 and both separators appear. With only one of them
                    // shown, cnt is 2; the three-part test then fails on the visible time, so only
                    // breaker2 shows. With neither shown, cnt is 1 and both stay hidden.
                    viewHolder.breaker.setVisibility(View.GONE);
                    viewHolder.breaker2.setVisibility(View.GONE);
                    int cnt = 0;

                    if (viewHolder.replyNum.getVisibility() == View.VISIBLE)
                        cnt++;

                    if (viewHolder.viewNum.getVisibility() == View.VISIBLE)
                        cnt++;


                    if (viewHolder.topicTime.getVisibility() == View.VISIBLE)
                        cnt++;


                    if (cnt == 3) {
                        viewHolder.breaker.setVisibility(View.VISIBLE);
                        viewHolder.breaker2.setVisibility(View.VISIBLE);
                    } else if (cnt == 2) {
                        if (viewHolder.replyNum.getVisibility() == View.VISIBLE && viewHolder.viewNum.getVisibility() == View.VISIBLE && viewHolder.topicTime.getVisibility() == View.GONE) {
                            viewHolder.breaker.setVisibility(View.VISIBLE);
                            viewHolder.breaker2.setVisibility(View.GONE);
                        } else {
                            viewHolder.breaker.setVisibility(View.GONE);
                            viewHolder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribed marker follows the item flag, which SubscribeTask flips
                    // before its request.
                    if (item.isSubscribed) {
                        viewHolder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // A failure while binding one row is logged and the view is still returned, so
                    // a bad item does not stop the list from drawing.
                    ErrorLogger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches child views of one card in the card's tag, so recycled rows skip findViewById. Forum
     * rows use only forumIcon and forumName.
     */
    private class ViewHolder {
        public TextView topicTitle;
        public TextView replyNum;
        public ImageView viewIcon;
        public TextView topicAuthor;
        public TextView viewNum;
        public ImageView forumIcon;
        public TextView forumName;
        public TextView likeNum;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public ImageView replyIcon;
        public ImageView breaker;
        public ImageView likeIcon;
        public ImageView breaker3;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
    }

    /**
     * A fade animation does not change visibility by itself, so when it ends this listener sets
     * the bar to GONE; without it the bar would still take touches and space.
     */
    private class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    }

    /**
     * getView() is null before the view exists or after it is destroyed; the resulting exception
     * is caught and logged rather than crashing the task that called this.
     */
    private void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Unlike showProgress, this checks getView() first, since load tasks can finish after the view
     * has gone.
     */
    private void fadeOutProgress() {
        try {
            if (getView() == null)
                return;

            final ProgressBar progressBar = (ProgressBar) getView().findViewById(
                    R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    // Container Activity must implement this interface
    public interface OnTopicSelectedListener {
        /**
         * Called from openTopic with the module, the topic's forum and the topic id of the tapped
         * row.
         */
        void onTopicSelected(final Long moduleId, final String forumId, final String topicId);
    }

    /**
     * Flips the subscribed icon on the visible row right away, then starts SubscribeTask to do the
     * network call. The adapter position is shifted back by headerCount to find the row's child
     * view in the list.
     */
    private void toggleSubscribe(final int position) {
        try {
            ForumListItem item = topicAdapter.getItem(position);
            if (item.isSubscribed) {
                ImageView image = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                image.setVisibility(View.GONE);
            } else {
                ImageView image = (ImageView) getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                image.setVisibility(View.VISIBLE);
            }

            new SubscribeTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Only topic rows can be shared. The chooser is given the title as subject and the title, a
     * blank line and the topic URL as body text.
     */
    private void shareTopic(int position) {
        try {
            ForumListItem item = topicAdapter.getItem(position);
            if (item == null)
                return;

            if (item.type != ForumListItem.ItemType.Topic)
                return;

            // The URL is built from the module descriptor and the topic's ids; the announcement
            // flag is passed as well.
            String url = ForumApi.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Links the menu's search view to the host activity's searchable configuration and routes
     * query and close events back to this fragment.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The swipe spinner is stopped after one second whatever the load does; the list's own
     * progress bar and footer show the real loading state.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // A refresh is ignored while a load is still running, so two tasks never write into the
        // same page counter.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            // Subscribed mode clears the manager's cached subscriptions so page 0 fetches them
            // again.
            if (displayMode == AppEnums.DisplayMode.Subscribed)
                appContext.forumManager.clearSubscribed(moduleId);

            if (topicAdapter != null) {
                topicAdapter.clear();
                topicAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Resetting to -1 makes the next task ask for page 0 and merge stickies and
            // announcements again.
            page = -1;
            moreAvailable = true;
            // The footer is added only if the last page removed it; adding it while present would
            // show two loading rows.
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Fails fast with a clear message if the host cannot receive topic selections, because
     * openTopic needs the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            topicListener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    /**
     * Wires up the views and starts the first load. The arguments must hold ARG_MODULE_ID and
     * ARG_DISPLAY_MODE; the user, search and forum arguments are read when present. appContext is
     * already set by onCreate, which runs before this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // The chosen module is made current in the module manager before it is looked up.
            appContext.moduleManager.setCurrentModule(moduleId);

            forum = appContext.forumManager.getModule(moduleId);
            displayMode = (AppEnums.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }


            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view
                    .findViewById(R.id.list);

            headerCount = 0;
            // Under MainActivity or ForumSearchActivity an empty clickable header pads the top so
            // the first card is not hidden under the app bar. Its height is the action bar height
            // plus 4 dp, with 50 dp more under MainActivity (54 dp in all).
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int margin = 0;
                if (getActivity() instanceof MainActivity)
                    margin += 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 4 + margin)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            actionButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // The theme colour string is parsed for the normal colour and darkened by 0.2 for
                // the pressed colour; a bad colour string is logged and the library's default
                // colours remain.
                actionButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                actionButton.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Uses whatever fabEnabled holds now; the default false keeps the button hidden until
            // onCreateOptionsMenu turns it on for Browse.
            if (fabEnabled) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.show(false);
            } else {
                actionButton.setVisibility(View.GONE);
                actionButton.hide(false);
            }


            // Signed-out users go to sign-in first. Signed-in users open the new-topic screen for
            // this forum, and its result comes back through onActivityResult.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!forum.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        getActivity().startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        // Request code 4 is handled in onActivityResult. There, RESULT_FIRST_USER
                        // reloads the list from page 0.
                        startActivityForResult(intent, 4);
                    }
                }
            });


            // Both views start hidden; LoadTopicsTask or the rebind below decides which one to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));


            // The tapped position counts the header row, so headerCount is subtracted before the
            // adapter lookup. Forum rows push a new fragment and topic rows go to the host.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id) {
                    if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum)
                        openForum(position - headerCount);
                    else
                        openTopic(position - headerCount);
                }
            });

            // Tell listView to append entries when reaching end
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Needed only to complete the listener interface.
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // this method is intentionally left empty
                }

                // Paging starts when the last row, counted with header and footer, comes into
                // view. With first visible 10, 6 visible and 16 in total, 10+6 equals 16 and the
                // next page is requested.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!moreAvailable)
                        return;

                    boolean loadMore = visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount;
                    // A new page is started only when no load is flagged as running and the
                    // previous task has finished. The null check means the initial load below must
                    // have been created first.
                    if (loadMore && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // Add "loading" footer while more pages are available
            if (moreAvailable) {
                // Inflated against the list so its layout parameters resolve, but added by
                // addFooterView rather than attached.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // If this fragment keeps its fields while its view is rebuilt, for example when it
            // comes back from the back stack, a finished task means the adapter already holds
            // data. It is then bound to the new list instead of being fetched again. A task that
            // is still running will set the adapter itself when it finishes.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (topicAdapter != null) {
                        if (topicAdapter.getCount() > 0) {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(topicAdapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: no task has run yet, so page 0 is requested.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Request code 4 comes from the new-topic screen. The reset mirrors a manual refresh, but it
     * starts a new task without checking whether one is still running and leaves the subscription
     * cache alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    if (topicAdapter != null) {
                        topicAdapter.clear();
                        topicAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    moreAvailable = true;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
        }
    }

    /**
     * Requests a place in the options menu and takes the application context before any view or
     * task code needs it. mainActivity stays null under other hosts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the fragment container does not supply
        // layout parameters.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    /**
     * The menu position includes the header row and is shifted back to an adapter position. The
     * subscribe action is hidden when the user is not signed in, since subscribing needs an
     * account.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumListItem item = topicAdapter.getItem(info.position - headerCount);
            if (item.title != null)
                menu.setHeaderTitle(item.title);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forum.isSignedIn())
                subscribeItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view run its default close behaviour.
        return false;
    }

    /**
     * A submitted query opens the search screen for this module in a new activity started from the
     * application context, then the expanded search item is collapsed. Returning true stops the
     * search view's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (menuSearch != null && menuSearch.isActionViewExpanded())
            menuSearch.collapseActionView();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter the current list; only a submitted query acts.
        return false;
    }

    /**
     * Search appears when the user is signed in or the module allows search. The search item gets
     * a working search view only under MainActivity and stays hidden elsewhere. The menu-mode 1
     * check comes first and is overridden by these rules.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            menuSearch = menu.findItem(R.id.menu_search);

            int menuMode = appContext.menuSettings.getMenuMode();

            if (menuMode == 1) {
                menuSearch.setVisible(true);
            }

            if (!forum.isSignedIn() && !forum.canSearch()) {
                menuSearch.setVisible(false);
                // The separate search field in the host's app bar is hidden too, so search stays
                // unreachable for this module.
                View search = getActivity().findViewById(R.id.app_bar_search);
                if (search != null)
                    search.setVisibility(View.GONE);
            } else {
                menuSearch.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) menuSearch.getActionView();
                    setupSearchView();
                    menuSearch.setVisible(true);
                } else {
                    menuSearch.setVisible(false);
                }
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
            // Writing a new thread needs a target forum, so the menu item and the floating button
            // are offered only in Browse mode.
            menuNewThread.setVisible(displayMode == AppEnums.DisplayMode.Browse);
            fabEnabled = (displayMode == AppEnums.DisplayMode.Browse);
            if (fabEnabled)
                actionButton.show(false);
            else
                actionButton.hide(false);

            // Icons are tinted white on dark action bars and grey on light ones, depending on
            // which contrast colour the bar's background gets.
            if (ColorHelper.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menuRefresh, R.color.white);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menuNewThread, R.color.white);
                menuSearch.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, menuSearch, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menuRefresh, R.color.grey600);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menuNewThread, R.color.grey600);
                menuSearch.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, menuSearch, R.color.grey600);
            }

            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscription is offered only per topic through the context menu, so the options-menu
            // copy is always hidden.
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The new-thread item follows the same sign-in check as the floating button. Refresh performs
     * the same reset as a swipe refresh but without the spinner. In both cases the base result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread) {
            if (!forum.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (itemId == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (displayMode == AppEnums.DisplayMode.Subscribed)
                    appContext.forumManager.clearSubscribed(moduleId);

                if (topicAdapter != null) {
                    topicAdapter.clear();
                    topicAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                moreAvailable = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is re-enabled each time the menu is prepared.
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        menuRefresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context-menu selections reach every fragment with a menu. The visibility hint stops a hidden
     * sibling fragment from acting on this list's positions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint())
            return false;

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                // The jump items are consumed here without further action in this fragment.
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Points the host's app-bar search field at this fragment's search item, and shows the field
     * only in menu mode 2. The screen tracker is told which screen is current.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext.screenTracker.setCurrentScreen(AppEnums.ScreenType.FeedArticleView);
        final TextView search = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (search != null) {
            search.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    menuSearch.expandActionView();
                }
            });
            if (appContext.menuSettings.getMenuMode() == 2)
                search.setVisibility(View.VISIBLE);
            else
                search.setVisibility(View.GONE);
        }

        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up pull-to-refresh. The spinner is lowered by the action bar height plus 50 dp, plus
     * the start and end margins, so it appears below the toolbar. Both the list and the empty text
     * can start the pull gesture.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, actionBarHeight + progressBarStartMargin, actionBarHeight + progressBarEndMargin);

        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
    }

    /**
     * Reads the theme's actionBarSize attribute through the activity and returns it in pixels, or
     * the -1 default when the theme does not define it. The TypedArray must be recycled after use.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        final int[] attribute = new int[]{R.attr.actionBarSize};

        TypedArray array = getActivity().obtainStyledAttributes(typedValue.data, attribute);
        int height = array.getDimensionPixelSize(0, -1);
        array.recycle();

        return height;
    }

    /**
     * Takes a full list position, header included, and maps it to a child view. With first visible
     * position 5, position 7 is child 2. Rows off screen have no child view and give null.
     */
    private View getChildViewAt(final int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            } else {
                final int childIndex = position - listView.getFirstVisiblePosition();
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * Uses "-1" as the topic id because a forum row has no topic.
     */
    private void openForum(final int position) {
        try {
            ForumListItem item = topicAdapter.getItem(position);

            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens a forum inside the parent fragment's child container. Forums without structure open as
     * a topic list in Browse mode; categories and forums with sub-forums open a
     * ForumBrowseFragment. The transaction goes on the back stack so Back returns here, and
     * commitAllowingStateLoss lets it commit even after the activity has saved its state.
     */
    public void navigateToForum(final Long moduleId, final String forumId, final String topicId) {
        try {
            ForumModule forum = appContext.forumManager.getModule(moduleId);
            ForumInfo forumInfo = appContext.forumManager.getForum(moduleId, forumId);

            // A forum missing from the manager's tree is ignored.
            if (forumInfo == null)
                return;

            // A forum is browsed as a tree when it is a category or has sub-forums
            boolean browseAsTree = forumInfo.isCategory;
            // A plain forum still counts as a tree when any forum in the module lists it as its
            // parent.
            if (!forumInfo.isCategory) {
                for (ForumInfo item : forum.forums) {
                    if (item.parentId.equals(forumId)) {
                        browseAsTree = true;
                        break;
                    }
                }
            }


            if (!browseAsTree || forumId == topicId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", AppEnums.DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                trans.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                trans.addToBackStack("ForumTopicFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse screen reads its own argument keys, which differ from the ARG_ keys
                // of this fragment.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                trans.addToBackStack("ForumBrowseFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commitAllowingStateLoss();

            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Only topic rows open. The item is stored in the app's shared forum session before the host
     * listener is called with the module, forum and topic ids.
     */
    private void openTopic(final int position) {
        try {
            ForumListItem item = topicAdapter.getItem(position);
            if (item == null || item.type != ForumListItem.ItemType.Topic)
                return;

            appContext.forumSession.currentItem = item;
            topicListener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
