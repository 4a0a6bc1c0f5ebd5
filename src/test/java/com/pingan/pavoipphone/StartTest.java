/*
 * Drives a first launch under Robolectric through the guide pager, then Splash and the welcome
 * screen with its two buttons. The steps depend on order, because only the swipe past the last
 * page finishes the guide and stores the first-start flag that the later screens follow.
 */
package com.pingan.pavoipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.pingan.pavoipphone.ui.activities.FirstActivity;
import com.pingan.pavoipphone.ui.activities.GuideActivity;
import com.pingan.pavoipphone.ui.activities.SplashActivity;
import com.pingan.pavoipphone.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** First start: the guide's three pages, then past the last one Splash and the welcome screen. */
    @Test
    public void firstStartShowsGuideThenWelcome() throws Exception {
        Host.startStandIns();
        assertTrue(RuntimeEnvironment.getApplication() instanceof UApplication);
        Activity guide = Host.launch(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(Host.find(guide.getWindow().getDecorView(), "注册"));
        // Swipes from page 0 take the pager to pages 1 and 2. With 3 pages, a third swipe has no
        // page left to show.
        for (int page = 1; page < 3; page++) {
            Host.swipe(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(guide.isFinishing());
        // This swipe past page 2 is the one that finishes the guide, which is why the activity is
        // checked as still running just before it.
        Host.swipe(pager);
        assertTrue(guide.isFinishing());
        // The default true is passed so that a missing key fails the check. Only a stored false
        // passes.
        assertEquals(false, SharePreferenceUtil.getValue(guide, "isFirstIn", true));

        assertNotNull(Host.awaitActivity(SplashActivity.class, 2000));
        Activity welcome = Host.awaitActivity(FirstActivity.class, 5000);
        assertNotNull(welcome);
        assertNotNull(Host.find(welcome.getWindow().getDecorView(), "登录"));
        assertNotNull(Host.find(welcome.getWindow().getDecorView(), "注册"));
    }
}
