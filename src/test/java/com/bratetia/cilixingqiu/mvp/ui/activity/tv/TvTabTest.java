/*
 * Robolectric tests drive the TV tab's four region lists and the player screens they open, against
 * a local SiteServer with MediaSetting installed. region launches the app, selects the TV tab and
 * a region tab, and keeps that region's list view in root. tap, shows and find then search root by
 * visible text, polling the main looper until a condition holds. open follows a list tap to the
 * activity it starts, builds that activity and moves root to its window, so later lookups and
 * playing read the player screen. Tests cover filters, search, paging, episode choice, favourites,
 * and what plays after back or close.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import cn.jzvd.Jzvd;
import standin.MediaSetting;
import standin.Phone;
import standin.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV tab from the app's start: the four region lists and their players. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TvTabTest {
    private SiteServer server;
    /**
     * Every lookup searches from this view. region sets it to a list, open sets it to a player
     * window, and tests restore a saved list to go back.
     */
    private View root;
    /**
     * Controller of the last opened player, kept so a test can drive it through pause, stop and
     * destroy.
     */
    private ActivityController<? extends Activity> player;

    @Before
    public void setUp() {
        server = SiteServer.start(0);
        Phone.useSites(server);
        MediaSetting.install(60000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unlike waitFor in SearchTest, returns false instead of asserting, so callers can assert with
     * their own message. It runs up to 300 rounds of 100 ms of looper time plus a 100 ms sleep,
     * about 30 s in all. An interrupt ends the wait as a failure.
     */
    private static boolean poll(Supplier<Boolean> done) {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.get()) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly, returning the
     * first match in child order. A view that is not visible cuts off its whole subtree, so texts
     * on hidden tabs or pages never match.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the text's nearest clickable view once it shows. */
    private void tap(String text) {
        assertTrue(text, poll(() -> find(root, text) != null));
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void shows(String text, boolean shown) {
        // With shown false this passes as soon as one poll finds the text absent.
        assertTrue(text, poll(() -> (find(root, text) != null) == shown));
    }

    /** From the start: the TV tab, then the region's tab; looks at that region's list. */
    private void region(int r) {
        // Each call launches a new main activity. Child 2 of the first bar is the TV tab, and
        // child r of the second bar picks the region.
        Activity main = Phone.launch(4500);
        ((ViewGroup) main.findViewById(2131296750)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) main.findViewById(0x7f0901ee)).getChildAt(r).performClick();
        ShadowLooper.idleMainLooper();
        Fragment tv = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(android.support.design.R.id.container);
        // Maps r to the list fragment type in the same order as the region tabs: 0 to
        // TvMeiJuFragment, 3 to TvVideoListFragment. If no child fragment matches, root keeps its
        // previous value.
        Class<?> list = new Class<?>[]{TvMeiJuFragment.class, TvListFragment.class, TvFragment.class, TvVideoListFragment.class}[r];
        for (Fragment f : tv.getChildFragmentManager().getFragments()) {
            if (list.isInstance(f)) root = f.getView();
        }
    }

    /** Taps a title in the list and follows into its player. */
    private Activity open(String title) throws Exception {
        tap(title);
        // A one-element array lets the lambda pass the intent out.
        Intent[] next = new Intent[1];
        // Polled because the tap may start the player only after a load. Building with the same
        // intent and calling setup runs the activity to resumed, as a real launch would.
        assertTrue(poll(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        player = Robolectric.buildActivity(type, next[0]).setup();
        root = player.get().getWindow().getDecorView();
        return player.get();
    }

    /**
     * Depth-first; returns the view itself when it matches, and unlike find it ignores visibility.
     */
    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Clicks the view and then every descendant that has a listener, parents first, idling after
     * each subtree. It is used where it is not known which view inside a row listens.
     */
    private static void click(View v) {
        if (v.hasOnClickListeners()) {
            v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            click(((ViewGroup) v).getChildAt(i));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the player plays a media file and returns its URL. */
    private String playing(String ending) throws Exception {
        // Jzvd's url field is private, so it is read by reflection. A player counts as playing
        // only in the PLAYING state with a url that ends in the given suffix, such as -40.mp4.
        Field url = Jzvd.class.getDeclaredField("url");
        url.setAccessible(true);
        assertTrue(ending, poll(() -> {
            Jzvd jz = first(root, Jzvd.class);
            try {
                return jz.currentState == Jzvd.PLAYING && String.valueOf(url.get(jz)).endsWith(ending);
            } catch (IllegalAccessException e) {
                return false;
            }
        }));
        return (String) url.get(first(root, Jzvd.class));
    }

    /** Page 2 of the episodes, then its fifth episode (40). */
    private void tapEpisode40(int pagesId, int gridId) {
        RecyclerView pages = root.findViewById(pagesId);
        // Waits until the page strip has at least two children, so that child 1, the second page,
        // exists.
        assertTrue(poll(() -> pages.getChildCount() > 1));
        click(pages.getChildAt(1));
        RecyclerView grid = root.findViewById(gridId);
        // A holder exists only once laid out, so position 5 is scrolled to and polled before it is
        // clicked.
        grid.scrollToPosition(5);
        assertTrue(poll(() -> grid.findViewHolderForAdapterPosition(5) != null));
        click(grid.findViewHolderForAdapterPosition(5).itemView);
    }

    @Test
    public void meijuttListFiltersByArea() {
        region(0);
        shows("纽约夜行", true);
        // tap waits for each text to show, so the second option is looked for only after the first
        // tap has revealed it.
        tap("美剧");
        tap("英国");
        shows("伦敦雾", true);
        shows("纽约夜行", false);
    }

    @Test
    public void rijutvListSearches() {
        region(1);
        shows("樱花剑士", true);
        tap("搜索");
        // The search field is the first EditText under root, found whether visible or not.
        EditText input = first(root, EditText.class);
        input.setText("东京");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shows("东京食堂", true);
        shows("樱花剑士", false);
    }

    @Test
    public void hanjutvListShowsFilms() {
        region(2);
        shows("首尔恋歌", true);
        tap("电影");
        shows("汉江追凶", true);
        shows("首尔恋歌", false);
    }

    @Test
    public void yueyujuListFiltersByGenre() {
        region(3);
        shows("港岛风云", true);
        tap("全部");
        tap("武侠");
        shows("江湖夜雨", true);
        shows("港岛风云", false);
    }

    /** Adds 30 series of the region to the site stand-in, newer than its own, titled 新剧1 to 新剧30. */
    private void addSeries(String region) {
        StringBuilder json = new StringBuilder("[");
        // Ids run from 5001 to 5030 and the day of month is 31 - i. So 新剧1 gets day 30 and 新剧30
        // gets day 01, putting the higher numbers further back in time. The first element has no
        // leading comma.
        for (int i = 1; i <= 30; i++) {
            json.append(i > 1 ? "," : "").append(String.format("{\"id\":\"%d\",\"title\":\"新剧%d\",\"alias\":\"New %d\","
                    + "\"type\":\"电视剧\",\"region\":\"%s\",\"year\":2025,\"rating\":\"7.0\",\"added\":\"2025-01-%02d\","
                    + "\"episodes\":10,\"actors\":[]}", 5000 + i, i, i, region, 31 - i));
        }
        server.addTitles(json.append("]").toString());
    }

    /**
     * With 30 added series: the region's series tab, 全部, then scrolls the list to its end and drags it up, as a user
     * pulls up for the next page; page 2 shows with the site's own series.
     */
    private void pullsUpPage2(String region, int index, String tab, int listId, String own) {
        // Added before region, so the first list load already includes them.
        addSeries(region);
        region(index);
        tap(tab);
        tap("全部");
        // Waiting for 新剧30 makes sure page 1 is complete before pulling.
        shows("新剧30", true);
        pullUp(listId);
        shows(own, true);
    }

    /** Scrolls the list to its end and drags it up; page 2 shows. */
    private void pullUp(int listId) {
        RecyclerView list = root.findViewById(listId);
        // A scroll far beyond the content leaves the list at its end.
        list.scrollBy(0, 100000);
        // The drag goes to the list's parent. It goes down at y 600, moves to 10 and lifts, all
        // with time 0, which makes one upward drag of 590 px.
        View refresh = (View) list.getParent();
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 600, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shows("第2页", true);
    }

    @Test
    public void rijutvListLoadsPage2WhenPulledUp() {
        pullsUpPage2("日本", 1, "日剧", R.id.pull_refresh_list, "东京食堂");
        // Here page 2 is the last page, so the completion toast is the latest one.
        assertEquals("全部加载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hanjutvListLoadsPage2WhenPulledUp() {
        pullsUpPage2("韩国", 2, "韩剧", R.id.list_view, "釜山医生");
    }

    @Test
    public void meijuPlaysAnEpisodeOfPage2() throws Exception {
        region(0);
        open("纽约夜行");
        tapEpisode40(R.id.movie_media_index, R.id.movie_media_list);
        // The expected path joins the title's media number and the episode number.
        assertTrue(playing("-40.mp4").endsWith("/media/1002-40.mp4"));
    }

    @Test
    public void hanjuPlaysAnEpisodeOfPage2() throws Exception {
        region(2);
        open("釜山医生");
        tapEpisode40(0x7f09019d, 0x7f09019c);
        assertTrue(playing("-40.mp4").endsWith("/media/1007-40.mp4"));
    }

    @Test
    public void yueyujuPlaysAnEpisodeOfPage2() throws Exception {
        region(3);
        open("江湖夜雨");
        tapEpisode40(R.id.list_choice, R.id.list);
        assertTrue(playing("-40.mp4").endsWith("/media/1012-40.mp4"));
    }

    @Test
    public void rijuRecordsTheEpisodeAndPlaysItOnReopening() throws Exception {
        region(1);
        // The list view is kept, because open replaces root with the player window.
        View list = root;
        Activity first = open("樱花剑士");
        assertTrue(playing("-1.mp4").endsWith("/media/1009-1.mp4"));
        tapEpisode40(0x7f09019d, 0x7f09019c);
        assertTrue(playing("-40.mp4").endsWith("/media/1009-40.mp4"));
        // The first back press only shows a hint; the second finishes the activity.
        first.onBackPressed();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // Runs the player's lifecycle through destroy before the title is opened again. The new
        // player must then start at episode 40, not 1.
        player.pause().stop().destroy();
        // Puts the list back as root so open can tap the title again.
        root = list;
        open("樱花剑士");
        assertTrue(playing("-40.mp4").endsWith("/media/1009-40.mp4"));
    }

    @Test
    public void theStarAddsTheTitleWithItsSite() throws Exception {
        region(0);
        Activity player = open("纽约夜行");
        View star = player.findViewById(R.id.head_option_down);
        star.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(star.getVisibility() != View.VISIBLE);
        MsgBean saved = null;
        // The last favourite with this title wins.
        for (MsgBean m : FavoriteManager.getInstance().getFavorites(FavoriteManager.CACHE_TYPE_PAGE)) {
            if (m.getTitle().equals("纽约夜行")) saved = m;
        }
        // The tv type saved with the title is the region's site, meijutt.
        assertEquals("meijutt", saved.getTvType());
    }

    @Test
    public void hanjutvFilmsFilterByYear() {
        region(2);
        tap("电影");
        tap("全部");
        // Year 2022 is picked after 全部 opens the filter options.
        tap("2022");
        shows("汉江追凶", true);
    }

    /** 30 hits: the site's search pages hold 10, fewer than the app's 30; page 2 shows hits 11 to 20. */
    @Test
    public void hanjutvSearchLoadsPage2WhenPulledUp() {
        addSeries("韩国");
        region(2);
        tap("搜索");
        EditText input = first(root, EditText.class);
        input.setText("新剧");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The site's search page holds 10 hits, so 新剧10 is on page 1 and 新剧11 appears only after
        // the pull.
        shows("新剧10", true);
        pullUp(R.id.list_view);
        shows("新剧11", true);
    }

    /** Episode 40 tapped, then page 1 shown while it is looked for: 40 plays under its own number. */
    @Test
    public void rijuNamesEpisode40WhilePage1IsShown() throws Exception {
        region(1);
        open("樱花剑士");
        playing("-1.mp4");
        tapEpisode40(0x7f09019d, 0x7f09019c);
        // Child 0 of the page strip is page 1, tapped while episode 40 is being looked for.
        click(((RecyclerView) root.findViewById(0x7f09019d)).getChildAt(0));
        assertTrue(playing("-40.mp4").endsWith("/media/1009-40.mp4"));
        shows("樱花剑士：40", true);
    }

    /** One back press (the hint), then the playing first episode tapped again: it plays again. */
    private void replaysAfterOneBack(int region, String title, int gridId) throws Exception {
        region(region);
        Activity screen = open(title);
        playing("-1.mp4");
        screen.onBackPressed();
        // After one back press the player is still open. Position 1 of the grid is the first
        // episode, which is already playing; tapping it restarts it, so right after the click it
        // is not PLAYING, and it plays again later.
        click(((RecyclerView) root.findViewById(gridId)).findViewHolderForAdapterPosition(1).itemView);
        assertTrue(first(root, Jzvd.class).currentState != Jzvd.PLAYING);
        playing("-1.mp4");
    }

    @Test
    public void meijuReplaysRightAfterBack() throws Exception {
        replaysAfterOneBack(0, "纽约夜行", R.id.movie_media_list);
    }

    @Test
    public void rijuReplaysRightAfterBack() throws Exception {
        replaysAfterOneBack(1, "樱花剑士", 0x7f09019c);
    }

    /** The player closed within its first second: no episode starts playing afterwards. */
    @Test
    public void rijuLeftAtOncePlaysNothingAfter() throws Exception {
        region(1);
        open("樱花剑士");
        // The player is torn down right after setup, before any episode has had time to load.
        player.pause().stop().destroy();
        Jzvd jz = first(root, Jzvd.class);
        // For 10 s of looper time, and as much real time, checks every 100 ms that the player
        // never reaches PLAYING.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            assertTrue(jz.currentState != Jzvd.PLAYING);
        }
    }

    /** Episode 40 plays, then the 国语 line, which stops at 30: its first episode plays. */
    @Test
    public void yueyujuLineWithoutTheEpisodePlaysItsFirst() throws Exception {
        region(3);
        open("江湖夜雨");
        tapEpisode40(R.id.list_choice, R.id.list);
        playing("-40.mp4");
        // The 国语 line has no episode 40, so the switch falls back to episode 1 and the title shows
        // with :1.
        tap("国语");
        assertTrue(playing("-1.mp4").endsWith("/media/1012-1.mp4"));
        shows("江湖夜雨：1", true);
    }
}
