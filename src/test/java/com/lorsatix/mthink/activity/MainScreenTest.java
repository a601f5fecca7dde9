package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.lorsatix.mthink.khu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppDriver;

/** The main screen: tabs, side menu, panes, logout, notification routing. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void probe() {
        TTTalkMainActivity main = AppDriver.start("alice");
        main.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        System.out.println("MENU\n" + AppDriver.screenText(main));
        System.out.println("QR " + main.findViewById(R.id.title_qrcode_button).getVisibility());
    }
}
