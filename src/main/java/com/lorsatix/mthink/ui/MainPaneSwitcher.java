/*
 * Keeps its own stack of page fragments, newest at index 0, and runs FragmentManager transactions
 * that lay a page over the current one or pop the top page to reveal the one beneath. showPage
 * adds the fragment into the container, hides the previous top and then pushes it onto the list.
 * popWithAnimation hides and removes the top fragment, shows the next one and then drops it from
 * the list. Each transaction is executed at once, so the list and the fragment manager agree when
 * the call returns. When a sliding menu is set, showing a page disables it, and a pop that empties
 * the stack enables it again.
 */
package com.lorsatix.mthink.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.PageFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.view.slidingmenu.SlidingMenu;

import java.util.ArrayList;

/**
 * View animation manager. 通过标注的动画制定切换的位置。
 */
public class MainPaneSwitcher {

    //被切换的页面在的容器
    private View container;
    //被切换针对动画的view
    private View animatedView;

    /**
     * Optional; while null, showing and popping pages leave no menu to enable or disable.
     */
    private SlidingMenu slidingMenu;

    /**
     * Filled by the constructor from the activity's support fragment manager, which every
     * transaction below uses.
     */
    private FragmentManager fragmentManager = null;

    //不需要fragmentmanager 代管，方法不会出发fragment的行为
    private ArrayList<PageFragment> pages = new ArrayList<PageFragment>();

    /**
     * Drops index 0 only when it holds a non-null page; a null entry stays in place and null is
     * returned.
     */
    private PageFragment removeTop(){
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
     * Inserting at 0 keeps the newest page at index 0, so pageAt(1) is always the page that a pop
     * will reveal.
     */
    private void addTop(PageFragment fragment){
        pages.add(0,fragment);
    }

    /**
     * 通过slidingmenu.可以将一些逻辑和顶层的slidingmenu耦合在一起
     */
    public boolean hasSlidingMenu() {
        return slidingMenu != null;
    }

    public boolean isStackEmpty() {
        return pages.isEmpty();
    }

    /**
     * 在主界面的堆栈中的第一个
     */
    public PageFragment topPage() {
        return !pages.isEmpty() ? pages.get(0) : null;
    }
    /**
     * Out-of-range positions give null: with two pages maxIndex is 1, so pageAt(2) and pageAt(-1)
     * both return null.
     */
    public PageFragment pageAt(int position) {
        int maxIndex = pages.size() - 1;
        return (position < 0 || maxIndex < position) ? null : pages.get(position);
    }

    /**
     * Reverses the transition type that showPage stored on the top page, for example a page pushed
     * with slide_to_left/slide_from_right got type 1 and leaves with
     * slide_from_left/slide_to_right; types 2 and 0 both slide out to the bottom.
     */
    public PageFragment popDefault(){
        int position = topPage().getPosition();
        // transition types as returned by PaneManager.transitionType
        switch (position){

            case 3:
                return popWithAnimation(R.anim.slide_zoom_in, R.anim.slide_to_right);
            case 1:
                return popWithAnimation(R.anim.slide_from_left, R.anim.slide_to_right);
            case 2:
                return popWithAnimation(R.anim.hold, R.anim.slide_to_bottom);
        }
        return popWithAnimation(R.anim.hold, R.anim.slide_to_bottom);
    }

    /**
     * The enter animation plays on the page revealed beneath and the exit animation on the page
     * removed.
     */
    public PageFragment popWithAnimation(int enter, int exit){
        final PageFragment removed = topPage();
        if (removed != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            PageFragment last = pageAt(1);
            transaction.setCustomAnimations(enter, exit);
            transaction.hide(removed);
            if(last!=null) {
                transaction.show(last);
            } else if (enter != 0) {
                Animation a = AnimationUtils.loadAnimation(TTTalkApplication.appContext, enter);
                animatedView.startAnimation(a);
            }
            transaction.remove(removed);
            if (!transaction.isEmpty()) {
                // The commit still goes through after the activity has saved its state, and
                // executing the pending transactions at once makes the removal finish before the
                // list changes.
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            // The list changes only after the transaction, so pageAt(1) above still saw the page
            // beneath the one being removed.
            removeTop();

            if (hasSlidingMenu() && isStackEmpty()) {
                slidingMenu.setSlidingMenuEnabled(true);
            }
        }
        return removed;
    }

    /**
     * Does nothing when the page has the same invalid id as the current top, so tapping the same
     * entry twice pushes one copy.
     */
    public void showPage(PageFragment page,int enter,int exit){
        final PageFragment current = topPage();
        // dont't open the same page
        if (current != null && current.getInvalidId() == page.getInvalidId()) {
            return;
        }
        int transitionType = PaneManager.transitionType(enter,exit);

        // Stores the type on the page so popDefault can later choose the reverse animations.
        page.setPosition(transitionType);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(enter, exit);
        transaction.show(page);
        if(current!=null) {
            transaction.hide(current);
        } else if (exit != 0) {
            Animation a = AnimationUtils.loadAnimation(TTTalkApplication.appContext, exit);
            animatedView.startAnimation(a);
        }
        transaction.add(container.getId(), page);
        if (!transaction.isEmpty()) {
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }

        addTop(page);

        // The menu stays off while any page covers the main layout.
        if (hasSlidingMenu()) {
            slidingMenu.setSlidingMenuEnabled(false);
        }
    }

    public MainPaneSwitcher(TTTalkActivity activity,View container,View animatedView){
        fragmentManager = activity.getSupportFragmentManager();
        this.container = container;
        this.animatedView = animatedView;
    }

    /** Shifts the layout under the panes by x, y; 0, 0 puts it back in place. */
    public void setOffset(int x, int y){
        animatedView.setTranslationX(x);
        animatedView.setTranslationY(y);
    }

    public void setSlidingMenu(SlidingMenu menu){
        slidingMenu = menu;
    }

}
