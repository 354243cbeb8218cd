/*
 * Uses all three form fields, for recipients, subject and body, and submits them through
 * ForumManager.newConversation under the screen's module.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;

/**
 * Starts a private conversation with the recipients, named comma separated.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepare(R.string.send, R.string.recipients, R.string.subject, R.string.body);
    }

    @Override
    protected ForumApi.ActionResult submit() throws Exception {
        // The split drops whitespace around commas, so "a , b" gives the names a and b, while an
        // empty recipients field gives one empty name.
        return appContext.forumManager.newConversation(moduleId, text(0).split("\\s*,\\s*"), text(1), text(2));
    }
}
