/*
 * Drives the app under Robolectric against a local SiteServer: each test launches the main screen,
 * opens the VIP tab, then works with the category list or with the media page a tapped title
 * opens. The helpers share `main` and `mediaPage`, so `vipTab` (or `open`, which calls it while
 * `main` is null) must run before any helper that searches the screen. Views are found by their
 * visible text through a depth-first walk, and taps climb to the nearest ancestor that has a click
 * listener. Pages load on other threads, so every check that follows an action goes through
 * `waitFor`.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.vip;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.entry.SiteEntry;
import cn.jzvd.Jzvd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.MediaSetting;
import standin.Phone;
import standin.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VIP tab and the media page, each from the app's start against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * Started fresh with argument 0 before each test and stopped after it; `line1` writes its base
     * URL into the site table.
     */
    private SiteServer server;
    /**
     * Set by `vipTab`; `open` treats null as "the app has not been launched yet".
     */
    private Activity main;
    /**
     * Holds the controller of the last media page built, so a test can drive that page's lifecycle
     * directly.
     */
    private ActivityController<MediaActivity> mediaPage;

    @Before
    public void setUp() {
        // Order matters: the server must exist before `Phone.useSites` gets it, and all three
        // steps run before any test launches the app.
        server = SiteServer.start(0);
        Phone.useSites(server);
        MediaSetting.install(60000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void categoryTabsListGroupsAndSortReloads() {
        // After the first load only the first batch is on screen, and the fragment's first group
        // holds 18 entries.
        assertFalse(vipTab().contains("第2页"));
        assertEquals(18, page().mediaGroups.get(0).getMsg().size());
        // Tapping a sort option reloads the list; `after("第1页")` reads the first title, because it
        // returns the text that directly follows that marker.
        click(view("评分最高"));
        waitFor(() -> "西湖谣".equals(after("第1页")));
        // Switching the category tab replaces the list, and a title from that category appearing
        // confirms the reload.
        click(view("电视剧"));
        waitFor(() -> view("北平往事") != null);
    }

    @Test
    public void pullRefreshesAndLoadMoreAddsTheNextBatch() {
        vipTab();
        RecyclerView list = list();
        // Scrolling far past the end triggers load-more: the second batch's "第2页" marker appears,
        // and a toast reports that nothing more is left.
        list.scrollBy(0, 100000);
        waitFor(() -> view("第2页") != null);
        assertEquals("全部加载完成", ShadowToast.getTextOfLatestToast());
        // The list's parent takes the pull gesture: a hand-built down/move/up sequence drags 590
        // px downward from y 10 to y 600.
        View refresh = (View) list.getParent();
        // The list is scrolled back to the top first, so the drag pulls the refresh instead of
        // scrolling the list.
        list.scrollBy(0, -100000);
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
        // A refresh replaces both batches with the first, so "第2页" disappears while "第1页" stays.
        waitFor(() -> view("第2页") == null && view("第1页") != null);
    }

    @Test
    public void fabFiltersTheListAndScrollsBackToTheTop() {
        vipTab();
        View fab = main.findViewById(R.id.f_region_fab_button);
        // The fab is not visible right away, so the test waits for it before tapping.
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        RecyclerView list = list();
        // Scrolling 600 px down, 100 px back up, then idling 100 ms leaves the list away from the
        // top, so the first fab tap has somewhere to scroll back to.
        list.scrollBy(0, 600);
        list.scrollBy(0, -100);
        idle(100);
        // With the list scrolled, the first tap scrolls it to the top; the wait ends once it can
        // no longer scroll up.
        fab.performClick();
        waitFor(() -> !list.canScrollVertically(-1));
        // With the list already at the top, the second tap opens the filter popup instead.
        fab.performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is measured and laid out by hand at 1080x1920 so its children have
        // bounds before their texts are read.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
        assertTrue(Phone.visibleTexts(content).toString(), Phone.visibleTexts(content).contains("2020"));
        // Picking a region and confirming reloads the list; one title disappearing and a different
        // first title show that the filter applied.
        click(find(content, "美国"));
        content.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> view("第1页") != null && view("汉江追凶") == null);
        assertEquals("星际回声", after("第1页"));
    }

    @Test
    public void mediaPageShowsTheTitle() {
        // Tab 1 indexes the label array in `open`, so this is the second category tab.
        MediaActivity m = open(1, "北平往事");
        waitFor(() -> m.links.size() == 10);
        List<String> texts = Phone.visibleTexts(m.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("北平往事", "电视剧", "更多剧集", "1", "2")));
        // The page lists two platforms and one page-choice entry, and the header's ad container is
        // shown.
        assertEquals(2, m.platforms.size());
        assertEquals(1, m.pageChoices.size());
        assertEquals("四合院里三户人家跨越三十年的悲欢。", ((TextView) m.headerView.findViewById(R.id.summary)).getText().toString());
        assertEquals(View.VISIBLE, m.headerView.findViewById(R.id.adContainer).getVisibility());
    }

    @Test
    public void chosenEpisodeAndLinePlayAndAreRestored() {
        MediaActivity m = open(1, "北平往事");
        // Playback is already running before any change, so each later wait sees a new PLAYING
        // state after a switch.
        waitFor(() -> m.player.currentState == Jzvd.PLAYING);
        ((RecyclerView) m.findViewById(R.id.recycleView)).scrollBy(0, 3000);
        idle(100);
        click(find(m.findViewById(R.id.recycleView), "3"));
        // The wait checks both the state and the episode-specific path, so an earlier episode
        // still playing does not satisfy it.
        waitFor(() -> m.player.currentState == Jzvd.PLAYING && m.lastUrl.endsWith("/media/1014-3.mp4"));
        // Tapping "2" in the header's line list gives `lineIndex` 1, because the index is
        // zero-based.
        click(find(m.headerView.findViewById(R.id.recycleView3), "2"));
        waitFor(() -> m.player.currentState == Jzvd.PLAYING && m.lineIndex == 1);
        m.finish();
        // Tab -1 skips the tab tap, and `main` is still set, so the same list is reused; the
        // reopened page must bring back episode, line and URL.
        MediaActivity again = open(-1, "北平往事");
        waitFor(() -> again.player.currentState == Jzvd.PLAYING);
        assertEquals("3", again.currentEpisodeName);
        assertEquals(1, again.lineIndex);
        assertTrue(again.lastUrl.endsWith("/media/1014-3.mp4"));
    }

    @Test
    public void failingLineFallsOverToTheNext() {
        line1("/jx/v/0?src=" + server.base() + "/404.mp4&url=");
        MediaActivity m = open(-1, "星际回声");
        waitFor(() -> m.player.currentState == Jzvd.PLAYING);
        assertEquals(1, m.lineIndex);
        assertTrue(m.lastUrl.endsWith("/media/1001-0.mp4"));
    }

    @Test
    public void favouriteButtonAddsTheTitle() {
        // A null title makes `open` tap the first title that follows "第1页".
        MediaActivity m = open(1, null);
        View star = m.findViewById(R.id.head_option_down);
        waitFor(() -> m.loadMode == 301);
        // One tap shows a toast, hides the star, stores the title as a favourite and also adds a
        // history record under its URL.
        star.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, star.getVisibility());
        assertTrue(FavoriteManager.getInstance().isFavorite(m.media, FavoriteManager.CACHE_TYPE_MEDIA));
        assertNotNull(FavoriteManager.getInstance().findMedia(m.media.getUrl(), FavoriteManager.HISTORY_TYPE));
    }

    @Test
    public void moreEpisodesComeFromOneboxAndASecondTryFindsNoneNew() {
        MediaActivity m = open(1, "北平往事");
        // Requiring `webView` to be null as well makes the more-episodes tap start while no line
        // is loading.
        waitFor(() -> m.links.size() == 10 && m.player.currentState == Jzvd.PLAYING && m.webView == null);
        click(m.moreEpisodesTip);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog fetches more episodes: the list grows from 10 to 20, and the
        // newest number comes first.
        dialog.findViewById(R.id.hint_ok).performClick();
        waitFor(() -> m.links.size() == 20);
        assertEquals("20", m.links.get(0).getNumber());
        waitFor(() -> m.player.currentState == Jzvd.PLAYING);
        // A second fetch finds nothing new, shows a toast and leaves the count at 20.
        click(m.moreEpisodesTip);
        ShadowDialog.getLatestDialog().findViewById(R.id.hint_ok).performClick();
        waitFor(() -> "暂无新剧集".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> m.player.currentState == Jzvd.PLAYING);
        assertEquals(20, m.links.size());
    }

    @Test
    public void longPressShowsTheTitle() {
        vipTab();
        View cell = view("京都之夏");
        while (!cell.isLongClickable()) cell = (View) cell.getParent();
        cell.performLongClick();
        assertEquals("京都之夏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneBackPressLeavesTheFoundVideoPlaying() {
        MediaActivity m = open(-1, null);
        // A single back press only shows a toast, and the video keeps playing.
        m.onBackPressed();
        assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
        waitFor(() -> m.player.currentState == Jzvd.PLAYING);
    }

    @Test
    public void leavingWhileALineLoadsTriesNoOtherLine() {
        line1("/jx/?url=none&u=");
        MediaActivity m = open(-1, null);
        waitFor(() -> m.loadMode == 301 && m.pollCount >= 18);
        mediaPage.pause().stop().destroy();
        long end = System.currentTimeMillis() + 5000;
        // The wait ends early if `lineIndex` changes, or else after 5 s; the assertion then shows
        // that no other line was tried.
        waitFor(() -> m.lineIndex != 0 || System.currentTimeMillis() > end);
        assertEquals(0, m.lineIndex);
        assertNull(m.webView);
    }

    /** From the start, points play line 1 at the given path of the site stand-in. */
    private void line1(String path) {
        vipTab();
        // `get()` throws if no row has the site "source1".
        SiteEntry line1 = MyApplication.getDaoSession().queryBuilder(SiteEntry.class).list().stream()
                .filter(e -> "source1".equals(e.getSite())).findFirst().get();
        line1.setUrl(server.base() + path);
        // Writing the row back through the DAO session lets the media page opened afterwards read
        // the new URL.
        MyApplication.getDaoSession().update(line1);
    }

    /** Starts the app, opens the VIP tab and waits for the first list. */
    private List<String> vipTab() {
        main = Phone.launch(4500);
        ((ViewGroup) main.findViewById(R.id.f_region_tbl_tab)).getChildAt(1).performClick();
        waitFor(() -> view("第1页") != null);
        return screen();
    }

    /** From the start (unless started), on category tab i, taps a title (the first one if null) and opens the media page. */
    private MediaActivity open(int tab, String title) {
        if (main == null) vipTab();
        // Only tab numbers above 0 tap a label, so 0 and -1 leave the current tab selected.
        if (tab > 0) click(view(new String[]{"电影", "电视剧", "综艺", "动漫"}[tab]));
        if (title != null) waitFor(() -> view(title) != null);
        click(title == null ? find(list(), after("第1页")) : view(title));
        // Under Robolectric the tap only records the intent; building `MediaActivity` from it and
        // calling `setup()` runs the page through create, start and resume.
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (mediaPage = Robolectric.buildActivity(MediaActivity.class, next)).setup().get();
    }

    private VideoListFragment page() {
        VipFragment vip = (VipFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(android.support.design.R.id.container);
        // The first child fragment of the VIP fragment is taken as the current video list.
        return (VideoListFragment) vip.getChildFragmentManager().getFragments().get(0);
    }

    private RecyclerView list() {
        return page().recyclerView;
    }

    private List<String> screen() {
        return Phone.visibleTexts(main.getWindow().getDecorView());
    }

    private String after(String text) {
        List<String> texts = screen();
        int i = texts.indexOf(text);
        // Null when the marker is missing or is the last visible text.
        return i < 0 || i + 1 >= texts.size() ? null : texts.get(i + 1);
    }

    private View view(String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // A view that is not visible hides its whole subtree, so the walk returns the first
        // visible match in child order.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void idle(long ms) {
        // Runs the main looper's tasks that fall due as its clock advances by `ms`.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the main looper and the clock run (pages load on other threads) until the condition holds, at most 40 s. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round both advances the looper clock 100 ms and sleeps 100 ms of real time, so
        // background loads get wall time; after 400 rounds the final assertion fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Rethrown as unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
