/*
 * Checks extras of the main screen launched against SiteServer. These are the share sheet, which
 * sends the configured text to installed apps or shows a toast when one is missing, and the ad
 * slots bound to saved site entries. The update check started at launch, the double back press
 * that exits, and the site list fetched at launch and on resume are checked too. Robolectric only
 * records started activities, so nextStarted polls for the next recorded intent while idling the
 * main looper.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.entry.SiteEntry;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.beta.Beta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.Phone;
import standin.SiteServer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery insert of the shared image decodes it
public class MainExtrasTest {
    private SiteServer server;

    @Before
    public void setUp() {
        server = SiteServer.start(0);
        Phone.useSites(server);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // RxJava handlers set by a test are reset here, so the trampoline IO scheduler does not
        // carry over into later tests.
        server.stop();
    }

    private static Intent nextStarted() throws InterruptedException {
        // Polls up to 100 rounds of 100 ms looper time plus 50 ms of real sleep, and returns null
        // if nothing was started.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Opens the share sheet by clicking a view found by id inside another, then taps the target.
     * The sheet must be showing before the tap and closed after it, whichever outcome follows.
     */
    private static void share(Activity activity, int target) {
        activity.findViewById(2131296774).findViewById(2131296490).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        sheet.getContentView().findViewById(target).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
    }

    /**
     * Registers a bare package with the shadow package manager, so the app counts as installed.
     */
    private static void install(Activity activity, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void shareSheetSendsTheConfigTextToInstalledAppsElseSaysNotInstalled() throws Exception {
        Activity activity = Phone.launch(4500);
        int[] targets = {R.id.weibo, R.id.qq, R.id.weixin, R.id.weixin_circle};
        // Both WeChat targets share one message.
        String[] missing = {"新浪微博没有安装！", "QQ没有安装", "微信没有安装", "微信没有安装"};
        for (int i = 0; i < targets.length; i++) {
            share(activity, targets[i]);
            assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
        }
        install(activity, "com.sina.weibo");
        install(activity, "com.tencent.mobileqq");
        install(activity, "com.tencent.mm");
        ComponentName weibo = new ComponentName("com.sina.weibo", "com.sina.weibo.ComposerDispatchActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weibo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weibo, filter);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();

        // The expected share text is the fixed prefix followed by the local site's /ad/list URL.
        String text = "好片推荐：" + server.base() + "/ad/list";
        String[] classes = {weibo.getClassName(), "com.tencent.mobileqq.activity.JumpActivity",
                "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI"};
        for (int i = 0; i < targets.length; i++) {
            share(activity, targets[i]);
            Intent sent = nextStarted();
            assertEquals(classes[i], sent.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The timeline share (i == 3) carries no EXTRA_TEXT, and only Weibo and the timeline
            // carry an image stream.
            if (i != 3) assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
            if (i == 0 || i == 3) assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // After the loop, the clipboard holds the share text, and the latest toast, from the final
        // timeline share, says to paste it in WeChat.
        assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享文字以复制到剪切板，请在微信打开后粘贴", ShadowToast.getTextOfLatestToast());
    }

    /** The ad image under root once it shows its picture. */
    private static ImageView shownAd(View root) throws InterruptedException {
        // Looks up R.id.image below root for up to 150 rounds and returns it only once it is shown
        // with a drawable, otherwise null.
        for (int i = 0; i < 150; i++) {
            ImageView image = root.findViewById(R.id.image);
            if (image != null && image.isShown() && image.getDrawable() != null) return image;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void adSlotsShowTheSavedEntrysImageAndOpenItsLinkElseNothing() throws Exception {
        Activity activity = Phone.launch(4500);
        // the grid slot heads the drama tab; the list and media slots made as the search list and players make them
        ((ViewGroup) activity.findViewById(2131296750)).getChildAt(2).performClick();
        ImageView grid = shownAd(activity.getWindow().getDecorView());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // list comes from createListAdView, and media from inflating ad_container and binding it
        // to "ad.media".
        View list = SiteAdManager.getInstance().createListAdView(activity);
        View media = LayoutInflater.from(activity).inflate(R.layout.ad_container, content, false);
        content.addView(list);
        content.addView(media);
        SiteAdManager.getInstance().bindAdView(media, "ad.media");
        ImageView[] images = {grid, shownAd(list), shownAd(media)};
        String[] links = {"/ad/grid", "/ad/list", "/ad/media"};
        for (int i = 0; i < images.length; i++) {
            // Clicking each ad image must open ACTION_VIEW on that ad's own link on the local
            // site, in the order grid, list, media.
            images[i].performClick();
            Intent open = nextStarted();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(server.base() + links[i], open.getDataString());
        }

        // Marks all three ad entries as unsaved in the database. After that, both factories return
        // null and the bound container is hidden with GONE.
        for (String site : new String[]{"ad.grid", "ad.list", "ad.media"}) {
            SiteEntry entry = SiteAdManager.getInstance().findEntry(site);
            entry.setSaved(false);
            MyApplication.getDaoSession().update(entry);
        }
        assertNull(SiteAdManager.getInstance().createGridAdView(activity));
        assertNull(SiteAdManager.getInstance().createListAdView(activity));
        View unsaved = LayoutInflater.from(activity).inflate(R.layout.ad_container, content, false);
        SiteAdManager.getInstance().bindAdView(unsaved, "ad.media");
        assertEquals(View.GONE, unsaved.getVisibility());
    }

    @Test
    public void updateCheckIsCalledOnStartWithoutFailing() throws Exception {
        // The stack search below looks through every live thread for a Beta.checkUpgrade frame,
        // which shows the check was called and is still waiting.
        Activity activity = Phone.launch(4500);
        assertTrue(activity instanceof MainActivity);
        assertFalse(activity.isFinishing());
        // uninitialised, the check waits on Bugly's own thread for an init that never comes
        assertTrue(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(
                f -> f.getClassName().equals(Beta.class.getName()) && f.getMethodName().equals("checkUpgrade")));
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsLeaves() {
        Activity activity = Phone.launch(4500);
        // Starts at -1, so reading 0 afterwards shows that System.exit ran with status 0.
        int[] exit = {-1};
        // checkPermission is left empty so every other permission passes, including removing this
        // manager in finally. checkExit records the status and throws to stop the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // The first press only shows a warning toast. The second press follows at once, inside
            // the two seconds, and exits.
            activity.onBackPressed();
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
        } catch (SecurityException e) {
            // System.exit stopped here
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, exit[0]);
    }

    @Test
    public void sitesAreFetchedAtStartAndOnResumeAndAFailedFetchKeepsThem() throws Exception {
        Activity activity = Phone.launch(4500);
        String btsow = server.base() + "/btsow";
        // The launch fetch has already stored BTSOW at the local site's /btsow path.
        assertEquals(btsow, SiteManager.getInstance().getSiteUrl("BTSOW"));
        // the fetch runs on the calling thread, so it is over when onResume returns
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Wiping the stored sites means only the resume fetch can restore the URL.
        MyApplication.getDaoSession().getSiteEntryDao().deleteAll();
        getInstrumentation().callActivityOnResume(activity);
        assertEquals(btsow, SiteManager.getInstance().getSiteUrl("BTSOW"));

        // Answers any request with status 200, a text/plain type and no body (length -1).
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        // The next resume fetches with http.proxyPort set to this server's port. The URL stored
        // earlier must still be there afterwards.
        System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
        getInstrumentation().callActivityOnResume(activity);
        // The server is stopped only after onResume returns, since the fetch is over by then on
        // the trampoline scheduler.
        empty.stop(0);
        assertEquals(btsow, SiteManager.getInstance().getSiteUrl("BTSOW"));
    }
}
