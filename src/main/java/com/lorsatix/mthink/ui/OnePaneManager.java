/*
 * Single-pane PaneManager that puts each page fragment into the layout's one_pane container and
 * keeps the base class's page list in step with the fragment manager. bindViews must run before
 * pushPage, which adds fragments by the container id it looks up. pushPage and popTop first
 * execute their FragmentTransaction and then call the base method, so the shared list changes only
 * after the fragments have. popDefault picks reverse animations from the transition type stored on
 * the top page when it was pushed.
 */
package com.lorsatix.mthink.ui;

import androidx.fragment.app.FragmentTransaction;

import com.lorsatix.mthink.activity.PageFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.khu.R;

/**
 * adaptive manager for one pane layout
 */
public class OnePaneManager extends PaneManager {

    protected PaneOneLayout paneLayout;

    public OnePaneManager(TTTalkActivity activity) {
        super(activity);
    }


    @Override
    public void bindViews() {
        // The translucent flag is read only here, so setTranslucent has to be called before
        // bindViews to take effect.
        paneLayout =  ((PaneOneLayout) activity.findViewById(R.id.one_pane_layout));
        if (translucent)
            paneLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    @Override
    public PageFragment popDefault() {
        // Same mapping as push: type 3 (zoom) returns with slide_zoom_in/slide_to_right, type 1
        // with slide_from_left/slide_to_right, and all other types slide down.
        int position = topPage().getPosition();
        // transition types as returned by PaneManager.transitionType
        switch (position){
            case 3:
                return popTop(R.anim.slide_zoom_in, R.anim.slide_to_right);
            case 1:
                return popTop(R.anim.slide_from_left, R.anim.slide_to_right);
            case 2:
                return popTop(R.anim.hold, R.anim.slide_to_bottom);
        }
        return popTop(R.anim.hold, R.anim.slide_to_bottom);
    }

    /**
     * 执行后，fragmentManager.stack发生变化.
     */
    @Override
    public PageFragment popTop(int enter, int exit) {
        final PageFragment removed = topPage();
        if (removed != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Read before super.popTop removes index 0, so this is still the page under the one
            // being removed.
            PageFragment last = pageAt(1);
            transaction.setCustomAnimations(enter, exit);
            transaction.hide(removed);
            if(last!=null) {
                transaction.show(last);
            }
            transaction.remove(removed);
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            // The base class removes the top entry from the shared list only after the fragment
            // transaction has run.
            super.popTop(enter, exit);
        }
        return removed;
    }

    @Override
    public void pushPage(PageFragment page, int enter, int exit) {

        final PageFragment current = topPage();
        // dont't open the same page
        if (current != null && allowDuplicate == false && current.getInvalidId()== page.getInvalidId()) {
        	return;
        }
        
        int transitionType = PaneManager.transitionType(enter,exit);

        page.setPosition(transitionType);
     
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Animations, show and hide are set only when both ids are non-zero; otherwise the page is
        // just added and the current page is not hidden.
        if(enter!=0&&exit!=0) {
            transaction.setCustomAnimations(enter, exit);
            transaction.show(page);
            if(current!=null) {
                transaction.hide(current);
            }
        }
        transaction.add(paneLayout.getOnePaneId(), page);
        if (!transaction.isEmpty()) {
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        // The base class inserts the page at index 0 of the shared list.
        super.pushPage(page, enter, exit);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pane_one;
    }
}
