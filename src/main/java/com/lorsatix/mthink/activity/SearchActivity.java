/*
 * Hosts three search pages (chat, calendar, feed) as fragments in one container, showing one at a
 * time and sending the typed text only to the visible one. onCreate adds the pages, or takes back
 * ones the fragment manager restored under the same tags, and hides them all in one transaction.
 * It then opens the tab whose title string id matches the launch extra, or the first tab when none
 * matches. showTab swaps visibility, marks the selected button and repeats the current query on
 * the newly shown page.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import util.ViewUtils;

/**
 * Searches chat rooms, calendar events and feeds. The typed text goes to the page of the selected
 * tab; launch names the tab to open by its title string.
 */
public class SearchActivity extends TTTalkActivity
{
    private EditText searchEdit = null;
    /**
     * Title string ids in the same order as pages and tabButtons; launch passes one of them to
     * choose the starting tab.
     */
    private final int[] tabTitles = {R.string.search_tab_chat, R.string.search_tab_calendar, R.string.search_tab_feed};
    private final Button[] tabButtons = new Button[3];
    private final BaseFragment[] pages = new BaseFragment[3];
    /**
     * -1 means no tab shown yet: showTab then has nothing to hide, and onCreate uses it to detect
     * an extra that matched no title.
     */
    private int currentTab = -1;

    public static void launch(Activity activity, int tabResId)
    {
        Intent intent = new Intent(activity, SearchActivity.class);
        // With CLEAR_TOP, a SearchActivity already in the task clears the activities above it
        // instead of a second search being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_search_tab", tabResId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public int getInvalidId()
    {
        return 170;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.search_activity;
    }

    @Override
    public void onPreload()
    {
        // The keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        hideSoftInput();
        finish();
        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed()
    {
        // System back takes the same closing path, with the same animation, as the title bar's
        // button.
        onPreload();
    }

    public void hideSoftInput()
    {
        ViewUtils.hideKeyboard(this, searchEdit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewFinder.find(this, R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onPreload();
            }
        });
        searchEdit = (EditText) ViewFinder.find(this, R.id.edit_text_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only the visible page gets each change; the other pages receive the text when
                // showTab shows them.
                pages[currentTab].search(s);
            }
        });
        // Fresh pages are made every time, but the loop below replaces each with any fragment
        // restored under the same tag.
        pages[0] = SearchChatFragment.newInstance();
        pages[1] = SearchCalendarFragment.newInstance();
        pages[2] = SearchFeedFragment.newInstance();
        int[] buttonIds = {R.id.btn_tab_chat, R.id.btn_tab_calendar, R.id.btn_tab_feed};
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++)
        {
            final int tab = i;
            tabButtons[i] = (Button) ViewFinder.find(this, buttonIds[i]);
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showTab(tab);
                }
            });
            // The tag "search_page_" plus the index ties each page to its tab across recreation.
            BaseFragment restored = (BaseFragment) getSupportFragmentManager().findFragmentByTag("search_page_" + i);
            if (restored != null)
                pages[i] = restored;
            else
                transaction.add(R.id.search_container, pages[i], "search_page_" + i);
            // Each page starts hidden, restored or new, so only showTab decides which one is
            // visible.
            transaction.hide(pages[i]);
        }
        // commitNow attaches the pages before showTab runs its own transaction on them.
        transaction.commitNow();
        int tabResId = getIntent().getIntExtra("tttalk_fragment_search_tab", R.string.search_tab_chat);
        for (int i = 0; i < 3; i++)
        {
            // Example: an extra of R.string.search_tab_feed matches index 2 and opens the feed
            // page; an unknown id matches nothing, leaving currentTab at -1.
            if (tabTitles[i] == tabResId)
                showTab(i);
        }
        if (currentTab < 0)
            showTab(0);
    }

    private void showTab(int tab)
    {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0)
            transaction.hide(pages[currentTab]);
        transaction.show(pages[tab]).commitNow();
        for (int i = 0; i < 3; i++)
            tabButtons[i].setSelected(i == tab);
        currentTab = tab;
        // Passes the typed query to the page just shown so switching tabs keeps the search; an
        // empty field leaves the page as it was.
        if (searchEdit.length() > 0)
            pages[tab].search(searchEdit.getText());
    }
}
