package com.lorsatix.mthink.activity;

/**
 * A page of the main screen's panes and tabs: the name most screens give TalkFragment.
 */
public class PageFragment extends TalkFragment {

    /** Called before a page reloads its content; pages that keep state to reset override it. */
    public void onPreload() {
    }
}
