package com.lorsatix.mthink.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ChatProbeTest {
    @Test
    public void probe() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        System.out.println("MAIN:\n" + AppDriver.screenText(main));
        java.lang.reflect.Field f = TTTalkMainActivity.class.getDeclaredField("pager");
        f.setAccessible(true);
        ((androidx.viewpager.widget.ViewPager) f.get(main)).setCurrentItem(1);
        AppDriver.idle();
        System.out.println("CHAT:\n" + AppDriver.screenText(main));
        System.out.println("PUSH connected? " + push.PushManager.getInstance(main));
    }
}
