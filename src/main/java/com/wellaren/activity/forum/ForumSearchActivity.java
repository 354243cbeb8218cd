/*
 * Wraps one ForumTopicFragment in Search mode, with the activity's extras as its arguments, and
 * opens a picked topic through MainActivity.openTopic. The query itself becomes the screen title.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.app.config.AppEnums;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in the forum ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // On a restore, the fragment manager has already re-created the topic fragment.
        if (savedInstanceState != null)
            return;

        // Copying leaves the intent's extras untouched, while ARG_DISPLAY_MODE is forced to Search
        // over any value the caller set.
        Bundle args = new Bundle(getIntent().getExtras());
        args.putSerializable("ARG_DISPLAY_MODE", AppEnums.DisplayMode.Search);
        Fragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        // android.R.id.content is the activity's own content frame, so no layout is inflated.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
