/*
 * Robolectric tests drive the app's search tab against a local SiteServer. setUp starts the
 * server, registers it with Phone, launches the main activity, selects the first tab, and caches
 * the search bar, its input field and the result list. Each test types or taps through the UI,
 * then waitFor pumps the main looper until background loads have delivered. Results are counted as
 * rows without the list's header views. Row actions go through act, and their effects are read
 * back from toasts, the clipboard and the next started activity; tearDown stops the server so
 * every test gets a fresh one.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.MediaActivity;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Phone;
import standin.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search tab (MainActivity's first tab) against the site stand-in; a tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SearchTest {
    private SiteServer server;
    private Activity activity;
    private ViewGroup tabs;
    private View bar;
    private EditText input;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The server is started and registered before the activity is launched, so the app already
        // has it when it starts.
        server = SiteServer.start(0);
        Phone.useSites(server);
        activity = Phone.launch(4500);
        tabs = activity.findViewById(2131296750);
        // Selecting the first tab and idling the main looper lets that tab build its views, so the
        // lookups below find the bar, input and list.
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        bar = activity.findViewById(R.id.search_bar);
        input = bar.findViewById(R.id.search_input);
        list = activity.findViewById(R.id.recyclerView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 300 times; each pass runs main-looper tasks due within 100 ms of looper time and
     * then sleeps 50 ms so background threads can post back. At worst that is about 15 s of real
     * time. The condition is checked once more after the loop, so a change on the last pass still
     * passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fires the keyboard's search action as a user would. One idle runs only what is already
     * queued, so callers still waitFor network results.
     */
    private void search(String keyword) {
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Item count minus header layouts, so a list holding only headers counts 0; for example 3
     * items with 2 headers give 1 row. The cast requires the adapter to be a ListAdapter.
     */
    private int rows() {
        return list.getAdapter().getItemCount() - ((ListAdapter) list.getAdapter()).getHeaderLayoutCount();
    }

    /**
     * Joining visible texts with | lets a test check order and content with one string or regex.
     */
    private String texts() {
        return String.join("|", Phone.visibleTexts(list));
    }

    /**
     * Child 0 of the list is taken as the header. findViewById returns null when that header lacks
     * the id, which a test uses to see that no banner is shown.
     */
    private View header(int id) {
        return list.getChildAt(0).findViewById(id);
    }

    /** Taps the first row and then one action of its dialog. */
    private void act(int action) {
        // Child 1 is the first result row, the one right after the header.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one this click opened, so the action is looked up there.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call takes the next started intent off the application's queue, so two calls in a row
     * never return the same intent.
     */
    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * Reads the text of the first item of the primary clip; it is only meaningful after a copy
     * action has set the clip.
     */
    private String clip() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Simulates a finger drag of dy pixels. A downward drag starts 10 px below the top and an
     * upward one 10 px above the bottom, so the whole move stays inside the view. Five MOVE events
     * 10 ms apart split the distance evenly; with dy = 900 they step y by 180, from 10 to 910, and
     * UP follows at 60 ms.
     */
    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingShowsUpToFiveSuggestionsAndTappingOneSearchesIt() throws Exception {
        // Leaving for tab 1 and coming back must not add a second text watcher to the field;
        // exactly one remains.
        tabs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(input).getWatchers().size());

        RecyclerView suggestions = bar.findViewById(R.id.recyclerView);
        input.setText("a");
        // Typing one letter is enough to request suggestions, and at most five are shown.
        waitFor(() -> suggestions.getChildCount() > 0);
        assertEquals("星际回声|美式晚餐秀|汉江追凶|釜山医生|樱花剑士", String.join("|", Phone.visibleTexts(suggestions)));

        suggestions.getChildAt(0).findViewById(R.id.head_txt_option).performClick();
        // Tapping a suggestion both fills the field and runs the search.
        waitFor(() -> rows() == 2);
        assertEquals("星际回声", input.getText().toString());
        assertTrue(texts(), texts().startsWith("星际回声|"));
    }

    @Test
    public void searchingAnEmptyFieldShowsTheHint() {
        // With the field empty, search only shows the hint toast and leaves the bar visible,
        // unlike a real search, which hides it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void searchShowsBannersThenSiteChipsListAdAndBtsowRows() throws Exception {
        search("往事");
        // The bar is hidden as soon as the search starts, before any result arrives.
        assertEquals(View.GONE, bar.getVisibility());
        waitFor(() -> rows() == 2);
        assertNotNull(header(R.id.banner_view));
        assertNotNull(header(R.id.image));
        // The regex fixes the order: banner titles first, then the chip header, then result rows
        // with their size and date lines. The .* parts allow any texts in between.
        assertTrue(texts(), texts().matches(".*\\|香江往事\\|.*\\|北平往事\\|.*\\|搜索站点\\|电影天堂\\|Tales.of.Victoria.Harbour.2016.1080p.BluRay"
                + "\\|大小：1.4 MB\\|收录时间：2024-02-14\\|Peking.Memories.E01-E20.1080p.WEB-DL\\|.*"));
    }

    @Test
    public void pullingDownSearchesAgainAndPullingUpLoadsTheNextPage() throws Exception {
        search("1080p");
        waitFor(() -> rows() == 5);
        View refresh = activity.findViewById(R.id.refreshLayout);
        // Pulling down clears the rows at once, then the reload fills the same 5 again. Pulling up
        // appends the next page, so the count grows to 9.
        drag(refresh, 900);
        assertEquals(0, rows());
        waitFor(() -> rows() == 5);
        drag(refresh, -900);
        waitFor(() -> rows() == 9);
    }

    @Test
    public void siteChipSavesTheSiteAndItsRowsTakeTheirMagnetFromTheDetailPage() throws Exception {
        search("往事");
        waitFor(() -> rows() == 2);
        // Tapping the chip stores the site in the search_site preferences synchronously, so this
        // check can run before the reload finishes.
        header(R.id.choice_text).performClick();
        assertEquals("电影天堂", activity.getSharedPreferences("search_site", Context.MODE_PRIVATE).getString("search_site", null));
        waitFor(() -> rows() == 14);
        assertTrue(texts(), texts().contains("|电影天堂|北平往事|剧情/更新至20集|收录时间：2025-01-20|首尔恋歌|"));

        // On this site the magnet comes from each row's detail page, so the copy finishes later
        // and its toast is waited for.
        act(R.id.copy_action);
        waitFor(() -> "复制成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(clip(), clip().startsWith("magnet:?xt=urn:btih:05571e21ce5a245fa4695eccbfa6f42b25614006&dn="));
    }

    @Test
    public void rowDialogCopiesDownloadsSendsAndOpensTheDownloadList() throws Exception {
        search("香江往事");
        waitFor(() -> rows() == 1);
        // Here the copy finishes within act, so the toast is already there.
        act(R.id.copy_action);
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        String magnet = clip();
        // The copied magnet is a bare btih link of 40 uppercase hex digits.
        assertTrue(magnet, magnet.matches("magnet:\\?xt=urn:btih:[0-9A-F]{40}"));

        act(R.id.local_download_action);
        assertEquals("加入下载列表成功", ShadowToast.getTextOfLatestToast());
        // Adding the same row again is detected and reported with a different toast instead of a
        // second entry.
        act(R.id.local_download_action);
        assertEquals("任务已在下载列表中", ShadowToast.getTextOfLatestToast());

        // While the companion package is not installed, this action opens the package's download
        // address. Once it is installed, the same action starts its task activity with the magnet
        // as EXTRA_TEXT.
        act(R.id.drives_download_action);
        assertEquals("https://app-download.example/android.apk", started().getDataString());
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.bratetia.dodrives";
        shadowOf(activity.getPackageManager()).installPackage(companion);
        act(R.id.drives_download_action);
        Intent sent = started();
        assertEquals(new ComponentName("com.bratetia.dodrives", "com.bratetia.dodrives.mvp.ui.activity.task.AddTaskActivity"), sent.getComponent());
        assertEquals(magnet, sent.getStringExtra(Intent.EXTRA_TEXT));

        act(R.id.list_close);
        // The list_close action opens DownloadActivity.
        assertEquals(DownloadActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void tappingABannerOpensMediaActivityForThatTitle() throws Exception {
        search("香江往事");
        waitFor(() -> rows() == 1);
        // A single-hit search shows no banner, so the tap goes to the content_view header instead.
        assertNull(header(R.id.banner_view));
        header(R.id.content_view).performClick();
        Intent media = started();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("香江往事", ((MsgBean) media.getSerializableExtra("media")).getTitle());
    }

    @Test
    public void progressBarFollowsThePageLoad() throws Exception {
        ProgressBar progress = activity.findViewById(2131296660);
        search("香江往事");
        boolean shown = false;
        // one main-looper task at a time, so that no state of the bar is missed
        for (int i = 0; i < 5000 && rows() == 0; i++) {
            shadowOf(getMainLooper()).runOneTask();
            shown |= progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0;
            // Sleeps only when the looper has nothing queued, giving background loads time to post
            // without slowing a busy loop.
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(10);
        }
        // The bar must have been seen visible with progress above 0 at some point, and must be
        // gone once rows arrive.
        assertTrue(shown);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
