/*
 * Drives the app end to end under Robolectric. Each test launches the main screen against the
 * local SiteServer and walks by tab, sub-list and title into a player screen. It then waits for
 * playback and TV discovery, picks a TV through the screen's cast button and taps "投屏". Finally it
 * checks that the chosen StandInTv reports PLAYING with the player's own URL and title. Views are
 * found by their visible text. Every wait both idles the main looper and sleeps, so real threads
 * can serve the site and answer discovery.
 */
package com.bratetia.cilixingqiu.dlna;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.jzvd.Jzvd;
import standin.MediaSetting;
import standin.Phone;
import standin.SiteServer;
import standin.StandInTv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Casting from the media page and the four TV players, each reached from the app's start, to the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * The players differ in their cast button: the yueyuju screen uses bt_right, the other TV
     * players use cast_icon, and the media page uses castButton.
     */
    private static final int TV_CAST = R.id.cast_icon, YUEYUJU_CAST = R.id.bt_right;
    private Application app;
    private SiteServer server;
    private StandInTv tv, tv2;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Wi-Fi is reported as connected at the end of setUp, so each screen starts out online.
        app = RuntimeEnvironment.getApplication();
        server = SiteServer.start(0);
        Phone.useSites(server);
        MediaSetting.install(60000);
        tv = StandInTv.start("客厅的电视", 0);
        // standin.tv holds the comma-separated discovery addresses of the running TVs. The two-TV
        // test overwrites it before it opens any screen.
        System.setProperty("standin.tv", tv.ssdpAddress());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(true));
    }

    @After
    public void tearDown() {
        server.stop();
        tv.stop();
        // tv2 is started only by the two-TV test, so it is null in the others.
        if (tv2 != null) tv2.stop();
        System.clearProperty("standin.tv");
    }

    private static NetworkInfo wifi(boolean on) {
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The condition is checked before each round, so a condition that already holds costs nothing.
     * Otherwise there are up to 300 rounds, each advancing the main looper by 100 ms and sleeping
     * 100 ms of real time so server and discovery threads can progress. The assertion fails with
     * "timed out" once 300 rounds have passed.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Searches depth-first in child order and skips any view that is not VISIBLE, together with
     * its whole subtree. Only an exact match of a TextView's text counts.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the text's nearest clickable view once it shows in the given screen. */
    private static void tap(View root, String text) {
        waitFor(() -> find(root, text) != null);
        // The text often sits in a child of the row or button that owns the click listener, so the
        // walk climbs to the first ancestor that has one.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric only records the started intent, so the activity is built from the intent's
     * component class and brought up with setup(). The one-element array lets the lambda hand the
     * intent out.
     */
    private Activity follow() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        try {
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the start: the tab, the region or category (by its position or name), then the title. */
    private Activity open(int tab, Object sub, String title) {
        // The launched main activity is kept in the field, and its view children are clicked by
        // position among the children of the view with that id.
        main = Phone.launch(4500);
        ((ViewGroup) main.findViewById(2131296750)).getChildAt(tab).performClick();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        // An Integer picks a child by position. A name is tapped only after "第1页" has shown.
        if (sub instanceof Integer) ((ViewGroup) main.findViewById(0x7f0901ee)).getChildAt((Integer) sub).performClick();
        else {
            waitFor(() -> find(root, "第1页") != null);
            tap(root, (String) sub);
        }
        tap(root, title);
        return follow();
    }

    /**
     * Returns the first visible Jzvd in depth-first order. Unlike find, it also searches below
     * views that are hidden.
     */
    private static Jzvd player(View v) {
        if (v instanceof Jzvd && v.getVisibility() == View.VISIBLE) return (Jzvd) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Jzvd f = player(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Reads a field declared in Jzvd by reflection. A TextView field yields its text; any other
     * value is cast to String.
     */
    private static String field(Jzvd jz, String name) throws Exception {
        Field f = Jzvd.class.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(jz);
        return value instanceof TextView ? ((TextView) value).getText().toString() : (String) value;
    }

    /** Waits for playback and the TVs, picks the TV named through the cast button, then casts with the player's button. */
    private void castTo(Activity screen, int castButton, int tvs, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Both the Wi-Fi line and the exact count of found TVs must show before the cast button is
        // used.
        waitFor(() -> find(root, "WIFI：已连接") != null && find(root, "检索到" + tvs + "个TV设备") != null);
        waitFor(() -> player(root) != null && player(root).currentState == Jzvd.PLAYING);
        Jzvd jz = player(root);
        String url = field(jz, "url"), title = field(jz, "title");
        View button = screen.findViewById(castButton);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        ShadowLooper.idleMainLooper();
        // With one TV, the cast button opens a confirm dialog that names it. With more than one,
        // it opens a popup list, and the named TV is tapped there.
        if (tvs == 1) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(find(dialog, "连接TV设备播放") != null && find(dialog, name) != null);
            tap(dialog, "确定");
        } else {
            tap(shadowOf(app).getLatestPopupWindow().getContentView(), name);
        }
        waitFor(() -> find(root, "当前设备：" + name) != null);
        tap(root, "投屏");
        // Only the two TV names used in these tests are mapped; any other name falls to tv2.
        StandInTv chosen = name.equals("客厅的电视") ? tv : tv2;
        waitFor(() -> "PLAYING".equals(chosen.state()));
        assertEquals(url, chosen.uri());
        assertEquals(title, chosen.title());
    }

    @Test
    public void mediaPageCasts() throws Exception {
        castTo(open(1, "电视剧", "北平往事"), R.id.castButton, 1, "客厅的电视");
    }

    @Test
    public void meijuListsTwoTvsAndCastsToThePickedOne() throws Exception {
        tv2 = StandInTv.start("卧室的电视", 0);
        System.setProperty("standin.tv", tv.ssdpAddress() + "," + tv2.ssdpAddress());
        // The second TV is picked, so the first one must not have received any URI.
        castTo(open(2, 0, "纽约夜行"), TV_CAST, 2, "卧室的电视");
        assertEquals(null, tv.uri());
    }

    @Test
    public void rijuCastsAndShowsALostTv() throws Exception {
        Activity screen = open(2, 1, "樱花剑士");
        castTo(screen, TV_CAST, 1, "客厅的电视");
        // Once the TV is stopped, a second "投屏" must bring up "设备连接断开" instead of playing.
        tv.stop();
        tap(screen.getWindow().getDecorView(), "投屏");
        waitFor(() -> find(screen.getWindow().getDecorView(), "设备连接断开") != null);
    }

    @Test
    public void hanjuCasts() throws Exception {
        castTo(open(2, 2, "釜山医生"), TV_CAST, 1, "客厅的电视");
    }

    @Test
    public void yueyujuCasts() throws Exception {
        castTo(open(2, 3, "江湖夜雨"), YUEYUJU_CAST, 1, "客厅的电视");
    }

    @Test
    public void withoutWifiTheCastButtonOffersTheWifiSettings() {
        Activity screen = open(2, 1, "樱花剑士");
        View root = screen.getWindow().getDecorView(), button = screen.findViewById(TV_CAST);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        // Both the connectivity state and a network-state broadcast report Wi-Fi as lost before
        // the screen is expected to show "WIFI未连接".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(false));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(false)));
        waitFor(() -> find(root, "WIFI未连接") != null);
        button.performClick();
        ShadowLooper.idleMainLooper();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(dialog, "进入WIFI设置页面？") != null);
        // Confirming the dialog must start the system Wi-Fi settings.
        tap(dialog, "确定");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
