/*
 * A two-field form, subject and body, posted through ForumManager.newTopic to the forum named in
 * the launching intent.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;

/**
 * Posts a new topic, subject and body, in the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepare(R.string.send, R.string.subject, R.string.body);
    }

    @Override
    protected ForumApi.ActionResult submit() throws Exception {
        // ARG_FORUM_ID is read from the intent when the form is sent, and getStringExtra gives
        // null if it was not set.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), text(0), text(1));
    }
}
