package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;

/**
 * Signs the user in to the forum ARG_MODULE_ID with a user name and a password.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepare(R.string.sign_in, R.string.user_name, R.string.password);
        field(1).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected ForumApi.ActionResult submit() throws Exception {
        return appContext.forumManager.signIn(moduleId, text(0), text(1));
    }
}
