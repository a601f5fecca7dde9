/*
 * Collects a new feed post on one screen and sends it. The static starters put an optional group
 * id and an optional event time into the intent, and onCreate reads them and wires the inputs and
 * buttons. Picks come back through onActivityResult, which adds to the images and files lists or
 * replaces the single place. refreshAttachments then redraws the strip from that state. send()
 * checks the input, builds a CalendarEvent from the text, recipients, attachments and time, stores
 * it, hands it to FeedPostSender and closes the screen.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.MainPaneSwitcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;
import com.lorsatix.mthink.ui.view.EditTextRecipient;

import java.util.ArrayList;

import api.UrlBuilder;
import app.chat.FeedPostSender;
import config.AppConfig;

/**
 * Writes a feed post: the text with @mentions and #hashtags, the recipients (the group when
 * started from one), picked images and files. Done stores the post as sending and hands it to
 * FeedPostSender, which uploads the attachments and then the post.
 */
public class FeedComposeActivity extends TTTalkActivity {

    /**
     * Request codes that onActivityResult uses to tell the three pickers apart, so each must stay
     * distinct.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_PLACE = 2;
    private static final int REQUEST_PICK_FILE = 3;

    /**
     * Main-looper handler passed to refreshAttachments, including from the thumbnail tap
     * listeners.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Picked images and files, kept in pick order. refreshAttachments draws them from here, and
     * send() copies them into the post in the same order.
     */
    private final ArrayList<FileLoader.FileImage> images = new ArrayList<>();
    private final ArrayList<TTTalkContent.FeedAttachFile> files = new ArrayList<>();
    /**
     * At most one place: a new pick replaces it, and it stays null when none was picked.
     */
    private TTTalkContent.FeedAttachPlace place;
    /**
     * Null when started without a group. The recipient field is then shown and its picks become
     * the recipients.
     */
    private String groupId;
    /**
     * Zero means a plain post; any other value makes send() fill the event start and end.
     */
    private long eventTime;
    private EditText titleInput;
    private EditTextTagCompose messageInput;
    private EditTextRecipient recipientInput;
    private LinearLayout attachmentStrip;

    /**
     * Starts a post with no group and no event time.
     */
    public static void launch(Activity activity) {
        startCompose(activity, null);
    }

    /**
     * A date of 0 gives a plain post, because 0 is the value that marks no event.
     */
    public static void launchWithDate(Activity activity, long date) {
        startComposeWithTime(activity, null, date);
    }

    /**
     * Time 0 marks the post as not being an event.
     */
    public static void startCompose(Activity activity, String groupId) {
        startComposeWithTime(activity, groupId, 0L);
    }

    /** A post with a time is a calendar event that starts then and lasts an hour. */
    public static void startComposeWithTime(Activity activity, String groupId, long time) {
        // These extra keys must match the ones onCreate reads.
        Intent intent = new Intent(activity, FeedComposeActivity.class);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        intent.putExtra("tttalk_fragment_event_time", time);
        activity.startActivity(intent);
    }

    @Override
    public int getInvalidId() {
        return 60;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.feed_compose_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent extras give a null group and time 0, the same as launch().
        groupId = getIntent().getStringExtra("tttalk_fragment_group_id");
        eventTime = getIntent().getLongExtra("tttalk_fragment_event_time", 0L);
        titleInput = (EditText) ViewFinder.find(this, R.id.edit_feed_title);
        messageInput = (EditTextTagCompose) ViewFinder.find(this, R.id.edit_feed_input);
        messageInput.setHashTagEnable(true);
        recipientInput = (EditTextRecipient) ViewFinder.find(this, R.id.edit_to_recipient);
        recipientInput.setHintText(R.string.feed_compose_recipient_hint);
        // With a group, send() uses that group as the only recipient, so the field is hidden.
        recipientInput.setVisibility(groupId == null ? View.VISIBLE : View.GONE);
        // recipientClickListener is a field initializer, so it is already set when onCreate runs
        // even though it is declared further down.
        recipientInput.setOnClickRecipientListener(recipientClickListener);
        attachmentStrip = (LinearLayout) ViewFinder.find(this, R.id.layout_attachments);
        ((TextView) ViewFinder.find(this, R.id.title_title_text)).setText(R.string.feed_compose_title);
        ViewFinder.find(this, R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Done runs send(), which may stop on a toast and leave the screen open.
        Button doneButton = (Button) ViewFinder.find(this, R.id.title_right_button);
        styleButton(doneButton, R.string.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        ViewFinder.find(this, R.id.btn_attach_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result returns to onActivityResult under REQUEST_PICK_IMAGE.
                pickPhotoFromGallery(REQUEST_PICK_IMAGE);
            }
        });
        ViewFinder.find(this, R.id.btn_attach_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapActivity.startPicker(FeedComposeActivity.this, REQUEST_PICK_PLACE);
            }
        });
        ViewFinder.find(this, R.id.btn_attach_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_PICK_FILE);
            }
        });
    }

    /** The add button opens the recipient picker over the screen; its picks join the recipients. */
    private final EditTextRecipient.OnClickRecipientListener recipientClickListener = new EditTextRecipient.OnClickRecipientListener() {
        // Created on the first tap and reused, so later taps share one pane switcher over the
        // content view.
        private MainPaneSwitcher panes;

        public void onInit(EditTextRecipient input) {
        }

        public void onClick(final EditTextRecipient input) {
            if (panes == null) {
                panes = new MainPaneSwitcher(FeedComposeActivity.this, findViewById(android.R.id.content), attachmentStrip);
            }
            // The picker starts from the recipients already in the field.
            RecipientPickerFragment picker = RecipientPickerFragment.newInstance(input.getRecipients());
            picker.setListener(new RecipientPickerFragment.OnRecipientPickListener() {
                public void onRecipientsPicked(RecipientPickerFragment selector, ArrayList<TTTalkContent.FeedRecipient> recipients) {
                    // Each pick is passed to addRecipient in order. The picker page is popped
                    // after adding, and also on cancel.
                    for (TTTalkContent.FeedRecipient recipient : recipients) {
                        input.addRecipient(recipient);
                    }
                    panes.popDefault();
                }

                public void onCancel(RecipientPickerFragment selector) {
                    panes.popDefault();
                }
            });
            panes.showPage(picker, R.anim.slide_from_bottom, R.anim.hold);
        }

        public boolean onInterceptBack(EditTextRecipient input) {
            // Returning false does not take over the back press.
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs RESULT_OK. A cancelled pick, or a missing uri for images and files,
        // changes nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The image list is not changed on this line; the uri goes to ImageAttachTask.
            new ImageAttachTask(this).execute(data.getData());
        } else if (requestCode == REQUEST_PICK_PLACE && resultCode == RESULT_OK && data != null) {
            // Replaces any earlier place with the one MapActivity returned.
            place = data.getParcelableExtra(MapActivity.EXTRA_PLACE);
            refreshAttachments(handler);
        } else if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Name, absolute path and size come from the resolved File, so the size is its length
            // at pick time. Picking the same file twice adds two entries.
            java.io.File picked = FileLoader.getFileFromUri(data.getData());
            TTTalkContent.FeedAttachFile file = new TTTalkContent.FeedAttachFile();
            file.fileName = picked.getName();
            file.localPath = picked.getAbsolutePath();
            file.fileSize = picked.length();
            files.add(file);
            refreshAttachments(handler);
        }
    }

    /**
     * Only appends to the list; a caller must call refreshAttachments for the image to show.
     */
    void addImage(FileLoader.FileImage image) {
        images.add(image);
    }

    /** Shows one thumbnail a picked image, a tap on it takes the image out; then the files' names, one a line. */
    void refreshAttachments(Handler handler) {
        // The strip is rebuilt from the lists on every call, so removals and new picks show
        // without tracking single views. With two images, one file and a place it ends with four
        // children: two thumbnails, one column of names and the place thumbnail.
        attachmentStrip.removeAllViews();
        for (final FileLoader.FileImage image : images) {
            ImageView thumb = new ImageView(this);
            thumb.setImageBitmap(android.graphics.BitmapFactory.decodeFile(image.filePath));
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this exact image object and redraws, so a post built afterwards no
                    // longer contains it.
                    images.remove(image);
                    refreshAttachments(FeedComposeActivity.this.handler);
                }
            });
            // Each thumbnail is 160 by 160 pixels.
            attachmentStrip.addView(thumb, new LinearLayout.LayoutParams(160, 160));
        }
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        for (TTTalkContent.FeedAttachFile file : files) {
            TextView name = new TextView(this);
            name.setText(file.fileName);
            names.addView(name);
        }
        // The names column is added only when there is at least one file.
        if (!files.isEmpty()) {
            attachmentStrip.addView(names);
        }
        // The place thumbnail comes last and, unlike image thumbnails, has no tap to remove it.
        // Its address becomes the content description.
        if (place != null) {
            ImageView thumb = new ImageView(this);
            thumb.setImageBitmap(android.graphics.BitmapFactory.decodeFile(place.localPath));
            thumb.setContentDescription(place.address);
            attachmentStrip.addView(thumb, new LinearLayout.LayoutParams(160, 160));
        }
    }

    private void send() {
        // The tag text goes to FeedPostSender beside the feed, while the plain text fills
        // sumupText.
        String text = messageInput.getTagText();
        // Blank means only whitespace. A post that has a place but no text, image or file is
        // refused here, because the check does not look at the place.
        if (TextUtils.isEmpty(messageInput.getText().toString().trim()) && images.isEmpty() && files.isEmpty()) {
            Toast.makeText(this, R.string.feed_compose_message_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        TTTalkContent.CalendarEvent feed = new TTTalkContent.CalendarEvent();
        if (groupId != null) {
            // A group that is not found in the store still becomes the recipient, with a null name
            // and type 10.
            TTTalkContent.Group group = TTTalkContent.ContentStore.getInstance().getGroupInfo(groupId);
            TTTalkContent.FeedRecipient recipient = new TTTalkContent.FeedRecipient();
            recipient.recipientId = groupId;
            recipient.recipientName = group != null ? group.groupName : null;
            recipient.recipientType = group != null ? group.groupType : 10;
            feed.recipients.add(recipient);
        } else if (recipientInput.getRecipients() != null) {
            // The field's recipients are copied into the feed in their order.
            java.util.Collections.addAll(feed.recipients, recipientInput.getRecipients());
        }
        // Reached with no recipients only when there is no group and nothing was picked in the
        // field.
        if (feed.recipients.isEmpty()) {
            Toast.makeText(this, R.string.error_empty_recipient, Toast.LENGTH_SHORT).show();
            return;
        }
        feed.senderId = AppConfig.UserSession.getUserId();
        feed.title = titleInput.getText().toString().trim();
        feed.sumupText = messageInput.getText().toString();
        feed.setHashTags(messageInput.getHashTags());
        feed.state = 1;
        feed.createDate = System.currentTimeMillis();
        feed.updateDate = feed.createDate;
        // 3,600,000 ms is one hour: an eventTime of 1,000 gives eventStart 1,000 and eventEnd
        // 3,601,000.
        if (eventTime != 0L) {
            feed.eventStart = eventTime;
            feed.eventEnd = eventTime + 3600000L;
        }
        // Each picked image becomes an attachment carrying its name, local path, size and pixel
        // width and height.
        for (FileLoader.FileImage image : images) {
            TTTalkContent.FeedAttachImage attachImage = new TTTalkContent.FeedAttachImage();
            attachImage.fileName = image.fileName;
            attachImage.localPath = image.filePath;
            attachImage.fileSize = image.fileSize;
            attachImage.width = image.width;
            attachImage.height = image.height;
            feed.addImage(attachImage);
        }
        for (TTTalkContent.FeedAttachFile file : files) {
            feed.addFile(file);
        }
        // A null place is passed as it is when none was picked.
        feed.setPlace(place);
        UrlBuilder.FeedPost post = new UrlBuilder.FeedPost(feed, text);
        // The post is inserted before it goes to the sender. The application context is passed
        // because this activity finishes on the following line.
        post.insert(this);
        FeedPostSender.getInstance().sendFeedPost(TTTalkApplication.appContext, groupId, post);
        finish();
    }
}
