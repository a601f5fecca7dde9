/*
 * Builds a poll on one screen and sends it from a preview page. Questions build up in the items
 * JSON array through addQuestion; showPreview first adds any question still typed, then builds the
 * poll JSON, and pushes a PollDetailPage preview whose submit calls send. The preview sits on the
 * OnePaneManager stack, so back first pops the preview and only on an empty stack closes the
 * activity. Dates are read in the fixed "yyyy-MM-dd HH:mm" form and sent as millisecond times.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;
import com.lorsatix.mthink.ui.ViewFinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import api.RequestCallback;
import api.UrlBuilder;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import config.AppConfig;
import logging.Logger;

/**
 * Writes a poll: a title, a description, its start and end (a week from now unless changed) and
 * its questions, each two-way (1), a text answer (2) or choices (3), whose choices are typed one a
 * line. Add puts the typed question in the poll; Done adds a typed one too and shows the poll as its
 * voters will see it (PollDetailPage's preview); the preview's submit sends it, for the group given
 * at launch or for everyone.
 */
public class PollComposeActivity extends TTTalkActivity {

    private static final String TAG = "PollComposeActivity";
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, added to now for the
     * default end.
     */
    private static final long POLL_DURATION = 7L * 24 * 60 * 60 * 1000;

    private PaneManager navigator = null;
    private String groupId = null;
    /**
     * Accumulates one JSON object per added question; pollItemNo is its position from 1.
     */
    private final JSONArray items = new JSONArray();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public static void launch(Activity activity, String groupId) {
        Intent intent = new Intent(activity, PollComposeActivity.class);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    protected int getLayoutId() {
        // The only place navigator is set, so onCreate's bindViews relies on getLayoutId having
        // run before it.
        navigator = new OnePaneManager(this);
        return R.layout.poll_compose_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigator.bindViews();
        groupId = getIntent().getStringExtra("tttalk_fragment_group_id");
        ViewFinder.find(this, R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ViewFinder.find(this, R.id.title_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreview();
            }
        });
        ViewFinder.find(this, R.id.poll_add_question_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion();
            }
        });
        long now = System.currentTimeMillis();
        // Non-lenient parsing rejects impossible values such as a month 13 or a thirty-first of a
        // thirty-day month instead of rolling them into the next month.
        dateFormat.setLenient(false);
        ((EditText) ViewFinder.find(this, R.id.poll_start_edit)).setText(dateFormat.format(new Date(now)));
        ((EditText) ViewFinder.find(this, R.id.poll_end_edit)).setText(dateFormat.format(new Date(now + POLL_DURATION)));
    }

    private String text(int id) {
        return ((EditText) ViewFinder.find(this, id)).getText().toString().trim();
    }

    /** Adds the typed question of the checked type to the poll; false, with a message, when it is incomplete. */
    private boolean addQuestion() {
        try {
            String question = text(R.id.poll_question_edit);
            int checked = ((RadioGroup) ViewFinder.find(this, R.id.poll_type_group)).getCheckedRadioButtonId();
            // Any checked button other than the two-way and text ones, including none, counts as
            // choices (3).
            String type = checked == R.id.poll_type_vs ? "1" : checked == R.id.poll_type_text ? "2" : "3";
            JSONArray options = new JSONArray();
            StringBuilder choices = new StringBuilder();
            for (String line : text(R.id.poll_options_edit).split("\n")) {
                // Text questions (2) ignore the options box; for the others blank lines are
                // skipped and each remaining line becomes a choice numbered from 1.
                if (!"2".equals(type) && !TextUtils.isEmpty(line.trim())) {
                    options.put(new JSONObject().put("pollOptNo", options.length() + 1).put("pollOptContent", line.trim()));
                    choices.append(options.length() > 1 ? " / " : "").append(line.trim());
                }
            }
            // Rejects an empty question, a two-way question without exactly two choices, and a
            // choice question with fewer than two; for example "Yes", a blank line and "No" give
            // two choices, shown as "Yes / No".
            if (TextUtils.isEmpty(question) || ("1".equals(type) ? options.length() != 2 : "3".equals(type) && options.length() < 2)) {
                Toast.makeText(this, R.string.poll_compose_incomplete, Toast.LENGTH_SHORT).show();
                return false;
            }
            JSONObject item = new JSONObject().put("pollItemType", type).put("pollItemNo", items.length() + 1).put("pollItemName", question);
            // A text question is stored without an opts array.
            items.put("2".equals(type) ? item : item.put("opts", options));
            ((TextView) ViewFinder.find(this, R.id.poll_questions_text)).append(getString(R.string.poll_compose_question_line,
                    items.length(), question, ((RadioButton) ViewFinder.find(this, checked)).getText(), choices) + "\n");
        } catch (JSONException e) {
            // Nothing was added, so the typed fields are left as they were.
            Logger.error(TAG, "addQuestion - Exception=" + e.getMessage(), e);
            return false;
        }
        ((EditText) ViewFinder.find(this, R.id.poll_question_edit)).setText("");
        ((EditText) ViewFinder.find(this, R.id.poll_options_edit)).setText("");
        return true;
    }

    /** The poll in the composer JSON that PollDetailPage previews; null, with a message, when a part is missing or the end is not after the start. */
    private String buildPollJson() throws JSONException {
        String title = text(R.id.poll_title_edit);
        if (TextUtils.isEmpty(title) || items.length() == 0) {
            Toast.makeText(this, R.string.poll_compose_incomplete, Toast.LENGTH_SHORT).show();
            return null;
        }
        long start;
        long end;
        try {
            // A date that fails to parse sets both times to 0, so the end-after-start check below
            // rejects it with the period message.
            start = dateFormat.parse(text(R.id.poll_start_edit)).getTime();
            end = dateFormat.parse(text(R.id.poll_end_edit)).getTime();
        } catch (ParseException e) {
            start = end = 0;
        }
        if (end <= start) {
            Toast.makeText(this, R.string.poll_compose_period, Toast.LENGTH_SHORT).show();
            return null;
        }
        return new JSONObject().put("pollTitle", title).put("pollContent", text(R.id.poll_content_edit))
                .put("startDatetime", start).put("endDatetime", end)
                .put("items", items).toString();
    }

    private void showPreview() {
        // A typed question is added first, and the fields are cleared on success, so pressing Done
        // again does not add it twice; an incomplete one stops the preview.
        if (!TextUtils.isEmpty(text(R.id.poll_question_edit)) && !addQuestion()) {
            return;
        }
        final String pollJson;
        try {
            pollJson = buildPollJson();
        } catch (JSONException e) {
            Logger.error(TAG, "showPreview - Exception=" + e.getMessage(), e);
            return;
        }
        if (pollJson == null) {
            return;
        }
        // The JSON is fixed at this point; questions added after the preview is shown are not in
        // what submit sends.
        PollDetailPage preview = PollDetailPage.newPreviewInstance(groupId, pollJson);
        preview.setListener(new PollDetailPage.PollDetailListener() {
            @Override
            public void onShowSubjectiveMore(String groupId, TTTalkContent.Poll poll, TTTalkContent.Poll.PollOption pollOption) {
            }

            @Override
            public void onPollClosed(PollDetailPage page) {
                onBackPressed();
            }

            @Override
            public void onPreviewSubmit(PollDetailPage page) {
                send(pollJson);
            }
        });
        navigator.pushPage(preview, R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    private void send(String pollJson) {
        UrlBuilder.requestPollPost(this, 0, AppConfig.UserSession.getUserId(), groupId, pollJson, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                return BaseResponse.parseAs(ResponseStatus.class, body);
            }

            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response) {
                if (response == null || !((ResponseStatus) response).isSuccess()) {
                    // A reply that parsed but reports no success is routed to the same failure
                    // toast; the screen stays open so the user can submit again.
                    onFailure(requestCode, 200, null);
                    return;
                }
                Toast.makeText(PollComposeActivity.this, R.string.poll_compose_sent, Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
            }

            @Override
            public void onFailure(int requestCode, int status, ErrorResponse error) {
                Toast.makeText(PollComposeActivity.this, R.string.error_network_server_runtime, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A pushed preview is popped first, returning to the composer with its questions kept.
        if (navigator.size() > 0) {
            navigator.popDefault();
        } else {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        }
    }
}
