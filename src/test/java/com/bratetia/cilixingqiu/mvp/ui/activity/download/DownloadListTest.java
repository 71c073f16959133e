/*
 * Exercises DownloadActivity, its task menus and ContentActivity against a fresh SiteServer whose
 * seeding speed each test sets through the standin.seedRate system property. The framework does
 * not run service starts here. Instead, deliver() takes every service intent the app started,
 * parcels it and passes it to a single DownLoadService created on first use, which parcels its own
 * broadcasts as well. until() polls the screen's visible texts and advances the TestScheduler 5 s
 * per round, so each check waits for the list to catch up. setUp grants storage permission,
 * reports Wi-Fi and fixes the free-space figures; tearDown pauses every task before destroying the
 * service.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.mvp.service.DownLoadService;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Phone;
import standin.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download list and the content page over the torrent stand-in and its seed on the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    // seeds of the site stand-in's catalogue
    static final String ECHO = "bbf1ee012eda48106f7cc3047432c2611b2d3fe3";     // Star.Echo.2023.1080p.WEB-DL: mp4 + srt
    static final String ECHO_720 = "9dbeab3ab93ee637c09e93dc538101e49e564508"; // Star.Echo.2023.720p.HDRip: one mp4
    static final String SHOW = "d2f3d0fd9cc85714cbc6c9ddd02b5c84e94434be";     // six episodes of 180 KB
    static final String SHOW_DIR = "American.Dinner.Show.2024.E01-E06.720p/";
    /**
     * The hash of a task that never gets a file list. Its row shows 暂无文件信息, and previewing it
     * gives 无视频文件.
     */
    static final String NO_SEED = "00000000000000000000000000000000000000aa";

    /**
     * Only until() advances it, by 5 s per round, so the service's refresh ticks only while a test
     * is waiting on the screen.
     */
    final TestScheduler clock = new TestScheduler();
    Application app;
    SiteServer site;
    /**
     * Created by deliver() on the first service intent and kept for the whole test. Every later
     * start goes to this same instance.
     */
    ServiceController<? extends DownLoadService> service;
    /**
     * Increases with each delivered start: 1, 2, 3 and so on.
     */
    int startId;

    @Before
    public void setUp() {
        site = SiteServer.start(0);
        Phone.useSites(site);
        // At rate 0, tasks run to completion. The finish checks that follow seedRate(0) and the
        // copy/delete test, which never raises the rate, rely on this. Tests that watch progress
        // set a positive rate first.
        seedRate(0);
        // the service's 5 s refresh runs on this clock
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is connected by default. Only the Wi-Fi test moves the phone to mobile data.
        wifi(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Free space is fixed so the header reads 容量剩余：4.0GB: 1 << 20 available blocks of
        // ShadowStatFs's 4096 bytes is 4 GiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        // Pauses every task and delivers that command before the service is destroyed, so no
        // download is left running.
        DownloadManager.sendServiceAction("download_all_pause");
        deliver();
        service.destroy();
        site.stop();
        // Cleared so the rate does not reach other tests run in the same JVM.
        System.clearProperty("standin.seedRate");
        RxJavaPlugins.reset();
    }

    @Test
    @Config(qualifiers = "h1600dp") // the result rows stand below the search banner
    public void fromTheSearchResultTheListShowsEachTaskWithTheHeaderAndTheHelp() throws Exception {
        Activity main = Phone.launch(4500);
        EditText search = main.findViewById(R.id.search_input);
        search.setText("星际回声");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the results from the server's catalogue include the 1080p row.
        until(main, s -> s.contains("Star.Echo.2023.1080p.WEB-DL"));
        // The rate is raised only after the search, so the task is still moving when the list is
        // first checked.
        seedRate(65536);
        // In the result's dialog, local_download_action adds the task, and list_close is then
        // expected to start the list activity that open() builds from the recorded intent.
        click(result(main, "Star.Echo.2023.1080p.WEB-DL"), R.id.local_download_action);
        until(main, s -> ShadowToast.showedToast("加入下载列表成功"));
        click(result(main, "Star.Echo.2023.1080p.WEB-DL"), R.id.list_close);
        Activity list = open(shadowOf(app).getNextStartedActivity());
        phoneDownload(NO_SEED, "无人做种");
        // Waits for two running tasks, a seeded line starting with 种子数：1 / 下载速度：, and a line that
        // starts with 下载速度：.
        List<String> shown = until(list, s -> s.contains("进行中：2") && s.stream().anyMatch(t -> t.startsWith("种子数：1 / 下载速度："))
                && s.stream().anyMatch(t -> t.startsWith("下载速度：")));
        // ECHO's metadata (2 files, 1.5MB) must be in while the NO_SEED task still has no file
        // information.
        assertTrue(shown.containsAll(Arrays.asList("Star.Echo.2023.1080p.WEB-DL", "文件数：2 / 大小：1.5MB",
                "容量剩余：4.0GB", "无人做种", "暂无文件信息", "正在获取种子...")));
        // Below 100, so this part saw the task in the middle of downloading.
        assertTrue(progress(list, "Star.Echo.2023.1080p.WEB-DL") < 100);
        list.findViewById(R.id.head_option_down).performClick();
        // The dialog text is compared with a string resource by its id, not by a literal.
        assertTrue(dialogTexts().contains(list.getString(2131689537)));

        // once finished, a task shows its title alone
        seedRate(0);
        // Finished means one running task in the header and a single visible text, the title, in
        // the 1080p row.
        until(list, s -> s.contains("进行中：1") && Phone.visibleTexts(row(list.findViewById(2131296668),
                "Star.Echo.2023.1080p.WEB-DL")).size() == 1);
    }

    @Test
    public void floatingButtonAddsTheMagnetFromTheClipboard() throws Exception {
        seedRate(1024);
        String magnet = "magnet:?xt=urn:btih:" + ECHO + "&dn=Star.Echo";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", magnet));
        Activity list = open();
        // Submits the clipboard magnet three times: as pre-filled, then with the hash cut to 39
        // hex digits by substring(1), then the same magnet again. The rounds expect success, a
        // format error and a duplicate notice.
        String[][] tries = {{null, "加入下载列表成功"}, {"magnet:?xt=urn:btih:" + ECHO.substring(1), "磁力链接格式错误"},
                {null, "任务已在下载列表中"}};
        for (String[] typed : tries) {
            list.findViewById(2131296429).performClick();
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText field = dialog.findViewById(R.id.et_user_name);
            // The field is pre-filled from the clipboard on every round, even after the previous
            // round edited it.
            assertEquals(magnet, field.getText().toString());
            if (typed[0] != null) field.setText(typed[0]);
            click(dialog, R.id.tv_confirm);
            assertTrue(ShadowToast.showedToast(typed[1]));
        }
        // the task is named after the torrent once its metadata is in
        until(list, s -> s.contains("Star.Echo.2023.1080p.WEB-DL") && s.contains("文件数：2 / 大小：1.5MB"));
        // The rejected try and the duplicate try stored nothing, so one task remains.
        assertEquals(1, DownloadManager.loadDownloadList().size());
    }

    @Test
    public void previewOpensTheContentPageOncePastFivePercent() throws Exception {
        seedRate(1024);
        phoneDownload(NO_SEED, "无人做种");
        phoneDownload(ECHO, "星际回声");
        Activity list = open();
        until(list, s -> s.contains("文件数：2 / 大小：1.5MB"));
        // NO_SEED has no file list, so preview answers 无视频文件 before progress matters.
        click(menu(list, "无人做种"), R.id.ll_preview);
        assertEquals("无视频文件", ShadowToast.getTextOfLatestToast());

        Dialog menu = menu(list, "星际回声");
        assertTrue(dialogTexts().contains("预览视频"));
        click(menu, R.id.ll_preview);
        // ECHO has its files but is below 5%, so nothing is started.
        assertEquals("下载完成量 < 5%，暂无法预览", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // A higher rate so progress passes 5% within a few refreshes.
        seedRate(1 << 20);
        until(list, s -> progress(list, "星际回声") > 5);
        click(menu(list, "星际回声"), R.id.ll_preview);
        Intent content = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        // The content page receives the task's DownloadBean, matched here by hash.
        assertEquals(ECHO, ((DownloadBean) content.getSerializableExtra("bean")).getHash());
    }

    @Test
    public void taskMenuPausesAndStartsWithAtMostTenRunning() throws Exception {
        seedRate(1024);
        phoneDownload(ECHO, "星际回声");
        Activity list = open();
        until(list, s -> s.contains("进行中：1") && s.contains("文件数：2 / 大小：1.5MB"));
        Dialog menu = menu(list, "星际回声");
        assertTrue(dialogTexts().contains("暂停任务"));
        // ll_option pauses a running task here and starts a paused one later in this test.
        click(menu, R.id.ll_option);
        assertEquals("任务暂停成功", ShadowToast.getTextOfLatestToast());
        until(list, s -> s.contains("任务已暂停") && s.contains("全部开始"));

        // String.format("%040x", i) gives 40-digit hashes, for example 39 zeros then 1 for i = 1.
        // These ten tasks fill all ten running places.
        for (int i = 1; i <= 10; i++) phoneDownload(String.format("%040x", i), "任务" + i);
        until(list, s -> s.contains("任务已暂停") && s.contains("进行中：10"));
        menu = menu(list, "星际回声");
        assertTrue(dialogTexts().contains("开启任务"));
        click(menu, R.id.ll_option);
        // With ten running, starting an eleventh is refused.
        assertEquals("任务上线！无法开启", ShadowToast.getTextOfLatestToast());

        // Pausing 任务1 frees a place, so 星际回声 can start and the count stays at 10.
        click(menu(list, "任务1"), R.id.ll_option);
        click(menu(list, "星际回声"), R.id.ll_option);
        assertEquals("任务开始成功", ShadowToast.getTextOfLatestToast());
        until(list, s -> s.contains("进行中：10") && s.stream().anyMatch(t -> t.startsWith("种子数：1 / 下载速度：")));
    }

    @Test
    public void taskMenuChoosesTheFilesOfAMultiFileTorrent() throws Exception {
        seedRate(1024);
        phoneDownload(ECHO, "星际回声");
        Activity list = open();
        until(list, s -> s.contains("文件数：2 / 大小：1.5MB"));
        Dialog menu = menu(list, "星际回声");
        // The menu shows how many files are chosen, both of ECHO's files at first.
        assertTrue(dialogTexts().containsAll(Arrays.asList("已选下载文件 ", "2")));
        click(menu, R.id.ll_file_select);
        Dialog files = ShadowDialog.getLatestDialog();
        // Advances 100 ms so the file dialog's list is filled before its controls are used.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Both files start selected, so this click leaves none selected and confirming gives
        // 无选中内容.
        click(files, R.id.cb_all_select);
        click(files, R.id.tv_confirm);
        assertEquals("无选中内容", ShadowToast.getTextOfLatestToast());
        row(files.findViewById(R.id.rcv_recycler_view), "Star.Echo.2023.1080p.WEB-DL.mp4").performClick();
        click(files, R.id.tv_confirm);
        assertEquals("选择成功", ShadowToast.getTextOfLatestToast());
        menu(list, "星际回声");
        assertTrue(dialogTexts().containsAll(Arrays.asList("已选下载文件 ", "1")));

        // the subtitles are left out: the task is done with the film alone
        seedRate(0);
        until(list, s -> s.contains("星际回声") && s.stream().noneMatch(t -> t.startsWith("文件数")));
        // 1572864 = 1.5 × 1048576 bytes, the whole film written under the public Downloads
        // directory.
        assertEquals(1572864, file("Star.Echo.2023.1080p.WEB-DL/Star.Echo.2023.1080p.WEB-DL.mp4").length());
        assertFalse(file("Star.Echo.2023.1080p.WEB-DL/Star.Echo.2023.chs.srt").exists());
    }

    @Test
    public void taskMenuCopiesTheMagnetAndDeletesWithOrWithoutTheFiles() throws Exception {
        phoneDownload(ECHO_720, "星际回声 720p");
        phoneDownload(ECHO, "星际回声 1080p");
        Activity list = open();
        // No rate is set, so the setUp rate of 0 applies. The wait ends once both tasks have
        // metadata and have finished, with no row left showing 文件数 or 暂无文件信息.
        until(list, s -> s.contains("星际回声 1080p") && s.stream().noneMatch(t -> t.startsWith("文件数") || t.equals("暂无文件信息")));
        click(menu(list, "星际回声 720p"), R.id.ll_copy_magnet);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied magnet uses the task title as dn, including its space.
        assertEquals("magnet:?xt=urn:btih:" + ECHO_720 + "&dn=星际回声 720p", clipboard.getPrimaryClip().getItemAt(0).getText());

        File film720 = file("Star.Echo.2023.720p.HDRip.mp4");
        File film1080 = file("Star.Echo.2023.1080p.WEB-DL/Star.Echo.2023.1080p.WEB-DL.mp4");
        click(menu(list, "星际回声 720p"), R.id.ll_delete);
        assertTrue(dialogTexts().containsAll(Arrays.asList("确认删除任务", "同时删除文件")));
        // In this dialog, tv_cancel is the choice that also deletes the files, so the 720p file
        // must go. The file may disappear only after the toast, hence the polling of up to 100 ×
        // 20 ms.
        click(ShadowDialog.getLatestDialog(), R.id.tv_cancel);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && film720.exists(); i++) Thread.sleep(20);
        assertFalse(film720.exists());

        click(menu(list, "星际回声 1080p"), R.id.ll_delete);
        // tv_confirm removes the 1080p task but leaves its file on disk.
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        List<String> shown = until(list, s -> !s.contains("星际回声 1080p"));
        assertFalse(shown.contains("星际回声 720p"));
        assertTrue(film1080.exists());
        assertTrue(DownloadManager.loadDownloadList().isEmpty());
    }

    @Test
    public void startAllAndPauseAll() throws Exception {
        seedRate(1024);
        phoneDownload(ECHO, "星际回声");
        phoneDownload(NO_SEED, "无人做种");
        Activity list = open();
        until(list, s -> s.contains("进行中：2") && s.contains("文件数：2 / 大小：1.5MB"));
        list.findViewById(R.id.ll_start_all).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().containsAll(Arrays.asList("未完成的任务", "全部暂停", "全部开始")));
        // In the start-all dialog, tv_cancel is 全部暂停 and tv_confirm is 全部开始.
        click(ShadowDialog.getLatestDialog(), R.id.tv_cancel);
        assertEquals("全部任务暂停成功", ShadowToast.getTextOfLatestToast());
        // indexOf differing from lastIndexOf means 任务已暂停 appears at least twice, once for each
        // task.
        until(list, s -> s.contains("全部开始") && s.indexOf("任务已暂停") != s.lastIndexOf("任务已暂停"));

        list.findViewById(R.id.ll_start_all).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        assertEquals("全部任务开始成功", ShadowToast.getTextOfLatestToast());
        // The header count changes at once, before any refresh has run.
        assertTrue(texts(list).contains("进行中：2"));
        until(list, s -> s.contains("正在获取种子...") && s.stream().anyMatch(t -> t.startsWith("种子数：1 / 下载速度：")));
    }

    @Test
    public void wifiOnlySwitchPausesAndResumes() throws Exception {
        seedRate(1024);
        phoneDownload(ECHO, "星际回声");
        Activity list = open();
        until(list, s -> s.contains("进行中：1") && s.stream().anyMatch(t -> t.startsWith("种子数：1 / 下载速度：")));
        // paused and started again from the menu, it goes on when downloads may run again
        click(menu(list, "星际回声"), R.id.ll_option);
        click(menu(list, "星际回声"), R.id.ll_option);
        assertEquals("任务开始成功", ShadowToast.getTextOfLatestToast());
        TextView mode = list.findViewById(R.id.tv_wifi);
        // A new list starts in Wi-Fi-only mode.
        assertEquals("仅使用WIFI", mode.getText().toString());

        // Wi-Fi drops; the phone is left on mobile data
        wifi(ConnectivityManager.TYPE_MOBILE);
        // Mobile data stays active while a Wi-Fi disconnect broadcast is sent, so Wi-Fi-only mode
        // must pause the task.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        deliver();
        until(list, s -> s.contains("任务已暂停") && s.contains("全部开始"));

        mode.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().contains("切换下载模式为：使用WIFI和流量"));
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        assertEquals("使用WIFI和流量", mode.getText().toString());
        // Switching to Wi-Fi plus mobile data resumes the task on mobile data.
        until(list, s -> s.contains("进行中：1") && s.stream().anyMatch(t -> t.startsWith("种子数：1 / 下载速度：")));

        mode.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().contains("切换下载模式为：仅使用WIFI"));
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        assertEquals("仅使用WIFI", mode.getText().toString());
        // Switching back to Wi-Fi only while still on mobile data pauses the task again.
        until(list, s -> s.contains("任务已暂停") && s.contains("全部开始"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void contentPagePlaysTheGrowingFilesAndDeletesTheTask() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every source the player prepares and reports a 60000 ms duration, so the test
        // can check which file played last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 100);
        });
        // This rate gets past 5% before preview. Lowering it to 512 afterwards keeps the files
        // growing while the page is open.
        seedRate(8192);
        phoneDownload(SHOW, "美式晚餐秀", "六位明星每周轮流下厨招待彼此。");
        Activity list = open();
        until(list, s -> s.contains("美式晚餐秀") && progress(list, "美式晚餐秀") > 5);
        seedRate(512);
        click(menu(list, "美式晚餐秀"), R.id.ll_preview);
        // Parcelled like a real start. The same intent is reused below to open the page a second
        // time.
        Intent intent = parceled(shadowOf(app).getNextStartedActivity());
        Activity page = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        deliver();
        List<String> shown = until(page, s -> s.contains("American.Dinner.Show.E06.720p.mp4"));
        // A 缓存中... line and a non-zero B/s speed show that the page sees the download still
        // running.
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("缓存中...")) && shown.stream().anyMatch(t -> t.endsWith("B/s ") && !t.startsWith("0.0")));
        // Six episodes of 180 KB make 1080 KB, shown as 1.1MB, next to the brief given to
        // phoneDownload.
        assertTrue(shown.containsAll(Arrays.asList("视频数：6/总计：1.1MB", "容量剩余：4.0GB", "六位明星每周轮流下厨招待彼此。")));
        TextView summary = page.findViewById(R.id.summary);
        summary.performClick();
        assertEquals(3, summary.getMaxLines());
        assertTrue(shown.indexOf("American.Dinner.Show.E02.720p.mp4") < shown.indexOf("American.Dinner.Show.E06.720p.mp4"));
        // the first film plays from its file while it is being written
        String first = shown.get(shown.lastIndexOf("American.Dinner.Show.E01.720p.mp4") + 1);
        assertTrue(first, first.startsWith("下载进度：") && first.endsWith("KB/180.0KB"));
        JzvdStd player = page.findViewById(2131296875);
        assertEquals(Jzvd.PLAYING, player.currentState);
        assertEquals(DataSource.toDataSource(file(SHOW_DIR + "American.Dinner.Show.E01.720p.mp4").getPath()), played.get(played.size() - 1));

        RecyclerView films = page.findViewById(2131296668);
        // From each row's dialog, clicking 2131296538 is followed by E03 playing, and clicking
        // 2131296683 by the player moving under android.R.id.content.
        row(films, "American.Dinner.Show.E03.720p.mp4").findViewById(2131296572).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialogTexts().containsAll(Arrays.asList("American.Dinner.Show.E03.720p.mp4", "播放", "全屏播放")));
        click(ShadowDialog.getLatestDialog(), 2131296538);
        assertEquals(DataSource.toDataSource(file(SHOW_DIR + "American.Dinner.Show.E03.720p.mp4").getPath()), played.get(played.size() - 1));
        row(films, "American.Dinner.Show.E02.720p.mp4").findViewById(2131296572).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog(), 2131296683);
        assertEquals(android.R.id.content, ((View) player.getParent()).getId());

        // back leaves full screen, then asks once more, then leaves
        page.onBackPressed();
        assertTrue(player.getParent() != page.findViewById(android.R.id.content));
        page.onBackPressed();
        // The second back only warns, and the third back finishes the page.
        assertEquals("再按一次退出内容页", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // Opened again from the same intent. Its delete control plus confirm must finish the page,
        // remove the row from the list and empty the stored list.
        page = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        deliver();
        page.findViewById(2131296795).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog(), R.id.tv_confirm);
        assertTrue(page.isFinishing());
        until(list, s -> !s.contains("美式晚餐秀"));
        assertTrue(DownloadManager.loadDownloadList().isEmpty());
    }

    /** Adds a catalogue torrent as the search result's 手机下载 does. */
    void phoneDownload(String hash, String title, String... brief) {
        // brief is set only when given, and the magnet carries the raw title as dn. The bean goes
        // to DownloadManager as JSON, and deliver() then passes on any service start that results.
        ListBean bean = new ListBean();
        bean.setTitle(title);
        if (brief.length > 0) bean.setBrief(brief[0]);
        bean.setHash(hash);
        bean.setMagnetUrl("magnet:?xt=urn:btih:" + hash + "&dn=" + title);
        DownloadManager.addToDownloadList(new Gson().toJson(bean));
        deliver();
    }

    /** Opens the list with the intent NavigationHelper.openDownloads starts. */
    Activity open() {
        return open(new Intent(app, DownloadActivity.class));
    }

    Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume. deliver() then passes on
        // the service starts made while opening.
        Activity list = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        deliver();
        return list;
    }

    /** Hands the service what the app started, as Android does. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A single service for the whole test, created on the first intent. Its broadcasts are
            // parcelled so receivers get copies.
            if (service == null) service = ServiceController.of(new DownLoadService() {
                @Override
                public void sendBroadcast(Intent broadcast) {
                    super.sendBroadcast(parceled(broadcast));
                }
            }, null).create();
            service.withIntent(parceled(intent)).startCommand(0, ++startId);
        }
        // Idles so that main-thread work posted by the commands runs before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    /** The copy that Android hands over: intents between app and service travel through a Parcel. */
    static Intent parceled(Intent intent) {
        // Every Parcel.obtain is paired with recycle in the finally block. setDataPosition(0)
        // rewinds the parcel before it is read back.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Lets the service's refresh run until the screen's texts pass the check. */
    List<String> until(Activity activity, Predicate<List<String>> check) throws InterruptedException {
        // Up to 200 rounds, that is 1000 s of scheduler time and about 10 s of real sleep. The
        // check runs before each advance, so a check that already holds costs nothing. On failure,
        // the error lists the texts last seen.
        for (int i = 0; i < 200; i++) {
            List<String> shown = texts(activity);
            if (check.test(shown)) return shown;
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            Thread.sleep(50);
            deliver();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("not shown: " + texts(activity));
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView rows, String text) {
        // Searches only attached children, so the row must be on screen and its visible texts must
        // contain the exact text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Phone.visibleTexts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + Phone.visibleTexts(rows));
    }

    static int progress(Activity list, String title) {
        // Reads the progress bar in the task's row of the list, which the tests compare with 5 and
        // 100.
        return ((ProgressBar) row(list.findViewById(2131296668), title).findViewById(2131296660)).getProgress();
    }

    /** Taps a search result and returns the dialog it opens. */
    static Dialog result(Activity main, String title) {
        row(main.findViewById(R.id.recyclerView), title).findViewById(R.id.popular_item_view).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a row and returns the menu it opens. */
    Dialog menu(Activity list, String title) {
        row(list.findViewById(2131296668), title).findViewById(2131296592).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    void click(Dialog dialog, int id) {
        // Every dialog click is followed by deliver(), so any service command it issued has run
        // before the caller asserts.
        dialog.findViewById(id).performClick();
        deliver();
    }

    static List<String> texts(Activity activity) {
        // Covers the whole window, so it includes the header and button texts as well as the rows.
        return Phone.visibleTexts(activity.getWindow().getDecorView());
    }

    List<String> dialogTexts() {
        return Phone.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    File file(String path) {
        // Paths are relative to the public Downloads directory, where finished files are expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
    }

    static void seedRate(int bytesPerSecond) {
        // Stored as a system property, so it reaches any reader of standin.seedRate without a
        // reference from the test. tearDown clears it.
        System.setProperty("standin.seedRate", String.valueOf(bytesPerSecond));
    }

    void wifi(int type) {
        // Only the active network is replaced. type is TYPE_WIFI or TYPE_MOBILE, and it is always
        // reported as connected.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
