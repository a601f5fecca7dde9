/*
 * Shows a notice's HTML body above a vertical list of attachment rows and sends taps on those rows
 * to one listener. setBody and setFileAttach work independently of each other. Each setFileAttach
 * call rebuilds the rows from scratch, and each row holds its file in its tag so the shared click
 * code can find it.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.List;

/**
 * The body of a notice: its HTML in a web view, and below it one row per attached file, which
 * tells the listener when it is tapped.
 */
public class HeaderNoticeDetatil extends LinearLayout {

    public interface OnDetailListener {
        void onFileClick(View view, TTTalkContent.NoticeDetail.NoticeFile file);
    }

    /**
     * Public, so callers can work on the web view directly; setBody is the only load done in this
     * class.
     */
    public WebView contentView;
    private final LinearLayout fileList;
    /**
     * May stay null, and row taps are then ignored.
     */
    private OnDetailListener detailListener;

    public HeaderNoticeDetatil(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentView = new WebView(context);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fileList = new LinearLayout(context);
        fileList.setOrientation(VERTICAL);
        addView(fileList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnDetailListener(OnDetailListener listener) {
        detailListener = listener;
    }

    public void setBody(String html) {
        // Loads the string as UTF-8 text/html with no base URL and no history URL.
        contentView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setFileAttach(List<TTTalkContent.NoticeDetail.NoticeFile> files) {
        // Drops rows from an earlier call, so a second call replaces the list instead of appending
        // to it.
        fileList.removeAllViews();
        // 12 dp converted to pixels for this screen; at a density of 2.0 that is 24 px on each
        // side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (TTTalkContent.NoticeDetail.NoticeFile file : files) {
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding, padding, padding);
            row.setText(file.label);
            // The click handler reads the file from the tapped view's tag, not from the loop
            // variable.
            row.setTag(file);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailListener != null) {
                        detailListener.onFileClick(v, (TTTalkContent.NoticeDetail.NoticeFile) v.getTag());
                    }
                }
            });
            fileList.addView(row);
        }
    }
}
