package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsatix.mthink.khu.R;

import config.AppConfig;

/**
 * One image of a feed's gallery, with a play mark for a video. A single image fills the gallery;
 * several show as squares side by side, the ones after the first with a gap before them.
 */
public class ItemFeedAttachImage extends FrameLayout {
    public ImageView imageView;
    private View videoMark;

    public ItemFeedAttachImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.attach_image);
        videoMark = findViewById(R.id.attach_video_mark);
    }

    public void setSingleSize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
    }

    public void setMultiSize(boolean first) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = AppConfig.getImageHeight(getResources());
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).leftMargin = first ? 0 : getResources().getDimensionPixelSize(R.dimen.feed_image_gap);
        }
        setLayoutParams(params);
    }

    public void setVideo(boolean video) {
        videoMark.setVisibility(video ? VISIBLE : GONE);
    }
}
