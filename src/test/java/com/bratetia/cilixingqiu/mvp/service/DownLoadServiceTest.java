/*
 * Runs DownLoadService under Robolectric against torrents seeded by the local SiteServer. Requests
 * go through DownloadManager, which starts the service. deliver() hands those start intents to the
 * service. The service's replies come back as "download_action" broadcasts carrying a message and,
 * on each 5 s refresh, the task list. The refresh timer runs on a TestScheduler, so refreshUntil
 * advances it by hand and polls until the broadcast arrives. Progress, torrent state and the files
 * on disk are then compared with the seed's bytes.
 */
package com.bratetia.cilixingqiu.mvp.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.frostwire.jlibtorrent.Priority;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.github.se_bastiaan.torrentstream.TorrentStream;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.SiteServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {
    /**
     * This scheduler replaces the computation scheduler, so no refresh fires until a test advances
     * it.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Collects every "download_msg" received, in order, including null from broadcasts that carry
     * none.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Holds the task list from the latest refresh broadcast. refreshes counts those broadcasts, so
     * a wait can tell a new one from the last.
     */
    private List<DownloadBean> data;
    private int refreshes;
    /**
     * Raised for each delivered start, so every start command gets a new id.
     */
    private int startId;
    private Application app;
    private SiteServer site;
    private ServiceController<DownLoadService> service;

    @Before
    public void setUp() {
        site = SiteServer.start(0);
        System.setProperty("standin.seed", site.base() + "/seed");
        // the 5 s refresh runs on this clock
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        app = RuntimeEnvironment.getApplication();
        setWifi(true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("download_msg"));
                if (intent.hasExtra("download_data")) {
                    data = (List<DownloadBean>) intent.getSerializableExtra("download_data");
                    refreshes++;
                }
            }
        }, new IntentFilter("download_action"), Context.RECEIVER_NOT_EXPORTED);
        // The service is created but not started; nothing reaches it until deliver() passes it a
        // start intent.
        service = Robolectric.buildService(DownLoadService.class).create();
    }

    @After
    public void tearDown() {
        // Pauses every task and delivers that pause before destroy, so no transfer keeps running
        // into the next test.
        DownloadManager.sendServiceAction("download_all_pause");
        deliver();
        service.destroy();
        site.stop();
        // The reset restores the real computation scheduler for later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void addedMagnetStartsTheServiceAndItsFilesArriveWhole() throws Exception {
        DownloadManager.addToDownloadList(new Gson().toJson(catalogueBean(0)));
        // peek leaves the intent queued, so deliver() below still hands it to the service.
        assertEquals(DownLoadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        deliver();
        assertTrue(messages.contains("download_start_success"));

        DownloadBean bean = refreshUntil(b -> b.isFinished());
        assertEquals(Torrent.State.STREAMING, bean.getTorrentState());
        assertEquals(1f, bean.getProgress(), 0f);
        // The progress of files 0 and 1 must add up to the total size, so every byte is accounted
        // for in those two files.
        assertEquals(bean.getTotalSize(), bean.getFileProgress()[0] + bean.getFileProgress()[1]);
        assertArrayEquals(seedBytes(bean, 0), Files.readAllBytes(file(bean, 0).toPath()));
        assertArrayEquals(seedBytes(bean, 1), Files.readAllBytes(file(bean, 1).toPath()));
    }

    @Test
    public void pauseStopsTheTransferAndStartFetchesOnlyWhatIsMissing() throws Exception {
        DownloadBean bean = downloaded();
        DownloadManager.sendServiceExtra("download_pause", "hash", bean.getHash());
        deliver();
        assertTrue(messages.contains("download_pause_success"));
        refreshUntil(b -> b.getTorrentState() == Torrent.State.UNKNOWN && b.getDownloadRate() == 0);

        // Flipping the lowest bit of the first byte makes file 0 differ from the seed while
        // keeping its length. If the restart fetched file 0 again, the check below would find the
        // seed bytes instead.
        byte[] marked = seedBytes(bean, 0);
        marked[0] ^= 1;
        Files.write(file(bean, 0).toPath(), marked);
        // File 1 is removed outright, so it is the only file missing when the task starts again.
        assertTrue(file(bean, 1).delete());
        DownloadManager.sendServiceBean("download_start", "bean", bean);
        deliver();
        refreshUntil(b -> b.getTorrentState() == Torrent.State.STREAMING && b.isFinished());
        assertArrayEquals(marked, Files.readAllBytes(file(bean, 0).toPath()));
        assertArrayEquals(seedBytes(bean, 1), Files.readAllBytes(file(bean, 1).toPath()));
    }

    @Test
    public void ignoredFileStaysUnfetched() throws Exception {
        DownloadBean bean = downloaded();
        // The Gson round trip makes a separate copy, so setting IGNORE on it leaves the priorities
        // in bean as they were.
        DownloadBean choice = new Gson().fromJson(new Gson().toJson(bean), DownloadBean.class);
        choice.getFilePriorities()[1] = Priority.IGNORE;
        DownloadManager.sendServiceBean("download_choice", "bean", choice);
        // Both requests are queued before deliver(), which passes them in order: the choice, then
        // the pause.
        DownloadManager.sendServiceExtra("download_pause", "hash", bean.getHash());
        deliver();
        assertTrue(messages.contains("download_choice_success"));
        refreshUntil(b -> b.getTorrentState() == Torrent.State.UNKNOWN);

        assertTrue(file(bean, 0).delete());
        assertTrue(file(bean, 1).delete());
        // The start carries bean from before the choice. Even so, file 0 must be fetched again
        // while file 1 stays unfetched.
        DownloadManager.sendServiceBean("download_start", "bean", bean);
        deliver();
        refreshUntil(b -> b.getTorrentState() == Torrent.State.STREAMING && b.isFinished());
        assertArrayEquals(seedBytes(bean, 0), Files.readAllBytes(file(bean, 0).toPath()));
        assertFalse(file(bean, 1).exists());
    }

    @Test
    public void deleteRemovesTheTask() {
        DownloadManager.addToDownloadList(new Gson().toJson(catalogueBean(0)));
        deliver();
        // The stream is taken before the delete, so it can still be checked after the task is
        // gone.
        TorrentStream stream = service.get().streamList.get(0).getTorrentStream();
        DownloadManager.sendServiceExtra("download_delete", "hash", catalogueBean(0).getHash());
        deliver();
        assertTrue(messages.contains("download_delete_success"));
        assertFalse(stream.isStreaming());
        // Deleting the task also empties the stored download list.
        assertFalse(DownloadManager.isInDownloadList(catalogueBean(0)));
        assertTrue(DownloadManager.loadDownloadList().isEmpty());
    }

    @Test
    public void wifiOnlyWithoutWifiStopsAllTasks() throws Exception {
        DownloadManager.addToDownloadList(new Gson().toJson(catalogueBean(0)));
        DownloadManager.addToDownloadList(new Gson().toJson(catalogueBean(1)));
        deliver();
        TorrentStream first = service.get().streamList.get(0).getTorrentStream();
        TorrentStream second = service.get().streamList.get(1).getTorrentStream();
        assertTrue(first.isStreaming() && second.isStreaming());

        // the Wi-Fi connection drops: the receiver asks the service to stop
        setWifi(false);
        // Unlike setWifi(false), which only clears the active network, the broadcast carries an
        // explicit disconnected Wi-Fi entry.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        // Idling lets the broadcast reach its receiver before deliver() runs whatever that
        // receiver started.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        assertTrue(messages.contains("download_wifi_off_success"));
        assertFalse(first.isStreaming() || second.isStreaming());

        // started again without Wi-Fi, the next 5 s tick stops them
        DownloadManager.sendServiceAction("download_all_start");
        deliver();
        assertTrue(first.isStreaming() && second.isStreaming());
        // Each tick advances the clock by 5 s and sleeps 10 ms of real time so the tick's work can
        // run. There are at most 100 ticks.
        for (int i = 0; i < 100 && (first.isStreaming() || second.isStreaming()); i++) {
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertFalse(first.isStreaming() || second.isStreaming());
    }

    /** Hands the service what the app started, as Android does. */
    private void deliver() {
        // Drains every queued start intent, each with the next id. It then idles the main looper
        // so the reply broadcasts reach the receiver before the caller checks them.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 5 s timer tick, each time until its broadcast is in, until the first task matches. */
    private DownloadBean refreshUntil(Predicate<DownloadBean> done) throws InterruptedException {
        // Only data.get(0), the first task, is tested. Each tick waits up to 100 polls of 10 ms
        // real time for refreshes to grow, and a tick whose broadcast never arrives is not tested
        // against old data. After 100 ticks, 500 s of scheduler time, the method fails.
        for (int tick = 0; tick < 100; tick++) {
            int seen = refreshes;
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            for (int i = 0; i < 100 && refreshes == seen; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (refreshes > seen && done.test(data.get(0))) return data.get(0);
        }
        throw new AssertionError("no refresh reported it");
    }

    /**
     * Adds catalogue torrent 0 and waits until a refresh reports it finished. The pause and choice
     * tests start from this state.
     */
    private DownloadBean downloaded() throws InterruptedException {
        DownloadManager.addToDownloadList(new Gson().toJson(catalogueBean(0)));
        deliver();
        return refreshUntil(b -> b.isFinished());
    }

    /** A torrent of the site's catalogue, as a search result carries it. */
    private static ListBean catalogueBean(int index) {
        // Opens catalogue.json on every call. The magnet is "magnet:?xt=urn:btih:" + hash + "&dn="
        // + name, with the name inserted as it stands.
        InputStream in = DownLoadServiceTest.class.getResourceAsStream("/standin/catalogue.json");
        JsonArray items = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        JsonObject torrent = items.get(index).getAsJsonObject().getAsJsonArray("torrents").get(0).getAsJsonObject();
        ListBean bean = new ListBean();
        bean.setTitle(torrent.get("name").getAsString());
        bean.setHash(torrent.get("hash").getAsString());
        bean.setMagnetUrl("magnet:?xt=urn:btih:" + bean.getHash() + "&dn=" + bean.getTitle());
        return bean;
    }

    private byte[] seedBytes(DownloadBean bean, int index) throws Exception {
        // Fetches the seed's bytes for one file from /seed/<hash>/<index> on the local site.
        try (InputStream in = new URL(site.base() + "/seed/" + bean.getHash() + "/" + index).openStream()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Files are found by the bean's relative path under the public Downloads folder.
     */
    private static File file(DownloadBean bean, int index) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), bean.getFilePaths().get(index));
    }

    private void setWifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off means no active network at all, not a disconnected Wi-Fi entry.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
