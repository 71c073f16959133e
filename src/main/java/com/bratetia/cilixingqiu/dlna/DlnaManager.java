/*
 * Drives casting to DLNA renderers through one process-wide instance. connect builds the registry
 * and control point and starts one worker thread that searches every ten seconds;
 * registerRendererListener feeds the found devices to the UI; selectDevice and cast send the
 * video; pause and release act only after a cast. All network calls run on the worker in the order
 * they were queued, and listener callbacks are posted to the main looper. release tears everything
 * down so connect can start again.
 */
package com.bratetia.cilixingqiu.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;
import com.bratetia.cilixingqiu.dlna.listener.ConnectionListener;
import com.bratetia.cilixingqiu.dlna.listener.RendererRegistryListener;
import com.bratetia.cilixingqiu.dlna.xml.ServiceDescriptorBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;

/**
 * 投屏管理：搜索 TV（MediaRenderer），选中后通过 AVTransport 播放。回调都在主线程。
 */
public class DlnaManager {

    /**
     * Created eagerly with the class, so getInstance needs no lock.
     */
    private static final DlnaManager INSTANCE = new DlnaManager();
    /**
     * Delay in seconds between the end of one search and the start of the next.
     */
    private static final int SEARCH_SECONDS = 10;

    private Handler handler;
    /**
     * Non-null only between a successful connect and release; cast, send and release test it to
     * know whether the manager is running.
     */
    private ScheduledExecutorService worker;
    /**
     * Set back to null when creation fails, which makes registerRendererListener a no-op.
     */
    private Registry registry;
    private ControlPoint controlPoint;
    private ConnectionListener connectionListener;
    private RendererRegistryListener rendererListener;
    private DeviceInfo device;
    // a cast was sent to the chosen TV: pause and release then reach it too
    private boolean casting;

    public static DlnaManager getInstance() {
        return INSTANCE;
    }

    /**
     * 启动搜索；已启动时立即再搜一次。之后在主线程回调 onConnected，无法启动时回调 onFailed
     */
    public void connect(Context context, ConnectionListener listener) {
        // A new main-thread handler on every call; the registry keeps the one that was current
        // when it was created.
        handler = new Handler(Looper.getMainLooper());
        connectionListener = listener;
        if (worker == null) {
            // If either constructor throws IOException nothing is started and worker stays null,
            // so the next connect tries again from scratch.
            try {
                registry = new Registry(handler::post);
                controlPoint = new ControlPoint(registry, new ServiceDescriptorBinder());
            } catch (IOException e) {
                registry = null;
                handler.post(listener::onFailed);
                return;
            }
            // A single daemon thread named dlna runs every search and every control action, so
            // actions reach the TV in the order they were queued.
            worker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "dlna");
                thread.setDaemon(true);
                return thread;
            });
            // First search at once, then SEARCH_SECONDS after the previous one finishes, so a slow
            // search delays the next rather than overlapping it.
            worker.scheduleWithFixedDelay(controlPoint::search, 0, SEARCH_SECONDS, TimeUnit.SECONDS);
        } else {
            // Already running: queue one extra search now and leave the schedule as it is.
            worker.execute(controlPoint::search);
        }
        // onConnected means only that searching has started, not that any device was found; it is
        // posted on repeat calls too.
        handler.post(listener::onConnected);
    }

    /**
     * 替换设备监听：立即收到当前列表，之后每次变化都在主线程收到
     */
    public void registerRendererListener(RendererRegistryListener listener) {
        // Before a successful connect or after release, the listener is dropped without any
        // callback.
        if (registry == null) {
            return;
        }
        // Only one listener is kept: the previous one is unregistered before the new one is added.
        if (rendererListener != null) {
            registry.removeListener(rendererListener);
        }
        rendererListener = listener;
        registry.addListener(listener);
        // Called directly on the caller's thread with the current devices, so a new screen fills
        // its list without waiting for the next search.
        listener.updateDevices(registry.getDevices());
    }

    public void selectDevice(Context context, DeviceInfo device) {
        // Choosing a device resets casting, so pause and release send nothing to it until cast is
        // called.
        this.device = device;
        casting = false;
    }

    /**
     * 投屏：SetAVTransportURI（带标题的 DIDL-Lite）后 Play；未选设备或没有地址时什么都不发
     */
    public void cast(String url, String title) {
        // Silently ignored before connect, after release, with no device chosen, or with a null
        // url.
        if (device == null || url == null || worker == null) {
            return;
        }
        Service service = device.getDevice().findService("AVTransport");
        // A renderer without an AVTransport service gets onFailed posted instead of a cast.
        if (service == null) {
            handler.post(connectionListener::onFailed);
            return;
        }
        // Copied to locals so a release before the queued task runs cannot null them underneath
        // it.
        ControlPoint cp = controlPoint;
        ConnectionListener listener = connectionListener;
        Handler main = handler;
        // Set before the task runs; a pause queued right after lands behind SetAVTransportURI and
        // Play on the same thread.
        casting = true;
        worker.execute(() -> {
            try {
                // Sets the URI with DIDL metadata holding the title, then plays at speed 1; if the
                // first call throws IOException, Play is skipped and onFailed is posted.
                cp.execute(service, "SetAVTransportURI", args("CurrentURI", url, "CurrentURIMetaData", didl(url, title)));
                cp.execute(service, "Play", args("Speed", "1"));
            } catch (IOException e) {
                main.post(listener::onFailed);
            }
        });
    }

    /**
     * 暂停 TV 上投屏的视频
     */
    public void pause() {
        send("Pause");
    }

    /**
     * 停止投屏和搜索，忘掉监听和选中的设备；之后可再次 connect
     */
    public void release() {
        // Not connected: there is nothing to stop.
        if (worker == null) {
            return;
        }
        // Order matters on the single worker: Stop is queued before close, and shutdown still runs
        // both queued tasks while the periodic search is cancelled.
        send("Stop");
        registry.removeListener(rendererListener);
        worker.execute(controlPoint::close);
        worker.shutdown();
        // The fields are cleared at once, while the queued tasks keep their own references.
        worker = null;
        registry = null;
        controlPoint = null;
        connectionListener = null;
        rendererListener = null;
        device = null;
        casting = false;
    }

    private void send(String action) {
        // Nothing is sent unless a cast went to the current device after it was chosen.
        if (!casting || worker == null) {
            return;
        }
        // device is non-null here because casting only becomes true in cast, which returns early
        // without a device.
        Service service = device.getDevice().findService("AVTransport");
        ControlPoint cp = controlPoint;
        worker.execute(() -> {
            try {
                cp.execute(service, action, args());
            } catch (IOException e) {
                // the TV may have been switched off: nothing to undo
            }
        });
    }

    /**
     * Every action carries InstanceID 0 and the rest are key, value pairs, so an odd count throws;
     * args("Speed", "1") gives {InstanceID=0, Speed=1}.
     */
    private static Map<String, String> args(String... pairs) {
        Map<String, String> args = new HashMap<>();
        args.put("InstanceID", "0");
        for (int i = 0; i < pairs.length; i += 2) {
            args.put(pairs[i], pairs[i + 1]);
        }
        return args;
    }

    /**
     * Title and url are HTML-escaped so an ampersand in a url query stays valid XML; a null title
     * becomes an empty dc:title.
     */
    private static String didl(String url, String title) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(title == null ? "" : title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/*:*\">" + TextUtils.htmlEncode(url) + "</res>"
                + "</item></DIDL-Lite>";
    }
}
