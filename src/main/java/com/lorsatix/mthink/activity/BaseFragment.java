package com.lorsatix.mthink.activity;

import util.ViewUtils;

/**
 * A page of the search screen. Each page runs the query it is handed, and listens to the store's
 * change events through TalkFragment's ChannelListener.
 */
public abstract class BaseFragment extends PageFragment
{
    public abstract void search(CharSequence query);

    public void hideKeyboard()
    {
        if (getActivity() != null)
        {
            ViewUtils.hideKeyboard(getActivity());
        }
    }
}
