/*
 * Runs the app from its launcher entry on a fresh SiteServer for each test. One test reaches
 * MainActivity, clicks through the four tabs and checks the fragment, title and share control that
 * each one shows. The other presses back on the splash right away and checks that nothing is
 * started afterwards. The server is started in setUp and stopped in tearDown, so the tests share
 * no server state.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetia.cilixingqiu.mvp.ui.activity.collection.CollectionFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.listing.SearchFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.RegionTvFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.VipFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.Phone;
import standin.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SiteServer server;

    @Before
    public void setUp() {
        server = SiteServer.start(0);
        // Phone.useSites receives the server only after it has started, so the two calls must stay
        // in this order.
        Phone.useSites(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startReachesTheFourTabsAndEachTabShowsItsScreen() {
        // The test needs Phone.launch(4500) to land past the splash on MainActivity, and
        // everything below relies on that.
        Activity activity = Phone.launch(4500);
        assertTrue(activity instanceof MainActivity);
        ViewGroup tabs = activity.findViewById(2131296750);
        assertEquals(Arrays.asList("磁力搜索", "热门VIP", "精品影视", "我的收藏"), Phone.visibleTexts(tabs));

        Class<?>[] screens = {SearchFragment.class, VipFragment.class, RegionTvFragment.class, CollectionFragment.class};
        TextView title = activity.findViewById(2131296774).findViewById(2131296858);
        View share = activity.findViewById(2131296774).findViewById(2131296490);
        // Visits tabs 1, 2 and 3, then 0 last, so the first tab is reached by switching back to it
        // and is not just the initial state. Index i picks both the expected fragment class in
        // screens and the tab label that the title must repeat.
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs.getChildAt(i).performClick();
            // Runs the queued fragment transaction so that findFragmentById sees the new screen.
            ShadowLooper.idleMainLooper();
            Fragment shown = ((AppCompatActivity) activity).getSupportFragmentManager()
                    .findFragmentById(android.support.design.R.id.container);
            assertTrue(screens[i].isInstance(shown));
            assertEquals(Phone.visibleTexts(tabs).get(i), title.getText().toString());
            // Only tab 0 shows the share control. For example, i = 2 expects it hidden and i = 0
            // expects it visible.
            assertEquals(i == 0, share.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void backOnTheSplashOpensNothingLater() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // back as soon as the splash is resumed: its first layout can take seconds on a loaded machine
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start().resume();
        // Back is pressed right after resume and the splash is then driven through destroy, so any
        // start it had scheduled would come due afterwards.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Checks for 5 s in 100 ms steps. Each step advances the main looper by 100 ms of virtual
        // time and also sleeps 100 ms of real time, so both delayed messages and work off the
        // looper get their chance. Any started activity fails the test at once.
        for (int t = 0; t < 5000; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
