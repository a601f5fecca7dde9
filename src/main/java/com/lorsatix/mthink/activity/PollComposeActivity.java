package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;
import com.lorsatix.mthink.ui.ViewFinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.RequestCallback;
import api.UrlBuilder;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import config.AppConfig;
import logging.Logger;

/**
 * Writes a poll: a title, a description and one question whose choices are typed one a line.
 * Done shows the poll as its voters will see it (PollDetailPage's preview); the preview's submit
 * sends it, for the group given at launch or for everyone. It runs for a week from now.
 */
public class PollComposeActivity extends TTTalkActivity {

    private static final String TAG = "PollComposeActivity";
    private static final long POLL_DURATION = 7L * 24 * 60 * 60 * 1000;

    private PaneManager navigator = null;
    private String groupId = null;

    public static void launch(Activity activity, String groupId) {
        Intent intent = new Intent(activity, PollComposeActivity.class);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    protected int getLayoutId() {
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
    }

    private String text(int id) {
        return ((EditText) ViewFinder.find(this, id)).getText().toString().trim();
    }

    /** The poll in the composer JSON that PollDetailPage previews; null when a part is missing. */
    private String buildPollJson() throws JSONException {
        String title = text(R.id.poll_title_edit);
        String question = text(R.id.poll_question_edit);
        JSONArray options = new JSONArray();
        for (String line : text(R.id.poll_options_edit).split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                options.put(new JSONObject().put("pollOptNo", options.length() + 1).put("pollOptContent", line.trim()));
            }
        }
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(question) || options.length() < 2) {
            return null;
        }
        long now = System.currentTimeMillis();
        JSONObject item = new JSONObject().put("pollItemType", "3").put("pollItemNo", 1)
                .put("pollItemName", question).put("opts", options);
        return new JSONObject().put("pollTitle", title).put("pollContent", text(R.id.poll_content_edit))
                .put("startDatetime", now).put("endDatetime", now + POLL_DURATION)
                .put("items", new JSONArray().put(item)).toString();
    }

    private void showPreview() {
        final String pollJson;
        try {
            pollJson = buildPollJson();
        } catch (JSONException e) {
            Logger.error(TAG, "showPreview - Exception=" + e.getMessage(), e);
            return;
        }
        if (pollJson == null) {
            Toast.makeText(this, R.string.poll_compose_incomplete, Toast.LENGTH_SHORT).show();
            return;
        }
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
        if (navigator.size() > 0) {
            navigator.popDefault();
        } else {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        }
    }
}
