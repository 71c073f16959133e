/*
 * Tests DlnaManager against one StandInTv. The manager is connected in setUp, and it registers a
 * renderer listener only once its connection reports success. The tests wait on the device list
 * that this listener fills before selecting and casting. The plain Application in @Config keeps
 * the app's own application class out of these tests.
 */
package com.bratetia.cilixingqiu.dlna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;
import com.bratetia.cilixingqiu.dlna.listener.ConnectionListener;
import com.bratetia.cilixingqiu.dlna.listener.RendererRegistryListener;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DlnaManagerTest {

    private StandInTv tv;
    private List<DeviceInfo> renderers;
    /**
     * Set only by onFailed, and it must stay false.
     */
    private boolean failed;

    @Before
    public void startTv() throws Exception {
        tv = StandInTv.start("客厅的电视", 0);
        System.setProperty("standin.tv", tv.ssdpAddress());
        // The listener is registered inside onConnected, so renderers stays null until the
        // connection is up.
        DlnaManager.getInstance().connect(RuntimeEnvironment.getApplication(), new ConnectionListener() {
            @Override
            public void onDisconnected() {}

            @Override
            public void onConnected() {
                DlnaManager.getInstance().registerRendererListener(new RendererRegistryListener() {
                    @Override
                    public void onDevicesUpdated(List<DeviceInfo> list) {
                        renderers = list;
                    }
                });
            }

            @Override
            public void onFailed() {
                failed = true;
            }
        });
    }

    @After
    public void stopAll() {
        // The instance from getInstance is shared across tests, so it is released after each one,
        // before the TV stops.
        DlnaManager.getInstance().release();
        tv.stop();
        System.clearProperty("standin.tv");
    }

    /**
     * Waits up to 200 rounds of 50 ms looper time plus 50 ms of real sleep, about 10 s of real
     * time, before failing with "timed out".
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void findsTheTv() throws Exception {
        await(() -> renderers != null && !renderers.isEmpty());
        assertEquals(1, renderers.size());
        assertEquals("客厅的电视", renderers.get(0).getName());
    }

    @Test
    public void castsOnlyToTheChosenTv() throws Exception {
        await(() -> renderers != null && !renderers.isEmpty());
        DlnaManager dlna = DlnaManager.getInstance();
        dlna.cast("http://127.0.0.1:8080/media/1.mp4", "第1集"); // no TV chosen yet: nothing is sent
        dlna.selectDevice(RuntimeEnvironment.getApplication(), renderers.get(0));
        dlna.cast("http://127.0.0.1:8080/media/2.mp4", "第2集");
        await(() -> "PLAYING".equals(tv.state()));
        assertEquals("http://127.0.0.1:8080/media/2.mp4", tv.uri());
        assertEquals("第2集", tv.title());
        // Exactly these two actions reached the TV. So the cast made before selectDevice sent
        // nothing, and a cast sends the URI first and then Play.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), tv.actions());
        assertFalse(failed);
    }
}
