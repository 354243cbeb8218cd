/*
 * Shows a paged list of forum conversations for one module and lets the user open one, start a new
 * one, or refresh. onActivityCreated builds the list with a spacer header and a loading footer,
 * then starts a ConversationLoadTask or reattaches an adapter left by a finished one. Each task
 * fetches the page after pageIndex and appends it to a single ConversationAdapter; a short page
 * ends paging. Scrolling to the end, the refresh item and a matching activity result all start new
 * tasks, and the last two first reset the page state. A selected row is stored on the shared forum
 * session and then reported to the host activity through OnConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;
import core.app.support.BackgroundTask;
import core.app.support.MenuTint;
import core.shared.data.forum.Conversation;
import core.shared.data.forum.ConversationList;
import core.app.data.forum.ForumModule;
import core.app.util.ColorHelper;
import core.app.util.DateHelper;
import core.app.util.DisplayUtils;
import core.app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Host activities must implement OnConversationSelectedListener, because onAttach casts the
 * activity to it.
 */
public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Created by the first successful load and reused after that, so later pages are appended to
     * the same list.
     */
    public ConversationAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    public OnConversationSelectedListener listener;
    /**
     * The load in progress or last run; a new page is only started once this task reports
     * FINISHED.
     */
    public ConversationLoadTask conversationLoadTask;
    public ForumModule forumModule;
    /**
     * Index of the last page loaded; -1 means none, so the next request asks for page pageIndex +
     * 1 = 0.
     */
    public int pageIndex = -1;
    /**
     * Page length asked of the server; a reply with fewer items than this marks the last page.
     */
    public int pageSize = 20;
    public boolean hasMore = true;
    /**
     * Loading row shown at the bottom; removed once hasMore turns false and added back on reset.
     */
    public View footerView;
    public boolean isLoading = false;

    public ForumConversationBoxFragment() {
    }

    /**
     * List positions include the spacer header at position 0, so position 1 maps to adapter item
     * 0. The conversation is stored on the shared session before the listener runs, so the
     * receiver can read it there.
     */
    public final void openConversation(int index) {
        Conversation conversation = adapter.getItem(index - 1);
        appContext.forumSession.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, falling back to -1 when it is not set.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    /**
     * The bar is not hidden at once; it fades out and HideProgressListener sets it GONE when the
     * animation ends. The getView check skips this when the fragment has no view.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation myFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                myFadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(myFadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Unlike hideProgressBar there is no null check on getView; a missing view ends in the catch
     * and is only logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Runs after onCreate has set appContext, which the module lookup and theme checks below need.
     * Any failure in this setup is logged and leaves the screen half built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        try {
            final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumManager.getModule(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // set fixed header
            // define empty header with height = actionbar height
            View emptyHeaderView = new View(getActivity());
            emptyHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
            emptyHeaderView.setMinimumHeight(getActionBarHeight());
            emptyHeaderView.setClickable(true);
            listView.addHeaderView(emptyHeaderView);

            // The position passed here counts the header, which openConversation subtracts.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openConversation(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Once the last page has arrived, scrolling no longer triggers loads.
                    if (!hasMore) {
                        return;
                    }

                    // Load the next page once the last item becomes visible
                    if (visibleItemCount > 0 && totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount) &&
                            !isLoading && (conversationLoadTask != null && conversationLoadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                        conversationLoadTask = new ConversationLoadTask();
                        conversationLoadTask.execute();
                    }
                }
            });

            // The footer is passed isSelectable false, so tapping the loading row does not open a
            // conversation.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Get a reference to the Footer
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // The fields outlive a recreated view, so an existing task is not run again. A
            // finished one has its adapter put on the new list, and a running one attaches the
            // adapter itself in onPostExecute.
            if (conversationLoadTask != null) {
                // If the task is already finished do not create a new task but reuse its results
                if (conversationLoadTask != null && conversationLoadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    // With no adapter or an empty one, the list stays hidden and the empty message
                    // is shown.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // load conversation if it's first time
                conversationLoadTask = new ConversationLoadTask();
                conversationLoadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Request code 8 matches the new-conversation screen started from onOptionsItemSelected. Only
     * a RESULT_FIRST_USER reply reloads; any other result leaves the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Create a new task
            pageIndex = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            conversationLoadTask = new ConversationLoadTask();
            conversationLoadTask.execute();
        }
    }

    /**
     * A host that is not a listener fails here at attach time instead of later on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    /**
     * Options menu callbacks are only delivered after setHasOptionsMenu(true).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let's tell the framework we want some callbacks
        this.setHasOptionsMenu(true);

        // Context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Icon tint follows the action bar color. When white is its contrast color the bar counts as
     * dark and icons are white; otherwise they are grey600.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem miRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem miNewConversation = menu.findItem(R.id.menu_new_conversation);
            boolean isDarkActionBar = ColorHelper.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE;
            if (!isDarkActionBar) {
                miRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, miRefresh, R.color.grey600);

                miNewConversation.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, miNewConversation, R.color.grey600);
            } else {
                miRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, miRefresh, R.color.white);

                miNewConversation.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, miNewConversation, R.color.white);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflated without a parent, so the layout's root layout parameters are not applied against
     * the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main view
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A signed-out user is sent to sign in without a result, so nothing reloads afterwards. A
     * signed-in user gets the new-conversation screen with request code 8.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }

                break;
            case R.id.menu_refresh:
                // Refresh is allowed only when no load is running. Otherwise the condition fails,
                // the case falls through to default, and the tap does nothing.
                if (conversationLoadTask == null || conversationLoadTask != null && conversationLoadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Create a new task
                    pageIndex = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0)
                        listView.addFooterView(footerView, null, false);
                    conversationLoadTask = new ConversationLoadTask();
                    conversationLoadTask.execute();

                    break;
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh stays enabled; the running-task check happens when it is tapped.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu  ) {
        // Refresh is always available
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches one page of conversations off the main thread, then merges it into the adapter and
     * updates the list, empty view and progress bar.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {
        @Override
        public void onPreExecute() {
            // The empty message is hidden and the progress bar shown before the request starts.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumApi.Result<ConversationList> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getConversations(moduleId, pageIndex + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationList> result) {
            // A fragment that has been detached no longer has a usable activity or views, so the
            // result is dropped.
            if (!isAdded()) {
                return;
            }
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // pageIndex advances only here, on success. After a failure the next attempt asks
                // for the same page again.
                pageIndex++;
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        // The ArrayAdapter keeps the returned list as its backing store, so the
                        // adapter's own addAll on later pages appends to that same list, which
                        // _conversations also refers to.
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);

                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A view rebuilt while this task ran has a new ListView with no adapter, so
                    // the existing adapter is put on it here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // For example, a page of 13 items with pageSize 20 ends paging and removes the
                // footer.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // After the first page, including after a refresh, the list scrolls to the first
                // row below the spacer header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                isLoading = false;
                hideProgressBar();
            } else {
                // On failure the list is hidden even if earlier pages loaded. The server's message
                // is shown when it is non-empty, otherwise a standard error string.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String errorMessage;
                if (result != null && result.message != null && result.message.length() > 0)
                    errorMessage = result.message;
                else
                    errorMessage = getString(R.string.standard_error_message);
                Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
            hideProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Renders each conversation as a themed card, reusing recycled row views through
     * ConversationViewHolder.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        public List<Conversation> _conversations;
        public int _layoutResId;
        public LayoutInflater _inflater;

        /**
         * textViewResourceId is only handed to ArrayAdapter. Rows are inflated from layoutResId,
         * which picks the dark or light card.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int layoutResId) {
            super(context, textViewResourceId, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            _conversations = conversations;
            _layoutResId = layoutResId;
            _inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder viewHolder;
                // A new row has its child views looked up once and cached in a tag; recycled rows
                // read them back from the tag.
                if (convertView == null) {

                    convertView = _inflater.inflate(this._layoutResId, null, false);
                    viewHolder = new ConversationViewHolder();

                    viewHolder.author = (TextView) convertView.findViewById(R.id.conversationauthor);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.conversationtime);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.conversationtitle);
                    viewHolder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                    viewHolder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = _conversations.get(position);
                String iconUrl = null;
                String authorName = null;

                // Author details come from the participants map entry keyed by the author's id.
                // Its icon_url is read as a String, and its username as a byte array decoded with
                // the platform default charset.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        HashMap user = (HashMap) conversation.participants.get(conversation.authorId);
                        if (user.containsKey("icon_url")) {
                            iconUrl = (String) user.get("icon_url");
                        }

                        if (user.containsKey("username")) {
                            authorName = new String((byte[]) user.get("username"));
                        }
                    }
                }

                // A non-empty icon URL is loaded through Fresco, reusing the view's old
                // controller. Otherwise a default avatar matching the theme is shown.
                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    controllerBuilder.setAutoPlayAnimations(true);
                    controllerBuilder.setOldController(viewHolder.userIcon.getController());
                    DraweeController controller = controllerBuilder.build();
                    viewHolder.userIcon.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        viewHolder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Without a username the raw author id is shown instead.
                if (authorName == null) {
                    authorName = conversation.authorId;
                }

                viewHolder.author.setText(authorName);

                // A time from today shows only the clock time, and an older one shows the date,
                // both in the device's default time zone. A missing time leaves the field visible
                // but blank, so rows keep the same height.
                if (conversation.time != null) {
                    viewHolder.time.setVisibility(View.VISIBLE);
                    if (DateHelper.isSameDay(conversation.time, new Date())) {
                        viewHolder.time.setText(DateHelper.formatTime(appContext, conversation.time, TimeZone.getDefault()));
                    } else {
                        viewHolder.time.setText(DateHelper.formatDate(appContext, conversation.time, TimeZone.getDefault()));
                    }

                } else {
                    viewHolder.time.setVisibility(View.VISIBLE);
                    viewHolder.time.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(conversation.title);
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return convertView;
        }
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView time;
    }

    /**
     * The module id is boxed as Long, while openConversation passes its primitive long field.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Hides the progress bar only after its fade-out animation has ended.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
