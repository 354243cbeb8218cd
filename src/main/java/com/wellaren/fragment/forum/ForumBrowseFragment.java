/*
 * Shows the children of one forum as a themed list. onCreateView filters the module's flat forums
 * list by parentId and backs a ListView with that subset. A tap pops this fragment's back-stack
 * entry and asks the ForumTopicFragment tagged in the same fragment manager to show the chosen
 * forum. So the browser must be added with the back-stack name ForumBrowseFragment, next to that
 * tagged fragment.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.context.ApplicationContext;
import com.zambian.newspaper.combined.R;

import core.app.data.forum.ForumInfo;
import core.app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-forums of the forum ForumId in module ModuleId. A tap opens one as
 * ForumTopicFragment.navigateToForum does, in place of this list.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    /**
     * Kept as a field so the click listener maps a row position to the same list the adapter
     * shows.
     */
    private final List<ForumInfo> subForums = new ArrayList<ForumInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        String forumId = getArguments().getString("ForumId");
        // onCreateView runs again each time the view is rebuilt, for example on return from the
        // back stack, and clearing first keeps entries from doubling.
        subForums.clear();
        // module.forums is filled by ForumManager.loadForums, which must have run before this
        // loop.
        for (ForumInfo forum : appContext.forumManager.getModule(moduleId).forums) {
            // parentId is never null, so equals is called on it. A ForumId of "-1" selects the
            // top-level entries, and a null ForumId matches none.
            if (forum.parentId.equals(forumId))
                subForums.add(forum);
        }

        // Read once here, so a theme change shows only after the view is rebuilt.
        final boolean dark = appContext.themeManager.isDarkTheme();
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        // Layout id 0 is never inflated, because getView is overridden and builds every row
        // itself.
        listView.setAdapter(new ArrayAdapter<ForumInfo>(getActivity(), 0, subForums) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows keep their inflated layout, and only the title and its color are
                // set again.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(getItem(position).name);
                title.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(subForums.get(position));
            }
        });
        return listView;
    }

    private void openForum(ForumInfo forum) {
        try {
            FragmentManager manager = getParentFragmentManager();
            ForumTopicFragment topics = (ForumTopicFragment) manager.findFragmentByTag("ForumTopicFragment");
            // Popping inclusively removes this browser and any entries above it, so the topic list
            // is on top again before it switches forums.
            manager.popBackStack("ForumBrowseFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            topics.navigateToForum(moduleId, forum.forumId, "-1");
        } catch (Exception ex) {
            // Any failure, including no fragment under that tag, is only logged, and by then the
            // browser may already have been popped.
            ErrorLogger.logException(ex);
        }
    }
}
