/*
 * Gives fragments in this package one shared set of protected helpers and default
 * ChannelManager.ChannelListener callbacks. Every listener method has an empty body, so a subclass
 * overrides only the events it handles. Photo helpers start a camera or gallery chooser for a
 * caller-chosen request code, and the result comes back through the fragment's activity-result
 * callback. buildShareTask turns a CalendarEvent into a text/plain share intent, using the
 * per-instance htmlParser for most content types. releaseViews, setViewSize and styleButton act on
 * views the caller passes in.
 */
package com.lorsatix.mthink.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.ExtendMenu;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.CalendarEvent;
import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.Tag;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;

import java.io.File;
import java.util.Calendar;

import app.response.ErrorResponse;
import config.AppConfig;
import app.chat.BackgroundTask;
import app.chat.BackgroundTask.FeedListener;
import app.chat.ChannelManager;
import logging.Logger;
import text.Helper;
import transfer.FileTransfer.FileInfo;
import util.DensityUtils;
import util.StringFormatter;

public class TalkFragment extends Fragment implements
        ChannelManager.ChannelListener
{
    /**
     * Blank final constant, set once in the static initializer below, and returned by
     * getInvalidId.
     */
    public static final int INVALID_ID;


    /**
     * Static, so one value is shared by every instance of this class and its subclasses; it starts
     * at -1, the same value as INVALID_ID.
     */
    protected static int lastSelected = -1;

    /**
     * Index held for whoever hosts this fragment; the constructor starts it at 0 and only
     * setPosition changes it.
     */
    private int position;

    /**
     * One parser per fragment, built in the constructor; the share task uses it for event messages
     * whose contentType is not 1.
     */
    private Helper htmlParser;

    static
    {
        INVALID_ID = -1;
    }


    public TalkFragment()
    {
        htmlParser = new Helper();
        position = 0;
    }

    public int getInvalidId()
    {
        return INVALID_ID;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * Returns the Uri the camera app is told to write into, so the caller can keep it and read the
     * photo once the request code comes back. Returns null if FileLoader gives no file or no
     * activity can handle the chooser; in that second case the error is logged.
     */
    protected Uri pickPhotoFromCamera(int requestCode)
    {
        try
        {
            Uri path = null;
            File file = ((FileLoader.createImageFile(TTTalkApplication.appContext)));
            if (file != null)
            {
                path = Uri.fromFile(file);
                if (AppConfig.isAtLeastNougat())
                {
                    path = FileProvider.getUriForFile(getActivity(), TTTalkApplication.appContext.getPackageName() + ".provider", file.getAbsoluteFile());
                }

                Intent targetIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                targetIntent.putExtra(MediaStore.EXTRA_OUTPUT, path);
                startActivityForResult(
                        Intent.createChooser(targetIntent, getText(R.string.popup_title_pick_choose_photo)), requestCode);
                return path;
            }
        }
        catch (ActivityNotFoundException ex)
        {
            Logger.error("MTHINK","pickPhotoFromCamera - ActivityNotFoundException", ex);
        }
        return null;
    }

    /**
     * Opens a chooser for any image content; the picked item's Uri arrives with the given request
     * code. EXTRA_LOCAL_ONLY is false in both branches, and multi-select is turned off explicitly
     * only on the newer-platform branch.
     */
    protected void pickPhotoFromGallery(int requestCode)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (AppConfig.isAtLeastJellyBean())
        {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        else
        {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }
        startActivityForResult(Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo)), requestCode);
    }

    /**
     * Both lifecycle overrides only call through to Fragment; subclasses that override them still
     * need to call super.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /*
     * Recursively clears backgrounds and image drawables and removes child views
     * (except from adapter views) to release memory.
     */
    protected void releaseViews(View v)
    {
        if (v == null) return;

        // setBackground is the newer API; the else branch keeps the deprecated call for older
        // platforms.
        if (AppConfig.isAtLeastJellyBean())
        {
            v.setBackground(null);
        }
        else
        {
            //noinspection deprecation
            v.setBackgroundDrawable(null);
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            int numChild = vg.getChildCount();
            // Children are released before the group is emptied, so each subtree has its drawables
            // cleared while still reachable.
            for (int i = 0; i < numChild; i++)
            {
                View child = vg.getChildAt(i);
                releaseViews(child);
            }
            // AdapterView's removeAllViews throws UnsupportedOperationException, so adapter-backed
            // groups keep their children and only have them cleared.
            if (!(v instanceof AdapterView))
            {
                vg.removeAllViews();
            }
        }
        if (v instanceof ImageView)
        {
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
        }
    }

    /**
     * Requires the view to already have layout params, for example from being inflated into a
     * parent; the existing params object is changed and set back so the change takes effect.
     */
    protected void setViewSize(View v, int width, int height)
    {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        v.setLayoutParams(layoutParams);
    }


    /**
     * Defaults that a subclass can override: load-more is off and pull-to-refresh is on.
     */
    public boolean isLoadMoreEnabled()
    {
        return false;
    }

    public boolean isRefreshEnabled()
    {
        return true;
    }


    /**
     * Makes the button wrap its text width and fill the parent's height, with 8dp horizontal
     * padding converted to pixels and a transparent background, then sets the text from the string
     * resource.
     */
    protected void styleButton(Button button, int resourceId)
    {
        setViewSize(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int pad = DensityUtils.dpToPx(8.0F);
        button.setPadding(pad, 0, pad, 0);
        button.setBackgroundResource(android.R.color.transparent);
        button.setText(resourceId);
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /*
     * utility code
     */
    protected BackgroundTask<Void, Void, Void> buildShareTask(final CalendarEvent event)
    {
        // Builds and fires the share chooser inside a Runnable handed to BackgroundTask.execute,
        // and returns the task that call yields.
        return BackgroundTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The subject is the title when there is one. Otherwise it is the summary cut to
                // 12 characters plus "...", so a 20-character summary becomes 15 characters and a
                // 10-character one is kept whole.
                if (!TextUtils.isEmpty(event.title))
                {
                    intent.putExtra(Intent.EXTRA_SUBJECT, event.title);
                }
                else
                {
                    String summary = event.sumupText;
                    if (summary.length() > 12) summary = String.format("%s...", summary.substring(0, 12));
                    intent.putExtra(Intent.EXTRA_SUBJECT, summary);
                }
                intent.setType("text/plain");
                // The switch has only a default label, so every contentType reaches the check
                // below.
                switch (event.contentType)
                {
                    default:
                         // Type 1 messages are turned to plain text with Android's Html parser.
                         // All other types go through htmlParser and may get a calendar section
                         // appended.
                         if(event.contentType == 1)
                         {
                             intent.putExtra(Intent.EXTRA_TEXT, android.text.Html.fromHtml(event.message).toString());
                         }
                         else
                         {
                            Spanned parsed = htmlParser.toSpanned(event.message);
                            // If parsing yields nothing, the runnable returns early, so no chooser
                            // is shown for this event.
                            if (parsed == null)
                            {
                                Logger.warn("TTTalkFragment", "TAG PARSER - [NEVER GET HERE] feed content is null");
                                return;
                            }
                            String content = parsed.toString();
                            long now = System.currentTimeMillis();
                            if (event.hasEventStart())
                            {
                                // Calendar.getInstance uses the device's default time zone. Both
                                // day keys come from this one calendar, so comparing them tells
                                // whether start and end fall on the same local day.
                                Calendar calGmt = Calendar.getInstance();
                                long startDayKey = StringFormatter.toDayKey(calGmt, event.startTime);
                                long endDayKey = StringFormatter.toDayKey(calGmt, event.endTime);
                                StringBuilder builder = new StringBuilder();
                                builder.append("\n\n");
                                builder.append(getResources().getString(R.string.feed_deatil_section_attach_calendar));
                                builder.append("\n");
                                // Holds a leading space plus the all-day label for all-day events,
                                // else an empty string; whether it is empty picks the layout
                                // below.
                                String allDayState = event.eventAllday ? " " + getResources().getString(R.string.state_all_day) : "";
                                // Same day: the date, then either a second line "start ~ end" or
                                // the all-day label on the date line. An event from 09:00 to 17:00
                                // on one day gives the date, a newline, then the two formatted
                                // times joined by " ~ ".
                                if (startDayKey == endDayKey)
                                {
                                    String date = StringFormatter.formatDate(getActivity(), event.startTime, now);
                                    String startTime = StringFormatter.formatTime(getActivity(), event.startTime);
                                    String endTime = StringFormatter.formatTime(getActivity(), event.endTime);
                                    builder.append(date);
                                    if (TextUtils.isEmpty(allDayState))
                                    {
                                        builder.append("\n");
                                        builder.append(String.format("%s ~ %s", startTime, endTime));
                                    }
                                    else
                                    {
                                        builder.append(allDayState);
                                    }
                                }
                                else
                                {
                                    String startDate = StringFormatter.formatDate(getActivity(), event.startTime, now);
                                    String endDate = StringFormatter.formatDate(getActivity(), event.endTime, now);
                                    String startTime = StringFormatter.formatTime(getActivity(), event.startTime);
                                    String endTime = StringFormatter.formatTime(getActivity(), event.endTime);
                                    // Multi-day events get one line for the start and one for the
                                    // end. Times are shown only when the event is not all-day;
                                    // all-day events show the two dates, with the label after the
                                    // first.
                                    if (TextUtils.isEmpty(allDayState))
                                    {
                                        builder.append(startDate).append(" ").append(startTime).append(allDayState);
                                        builder.append("\n").append(endDate).append(" ").append(endTime);
                                    }
                                    else
                                    {
                                        builder.append(startDate).append(allDayState);
                                        builder.append("\n").append(endDate);
                                    }
                                }
                                content += builder.toString();
                            }

                            intent.putExtra(Intent.EXTRA_TEXT, content);
                         }
                        break;
                }
                // The chooser title is a fixed literal, not a string resource.
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
    }

    /**
     * Applies the single-line mobile style, sets the message from the resource, passes the
     * duration argument to setActionText, attaches the listener, then shows the bar.
     */
    protected void showSnackBar(SnackBar snackBar, int resourceId, int duration, SnackBar.OnSnackBarActionListener listener)
    {
        snackBar.setStyle(R.style.Material_Widget_SnackBar_Mobile_Single);
        snackBar.setText(resourceId);
        snackBar.setActionText(duration);
        snackBar.setAction(listener);
        snackBar.show();
    }

    /* *********************** *
     * Users store event observer
     * *********************** */

    @Override
    public void onNameChanged(FeedListener context, String name)
    {
    }

    /**
     * Empty default: user status changes are ignored unless a subclass overrides this.
     */
    @Override
    public void onUserStatus(FeedListener context, int usrSeqId, String userId, boolean active)
    {
    }

    @Override
    public void onQuestionsLoaded(FeedListener context, Group[] messages)
    {
    }

    @Override
    public void onChannelsLoaded(FeedListener context, Channel[] channels)
    {
    }

    /**
     * Loaded and appended message batches both come as CalendarEvent arrays, the same type
     * buildShareTask shares; by default both are ignored.
     */
    @Override
    public void onMessagesLoaded(FeedListener context, String userId, CalendarEvent[] messages)
    {
    }

    @Override
    public void onReplyAdded(FeedListener context, ChatRoom room)
    {
    }

    @Override
    public void onMessagesAppended(FeedListener context, String userId, CalendarEvent[] messages)
    {
    }

    @Override
    public void onLoadStarted(FeedListener context)
    {
    }

    @Override
    public void onConnected(FeedListener context)
    {
    }

    @Override
    public void onDisconnected(FeedListener context)
    {
    }

    @Override
    public void onLoadFinished(FeedListener context)
    {
    }

    @Override
    public void onChatMessage(FeedListener context, String userId, CalendarEvent message)
    {
    }

    @Override
    public void onMessageEdited(FeedListener context, CalendarEvent messages)
    {
    }

    @Override
    public void onMessageDeleted(FeedListener context, CalendarEvent message)
    {
    }

    @Override
    public void onSessionChanged(FeedListener context, String ticket, boolean isUiEvent, int id)
    {
    }

    @Override
    public void onClosed(FeedListener context)
    {
    }

    @Override
    public void onCountChanged(FeedListener context, int totalUser)
    {
    }

    @Override
    public void onItemsLoaded(FeedListener context, ContactInfo[] members)
    {
    }

    @Override
    public void onMemberLeft(FeedListener context, String userId)
    {
    }

    /**
     * Transfer progress and received files are ignored by default; a subclass overrides these to
     * track a transfer by msgId.
     */
    @Override
    public void onTransferProgress(BackgroundTask.FeedListener context, int msgId, String userId, long fileSize, int percent)
    {
    }

    @Override
    public void onFileReceived(FeedListener context, String userId, FileInfo fileInfo)
    {
    }

    @Override
    public void onTopicChanged(FeedListener context, String topic)
    {
    }

    @Override
    public void onRemoved(FeedListener context, String topicId)
    {
    }

    @Override
    public void onEndReached(FeedListener context)
    {
    }

    @Override
    public void onTagsLoaded(FeedListener context, Tag[] messages)
    {
    }

    @Override
    public void onMenusLoaded(FeedListener context, ExtendMenu[] messages)
    {
    }

    @Override
    public void onReactionAdded(FeedListener context, ChatRoom room)
    {
    }

    @Override
    public void onReactionRemoved(FeedListener context, ChatRoom room)
    {
    }

    /**
     * Poll creation, update and close are ignored by default.
     */
    @Override
    public void onPollCreated(FeedListener context, Poll poll)
    {
    }

    @Override
    public void onPollUpdated(FeedListener context, Poll poll)
    {
    }

    @Override
    public void onPollClosed(FeedListener context, Poll poll)
    {
    }

    /**
     * These last callbacks take no FeedListener context; like all the others they do nothing
     * unless overridden.
     */
    @Override
    public void onLoginResult(String s, boolean b) {

    }

    @Override
    public void onErrorCode(int i) {

    }

    @Override
    public void onUnreadCount(int i) {

    }

    @Override
    public void onIndexChanged(int i) {

    }

    @Override
    public void onResultLoaded(ErrorResponse errorResponse) {

    }
}
