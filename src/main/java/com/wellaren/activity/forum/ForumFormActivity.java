/*
 * Base for the forum's input screens. A subclass calls prepare in its onCreate to label the button
 * and keep as many of the three fields as it needs, and it implements submit by reading text(i).
 * The submit button starts a SubmitTask, which calls submit off the main thread. Back on the main
 * thread, the task either finishes the screen with RESULT_FIRST_USER or shows a toast with the
 * server's message or the standard error.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.zambian.newspaper.combined.R;

import core.app.api.ForumApi;
import core.app.support.BackgroundTask;
import core.app.util.ErrorLogger;

/**
 * A form of up to three text fields that sends itself to the forum server. On success the screen
 * finishes with RESULT_FIRST_USER (1); a refusal shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    /**
     * Defaults to 0 when the intent carries no ARG_MODULE_ID.
     */
    protected long moduleId;
    /**
     * Fixed at three to match form_field1 to form_field3 in the layout, so prepare can hide fields
     * but never add them.
     */
    private final EditText[] fields = new EditText[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        fields[0] = (EditText) findViewById(R.id.form_field1);
        fields[1] = (EditText) findViewById(R.id.form_field2);
        fields[2] = (EditText) findViewById(R.id.form_field3);
        // Each tap starts its own SubmitTask.
        findViewById(R.id.form_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SubmitTask().execute();
            }
        });
    }

    /**
     * Labels the button and the first fields; the fields left over are hidden.
     */
    protected void prepare(int buttonText, int... hints) {
        ((Button) findViewById(R.id.form_submit)).setText(buttonText);
        // With two hints, fields 0 and 1 get them and field 2 is set GONE. Hints beyond the third
        // are ignored.
        for (int i = 0; i < fields.length; i++) {
            if (i < hints.length)
                fields[i].setHint(hints[i]);
            else
                fields[i].setVisibility(View.GONE);
        }
    }

    protected EditText field(int index) {
        return fields[index];
    }

    protected String text(int index) {
        // Trimmed, so a field holding only spaces yields an empty string.
        return fields[index].getText().toString().trim();
    }

    /**
     * Sends the form. Runs off the main thread.
     */
    protected abstract ForumApi.ActionResult submit() throws Exception;

    private class SubmitTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
        @Override
        protected ForumApi.ActionResult doInBackground(Void... params) {
            try {
                return submit();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                // null stands for a thrown error and takes the standard-message branch in
                // onPostExecute.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumApi.ActionResult result) {
            if (result != null && result.success) {
                // RESULT_FIRST_USER lets the caller tell success apart from RESULT_CANCELED, which
                // the Back key gives.
                setResult(RESULT_FIRST_USER);
                finish();
            } else if (result != null && result.message != null && result.message.length() > 0) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
