package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.khu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.AppDriver;

/** The member tab: search, the organisation chart, the profile card. */
@RunWith(RobolectricTestRunner.class)
public class MemberDirectoryTest {

    @Test
    public void searchByNameKeepsTheMatchingMember() {
        View tab = memberTab(AppDriver.start("alice"));
        ((EditText) tab.findViewById(R.id.edit_text_search)).setText("Bru");
        AppDriver.idle();
        assertEquals(List.of("Bruno (Bruno Silva)"), names(tab));
    }

    @Test
    public void organisationChartOpensADepartment() {
        View tab = memberTab(AppDriver.start("alice"));
        tab.findViewById(R.id.top_right_button).performClick();
        AppDriver.idle();
        assertEquals(List.of("Engineering", "Member services"), names(tab));
        ListView list = tab.findViewById(R.id.list_member);
        View engineering = row(list, "Engineering");
        list.performItemClick(engineering, list.getPositionForView(engineering), 0);
        AppDriver.idle();
        assertTrue(names(tab).toString(), names(tab).containsAll(List.of("Alice", "Chen")) && names(tab).size() == 2);
    }

    @Test
    public void profileCardCallButtonDialsTheMembersNumber() {
        View tab = memberTab(AppDriver.start("alice"));
        ListView list = tab.findViewById(R.id.list_member);
        View bruno = row(list, "Bruno (Bruno Silva)");
        list.performItemClick(bruno, list.getPositionForView(bruno), 0);
        AppDriver.idle();
        View call = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.btn_call);
            call = found != null ? found : call;
        }
        assertNotNull("no profile card", call);
        call.performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-1000-1002", dial.getData().toString());
    }

    static View memberTab(TTTalkMainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MemberListFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no member tab");
    }

    static List<String> names(View tab) {
        ListView list = tab.findViewById(R.id.list_member);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_name_text);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.user_name_text);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
