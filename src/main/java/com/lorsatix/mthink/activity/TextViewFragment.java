/*
 * Shows the full text of one chat message, found by topic and message id, in a scrollable preview
 * page with a close button. onCreate looks the message up in the shared ContentStore and keeps it
 * only when its contentType is 4. onCreateView builds the title bar and a loading overlay, then on
 * a short delay either starts LoadChatTask or shows an error dialog. LoadChatTask reads the text
 * from the message's local file when it has one; otherwise it downloads the text, writes it to a
 * temp file and records that file's path on the message. Back on the UI thread it fills the
 * preview or shows an error dialog, and removes the overlay either way.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;
import com.lorsatix.mthink.ui.ViewFinder;

import dialog.DialogHelper;
import dialog.DialogHelper.ConfirmListener;
import logging.Logger;
import api.UrlBuilder;
import util.TaskRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextViewFragment extends PageFragment
{
    /**
     * Callbacks the host registers through setListener; every call site checks for null, so with
     * no listener the close button and error dialogs do nothing.
     */
    public interface Listener
    {
        /** called on close clicked */
        void onClose(TextViewFragment fragment);

        /** called when the preview was loaded from the local cache */
        void onPreviewReady(TextViewFragment fragment, String topic, long timestamp, String fileName);
    }

    /**
     * Stores topic and messageId under the keys onCreate reads back; keeping them in the arguments
     * rather than in fields lets a recreated fragment look the message up again.
     */
    public static TextViewFragment newInstance(String topic, String messageId)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_chat_topic", topic);
        args.putString("tttalk_fragment_chat_message_id", messageId);

        TextViewFragment fragment = new TextViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private Listener listener = null;
    private Activity activity = null;
    private LayoutInflater inflater = null;

    /**
     * Shared singleton store; onCreate is the only place it is queried.
     */
    private ContentStore store = ContentStore.getInstance();

    private View titleView = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private ViewGroup container = null;
    private View loadingView = null;
    private ScrollView scrollView = null;
    private TextView previewText = null;

    private String topic = null;
    private String messageId = null;
    /**
     * Stays null when the store has no such message or its contentType is not 4; the delayed
     * runnable in onCreateView then shows the error dialog instead of loading.
     */
    private TextMessage message = null;

    /**
     * Used only by the title bar's left button; it just notifies the listener, leaving removal of
     * the page to the host.
     */
    private OnClickListener closeClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (null != listener) {
                listener.onClose(TextViewFragment.this);
            }
        }
    };

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept as a field because the error dialogs and the temp-file creation in the background
        // task need it as a context.
        this.activity = this.getActivity();

        Bundle args = this.getArguments();
        this.topic = args.getString("tttalk_fragment_chat_topic");
        this.messageId = args.getString("tttalk_fragment_chat_message_id");

        ChatMessage chatMessage = this.store.getMessage(topic, messageId);
        // The contentType check guards the cast, so a message of another type leaves message null
        // instead of throwing ClassCastException.
        if ((null != chatMessage) && (chatMessage.contentType == 4)) {
            message = (TextMessage)chatMessage;
        }// if
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.text_view_fragment, container, false);

        this.inflater = inflater;

        this.titleView = ViewFinder.find(rootView, R.id.layout_title);
        this.titleView.setVisibility(View.VISIBLE);

        ViewFinder.find(this.titleView, R.id.title_background);
        this.titleText = (TextView)ViewFinder.find(this.titleView, R.id.title_title_text);
        this.leftButton = (Button)ViewFinder.find(this.titleView, R.id.title_left_button);
        this.rightButton = (Button)ViewFinder.find(this.titleView, R.id.title_right_button);
        this.leftButton.setOnClickListener(this.closeClickListener);
        // INVISIBLE rather than GONE keeps the button's space in the title bar layout.
        this.rightButton.setVisibility(View.INVISIBLE);
        this.titleText.setText(R.string.chatt_preview_view_all);
        this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

        this.previewText = (TextView)ViewFinder.find(rootView, R.id.text_preview_text);

        // loading layout
        this.container = (ViewGroup)ViewFinder.find(rootView, R.id.container_status);
        // Inflated with no parent, so the layout parameters from the XML are dropped; MATCH_PARENT
        // is set by hand so the overlay fills the status container until onPostExecute removes it.
        this.loadingView = this.inflater.inflate(R.layout.layout_loading, null);
        this.loadingView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        this.container.addView(this.loadingView);

        this.scrollView = (ScrollView)ViewFinder.find(rootView, R.id.scroll_view);

        //load chat text
        this.scrollView.postDelayed(new Runnable()
        {
            // Runs on the UI thread 250 ms after the view is built, through the scroll view's
            // handler; LoadChatTask is started only when message is non-null, which doInBackground
            // depends on because it dereferences message at once.
            @Override
            public void run()
            {
                // load chat text
                if (null != message) {
                    new LoadChatTask().start();
                }
                else { // failed to restore message instance
                    // Confirming the dialog asks the listener to close this page, since there is
                    // nothing to show.
                    DialogHelper.create(TextViewFragment.this.activity, 0xFF000000L, R.string.error_load_error, new ConfirmListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (null != listener) {
                                listener.onClose(TextViewFragment.this);
                            }// if
                        }
                    }).show();
                }// if-else
            }
        }, 250);

        return rootView;
    }


    @Override
    public int getInvalidId()
    {
        return 15;
    }

    /**
     * loads the chat text from the local cache or the server
     *
     */
    private class LoadChatTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Records whether the local-file branch was taken; onPostExecute reads it to report cache
         * hits only.
         */
        private boolean cached = false;

        @Override
        protected String doInBackground(Void... params)
        {
            try {
                // The assignment inside the condition sets cached and picks the branch in one
                // step.
                if ((this.cached = message.hasLocalFile())) {
                    File cacheFile = FileLoader.getFile(message.localPath);

                    // create input/output stream
                    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(cacheFile));
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    // read may fill less than the 512-byte buffer, so only cr bytes are copied
                    // each time; -1 marks the end of the file.
                    byte[] buff = new byte[512];
                    int cr = 0;

                    while ((cr = inputStream.read(buff)) != -1) {
                        output.write(buff, 0, cr);
                    }// while

                    inputStream.close();

                    // return binary as text
                    return output.toString("UTF-8");
                }

                // create http connection
                HttpURLConnection connection = (HttpURLConnection)(new URL(UrlBuilder.buildUrl(message.remoteUrl))).openConnection();
                // Declared outside the inner try so the downloaded bytes survive closing the
                // connection and can be both cached and returned.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                BufferedInputStream inputStream = null;
                try {
                    // Connecting and reading each time out after 2500 ms; a timeout throws into
                    // the outer catch, which returns null and leads to the error dialog.
                    connection.setConnectTimeout(2500);
                    connection.setReadTimeout(2500);
                    connection.setUseCaches(false);
                    connection.connect();
                    connection.getResponseCode();

                    // create input/output stream
                    inputStream = new BufferedInputStream(connection.getInputStream());

                    byte[] buff = new byte[512];
                    int cr = 0;

                    while ((cr = inputStream.read(buff)) != -1) {
                        output.write(buff, 0, cr);
                    }// while
                }// try
                finally {
                    // The stream may still be null if connect or getInputStream threw, so it is
                    // closed only when it was opened; disconnect runs in every case.
                    if (null != inputStream) {
                        inputStream.close();
                    }// if
                    connection.disconnect();
                }// finally

                // local cache
                FileOutputStream fos = null;
                try {
                    // The cache is written only after the whole body was read. If creating or
                    // writing the temp file throws, the outer catch returns null and the error
                    // dialog appears even though the download completed.
                    File tempFile = FileLoader.createTempFile(activity);

                    fos = new FileOutputStream(tempFile);
                    output.writeTo(fos);
                    fos.flush();

                    // Stores the cached file's absolute path on the message, which the local-file
                    // branch later reads as message.localPath.
                    message.setLocalPath(tempFile.getAbsolutePath());
                }// try
                finally {
                    if (null != fos) {
                        fos.close();
                    }// if
                }// finally

                // return binary as text
                return output.toString("UTF-8");
            }
            catch(Exception e) {
                // Every failure on either path ends here, and onPostExecute treats the null result
                // as a load error.
                Logger.error("TextViewFragment", "LoadChattTask - Exception=" + e.getMessage(), e);
                return null;
            }// try-catch
        }// doInBackground()

        /** start task */
        public void start()
        {
            // Called only from the delayed runnable in onCreateView, after message has been
            // checked for null.
            TaskRunner.execute(this, new Void[]{});
        }// start()

        @Override
        protected void onPostExecute(String string)
        {
            // Runs on the UI thread. A non-null string fills the preview, and null shows the
            // closing error dialog. The loading overlay is removed after either branch.
            if (null != string) {
                if ((this.cached) && (null != listener)) {
                    // Fired only for reads from the local file; a fresh download sets the local
                    // path but triggers no callback.
                    listener.onPreviewReady(TextViewFragment.this, topic, message.msgTime, message.fileName);
                }

                TextViewFragment.this.previewText.setText(string);
            }
            else {
                // error
                DialogHelper.create(TextViewFragment.this.activity, 0xFF000000L, R.string.error_load_error, new ConfirmListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (null != listener) {
                            listener.onClose(TextViewFragment.this);
                        }// if
                    }
                }).show();
            }// if-else

            // remove loading layout
            TextViewFragment.this.container.removeView(TextViewFragment.this.loadingView);
        }// onPostExecute
    }// LoadChatTask
}
