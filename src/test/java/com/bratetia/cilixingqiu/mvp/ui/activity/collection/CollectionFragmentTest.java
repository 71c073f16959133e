/*
 * Drives the favourites tab of the launched app through entries that add stores in
 * FavoriteManager. It covers the grid and its empty image, and taps that open MediaActivity for a
 * media entry or, after a page entry has loaded, one of four TV player activities. It also covers
 * a long-press dialog that deletes, and a delete made while a page load is still running. Entries
 * added after launch only appear once the tab is left and entered again. Page taps are awaited
 * with RxJava's computation scheduler replaced by a TestScheduler that is advanced by hand;
 * tearDown resets the plugins and stops the server.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.collection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvHanJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvMeiJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvRiJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvYueyujuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.MediaActivity;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Phone;
import standin.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The favourites tab from the app's start: grid, taps and deletion. */
@RunWith(RobolectricTestRunner.class)
public class CollectionFragmentTest {
    private SiteServer server;
    /**
     * Set by each test from Phone.launch before tab() is called, because tab() reads it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        server = SiteServer.start(0);
        Phone.useSites(server);
    }

    @After
    public void tearDown() {
        // Undoes the computation scheduler handler that some tests install, so their TestScheduler
        // does not carry into the next test.
        RxJavaPlugins.reset();
        server.stop();
    }

    /**
     * Builds a favourite whose URL and cover point at this test's server base, always typed 电视剧,
     * and stores it under cacheType. tvType is null for the media entry. For page entries it goes
     * with the player that is opened: in the tap test hanjutv ends in TvHanJuPlayerActivity.
     */
    private MsgBean add(String path, String title, String tvType, String cacheType) {
        MsgBean bean = new MsgBean();
        bean.setUrl(server.base() + path);
        bean.setTitle(title);
        bean.setCover(server.base() + "/img/1001.png");
        bean.setType("电视剧");
        bean.setTvType(tvType);
        FavoriteManager.getInstance().addFavorite(bean, cacheType);
        return bean;
    }

    /**
     * Clicks tab i, idles the looper so the fragment switch completes, and then looks up the grid
     * again. Callers use this fresh result rather than a grid they kept from an earlier call.
     */
    private RecyclerView tab(int i) {
        ((ViewGroup) activity.findViewById(2131296750)).getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.msg_recycler_view);
    }

    /**
     * Reads only attached children, and skips those without a title view, such as the footer. An
     * empty grid therefore gives an empty list.
     */
    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.head_txt_option);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View item(RecyclerView grid, int i) {
        // The holder at position i must already be laid out, otherwise
        // findViewHolderForAdapterPosition gives null and this line throws.
        return grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_click);
    }

    @Test
    public void gridShowsMediaThenPageFavouritesOrItsEmptyView() {
        // No favourites exist at launch, so tab 3 must show the empty image and no titles.
        activity = Phone.launch(4500);
        RecyclerView grid = tab(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_image).getVisibility());
        assertEquals(new ArrayList<String>(), titles(grid));

        add("/yueyuju/tv/1011/index.html", "港岛风云", "yueyuju", FavoriteManager.CACHE_TYPE_PAGE);
        add("/movie.douban.com/subject/1001/", "星际回声", null, FavoriteManager.CACHE_TYPE_MEDIA);
        // Leaving tab 3 and coming back is what makes the grid pick up the entries added after
        // launch.
        tab(0);
        grid = tab(3);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_image).getVisibility());
        // The media entry comes first even though the page entry was added before it.
        assertEquals(Arrays.asList("星际回声", "港岛风云"), titles(grid));
        tab(0);
        // After two entries, position 2 holds the footer. A second trip through the tabs must
        // still leave it with one child, so returning to the tab does not stack footers.
        ViewGroup footer = (ViewGroup) tab(3).findViewHolderForAdapterPosition(2).itemView;
        assertEquals(1, ((ViewGroup) footer.getChildAt(0)).getChildCount()); // one footer after two returns
    }

    @Test
    public void tapOpensMediaOrReadsThePageAndOpensItsPlayer() throws InterruptedException {
        add("/yueyuju/tv/1011/index.html", "港岛风云", "yueyuju", FavoriteManager.CACHE_TYPE_PAGE);
        add("/meijutt/content/meiju1002.html", "纽约夜行", "meijutt", FavoriteManager.CACHE_TYPE_PAGE);
        add("/rijutv/riju/1008.html", "东京食堂", "rijutv", FavoriteManager.CACHE_TYPE_PAGE);
        add("/hanjutv/hanju/1005.html", "首尔恋歌", "hanjutv", FavoriteManager.CACHE_TYPE_PAGE);
        // The grid shows the media entry at position 0 and the page entries newest first.
        // Positions 1 to 4 are therefore hanjutv, rijutv, meijutt and yueyuju, which is the order
        // of the players array.
        MsgBean media = add("/movie.douban.com/subject/1001/", "星际回声", null, FavoriteManager.CACHE_TYPE_MEDIA);
        activity = Phone.launch(4500);
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView grid = tab(3);

        item(grid, 0).performClick();
        // A media tap starts MediaActivity straight away with no loading, so the intent can be
        // read right after the click.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("collection", opened.getStringExtra("collection"));
        assertEquals(media.getUrl(), ((MsgBean) opened.getSerializableExtra("media")).getUrl());

        // Installed only after the media tap. The page taps below are awaited by advancing this
        // clock.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        Class<?>[] players = {TvHanJuPlayerActivity.class, TvRiJuPlayerActivity.class, TvMeiJuPlayerActivity.class,
                TvYueyujuPlayerActivity.class};
        for (int i = 1; i <= 4; i++) {
            item(grid, i).performClick();
            opened = null;
            // Waits at most 400 rounds, that is 40 s of looper and scheduler time and about 20 s
            // of real sleep, for a player to start. The real sleep lets work outside the looper
            // and the scheduler make progress.
            for (int t = 0; t < 400 && opened == null; t++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
                opened = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(players[i - 1].getName(), opened.getComponent().getClassName());
            MsgBean page = (MsgBean) opened.getSerializableExtra("media");
            // The started player gets a MsgBean whose title matches the tapped row.
            assertEquals(((TextView) grid.getChildAt(i).findViewById(R.id.head_txt_option)).getText(), page.getTitle());
            assertFalse(page.getPlatform().isEmpty()); // the page was read by its parser
            // Drains what the start left on the looper before the next tap.
            ShadowLooper.idleMainLooper();
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a page tap ends at once in the 网络错误 toast and starts no load.
        shadowOf(cm).setActiveNetworkInfo(null);
        item(grid, 1).performClick();
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAsksAndDeletes() {
        add("/hanjutv/hanju/1005.html", "首尔恋歌", "hanjutv", FavoriteManager.CACHE_TYPE_PAGE);
        activity = Phone.launch(4500);
        RecyclerView grid = tab(3);
        item(grid, 0).performLongClick();
        ShadowLooper.idleMainLooper();
        // The confirm dialog is found through one of its own views, and its root gives every
        // visible text to compare.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.confirm_item_title).getRootView();
        assertEquals(Arrays.asList("删除这条收藏？", "首尔恋歌", "取消", "删除"), Phone.visibleTexts(dialog));
        // Deleting must clear the grid, show the empty image again and remove the entry from
        // FavoriteManager's page list.
        dialog.findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<String>(), titles(grid));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_image).getVisibility());
        assertEquals(0, FavoriteManager.getInstance().getFavorites(FavoriteManager.CACHE_TYPE_PAGE).size());
    }

    @Test
    public void deletingAnEarlierFavouriteWhileAPageLoadsStillOpensThatPage() throws InterruptedException {
        add("/meijutt/content/meiju1002.html", "纽约夜行", "meijutt", FavoriteManager.CACHE_TYPE_PAGE);
        add("/hanjutv/hanju/1007.html", "釜山医生", "hanjutv", FavoriteManager.CACHE_TYPE_PAGE);
        add("/hanjutv/hanju/1005.html", "首尔恋歌", "hanjutv", FavoriteManager.CACHE_TYPE_PAGE);
        // Shown newest first, positions 0, 1 and 2 are 首尔恋歌, 釜山医生 and 纽约夜行.
        activity = Phone.launch(4500);
        Application app = RuntimeEnvironment.getApplication();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RecyclerView grid = tab(3);

        // Taps 纽约夜行 at position 2 and then deletes 首尔恋歌 at position 0 while that page is still
        // loading. The player must still open 纽约夜行 in TvMeiJuPlayerActivity, so the load stays
        // with the tapped entry even though a different entry now sits at position 2.
        item(grid, 2).performClick();
        item(grid, 0).performLongClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = null;
        for (int t = 0; t < 400 && opened == null; t++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(TvMeiJuPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("纽约夜行", ((MsgBean) opened.getSerializableExtra("media")).getTitle());
    }
}
