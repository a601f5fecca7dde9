/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager builds one equal-width tab per
 * adapter page and registers a private page listener. That listener writes the selected position
 * and the scroll fraction into the inner strip, redraws it, then forwards each event to the
 * listener given to setOnPageChangeListener. The strip draws a divider after each tab but the
 * last, and an indicator that slides from the selected tab toward the next. setCustomTabView has
 * to come before setViewPager, and nothing is drawn until a colorizer is set.
 */
package com.lorsatix.mthink.ui.view.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page of a ViewPager, with an indicator under the selected tab. Tapping a
 * tab selects its page; swiping the pager moves the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies colors by tab position: the strip asks for the indicator color of the selected
     * position and a divider color for the divider after each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to at least this view's width, so tabs that fit
        // share the full width through their equal weights.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Only stored here; the layout id is read when setViewPager inflates the tabs.
     */
    public void setCustomTabView(int layoutResId) {
        tabViewLayoutId = layoutResId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Redraws so the new colors show at once, since the strip draws nothing while the
        // colorizer is null.
        tabStrip.invalidate();
    }

    /**
     * One listener is kept and a new one replaces the old; it receives every event that the
     * private listener gets from the pager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Clears the old tabs and unhooks the private listener from the previous pager, so calling
        // this again leaves only the new pager driving the strip.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        // A null pager leaves an empty strip with no listener attached.
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // attachToRoot is false because the tab is added below with its own weighted layout
            // params.
            View tab = inflater.inflate(tabViewLayoutId, tabStrip, false);
            // Each click listener captures its own copy of the index and calls setCurrentItem on
            // whatever pager the field holds at tap time.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share: 3 tabs in a 900 px strip
            // are 300 px each.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts the indicator on the pager's current page without waiting for a scroll event.
        tabStrip.selectedPosition = pager.getCurrentItem();
    }

    public View getTabView(int position) {
        return tabStrip.getChildAt(position);
    }

    public int getTabViewCount() {
        return tabStrip.getChildCount();
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a swipe, position is the page at the left and positionOffset is its fraction
            // toward the next page, which onDraw uses to slide the indicator.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = 0f;
            tabStrip.invalidate();
            // Scrolls the strip toward the selected tab's left edge, as far as the scroll range
            // allows.
            View tab = getTabView(position);
            if (tab != null) {
                smoothScrollTo(tab.getLeft(), 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The row of tabs; draws the selected tab's indicator and the dividers between tabs. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing on so the indicator and
            // dividers appear.
            setWillNotDraw(false);
            // 3 dp in pixels, so at density 2.0 the indicator is 6 px tall.
            indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // Draws nothing before tabs or colors exist, or when the selected position is past the
            // last tab.
            if (count == 0 || colorizer == null || selectedPosition >= count) {
                return;
            }
            int height = getHeight();
            // Dividers go after every tab but the last: 1 px wide at the child's right edge,
            // spanning the middle half of the height.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                canvas.drawRect(child.getRight(), height / 4f, child.getRight() + 1, height * 3 / 4f, paint);
            }
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between pages both indicator edges move linearly toward the next tab's edges. With
            // tabs at 0–300 and 300–600 and an offset of 0.5, the indicator spans 150–450. The
            // last tab has no next tab, so its indicator stays put.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = left + selectionOffset * (next.getLeft() - left);
                right = right + selectionOffset * (next.getRight() - right);
            }
            paint.setColor(colorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        }
    }
}
