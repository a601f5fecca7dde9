package com.lorsatix.mthink.ui;

import androidx.fragment.app.FragmentManager;

import com.lorsatix.mthink.activity.PageFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.khu.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Central class for managing interactions with the page stack and panes.
 */
public abstract class PaneManager {
    /**
     * Index 0 is the top of the stack: pushPage inserts at 0 and popTop removes index 0.
     */
    protected final ArrayList<PageFragment> pages = new ArrayList<PageFragment>();

    protected final TTTalkActivity activity;
    protected final FragmentManager fragmentManager;
    protected boolean allowDuplicate = false;
    protected boolean translucent = false;


    public PaneManager(TTTalkActivity activity) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
    }

    public int size() {
        return pages.size();
    }

    public boolean isSinglePage() {
    	return pages.size()<=1;
    }
    
    public PageFragment topPage() {
        return !pages.isEmpty() ? pages.get(0) : null;
    }

    public PageFragment pageAt(int position) {
        int maxIndex = pages.size() - 1;
        // Positions out of range give null instead of throwing. For example, with 2 pages
        // pageAt(2) is null.
        return (position < 0 || maxIndex < position) ? null : pages.get(position);
    }
    public PageFragment findPageById(int id) {
        Iterator<PageFragment> iterator = pages.iterator();
        while (iterator.hasNext()) {
            PageFragment page = iterator.next();
            if (page.getInvalidId() == id) {
                return page;
            }
        }

        return null;
    }

    public PageFragment popTop(int enter, int exit) {
        // A null entry at index 0 stays in the list, and null is returned.
        if (!pages.isEmpty()) {
            PageFragment frag = pages.get(0);
            if (frag != null) {
                pages.remove(0);
                return frag;
            }
        }
        return null;
    }

    /**
     * enter and exit are ignored here; subclasses use them.
     */
    public void pushPage(PageFragment page, int enter, int exit) {
        pages.add(0, page);
    }

    public void setAllowDuplicate(boolean value) {
        allowDuplicate = value;
    }

    /** A translucent pane lets the screen below show where its pages draw nothing. */
    public void setTranslucent(boolean value) {
        translucent = value;
    }

    public abstract PageFragment popDefault();

    public abstract void bindViews();

    /**
     * Maps the enter/exit animations to a transition type:
     * 1 = push, 3 = zoom, 2 = slide from bottom, 0 = other.
     */
    public static int transitionType(int enter, int exit) {
        // The push case needs both exact ids. The zoom case looks at exit, the bottom case at
        // enter, and unknown pairs map to 0.
        if (enter == R.anim.slide_to_left && exit == R.anim.slide_from_right) {
            return 1;
        }
        if(exit == R.anim.slide_zoom_out){
            return 3;
        }
        if(enter == R.anim.slide_from_bottom){
            return 2;
        }
        return 0;

    }

    public abstract int getLayoutId();
}
