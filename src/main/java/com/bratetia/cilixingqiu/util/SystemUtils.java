/*
 * Static helpers over Android system services and the network: clipboard copy and read, a blocking
 * jsoup page fetch, connectivity and Wi-Fi checks, a foreground-process check and a file-extension
 * video test. The clipboard and process helpers get their context from MyApplication, while the
 * two network checks use the context the caller passes.
 */
package com.bratetia.cilixingqiu.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bratetia.cilixingqiu.app.MyApplication;

import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressWarnings("ALL")
public class SystemUtils {

    /**
     * 将文字复制到剪贴板
     */
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // "Label" is the clip's description; pasting uses only the text.
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 使用 jsoup 解析
     * @param url 链接地址
     * @return 链接的 Document 对象，失败时为 null
     */
    public static Document parseDocument(String url) {
        Document document = null;

        try {
            // A blocking HTTP GET, so it has to run off the main thread; only IOException is
            // caught, and unchecked exceptions such as NetworkOnMainThreadException or a
            // malformed-URL IllegalArgumentException reach the caller.
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return document;
    }

    /**
     * 拿到剪贴板里面的文字
     *
     * @return 返回文字
     */
    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        // Only the first clip item is read; its text is null when it holds only a URI or intent,
        // and every missing case returns "" rather than null.
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            CharSequence text = primaryClip.getItemAt(0).getText();
            if (text != null) {
                return text.toString();
            }
        }
        return "";
    }

    /**
     * 判断当前是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists, reports connected and is in the CONNECTED
            // state; a null manager or no active network gives false.
            if (network != null && network.isConnected()) {
                return network.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    /**
     * 通过进程名检测该进程是否处于前台
     */
    public static boolean isProcessInForeground(String processName) {
        Context context = MyApplication.getContext().getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        // A null or empty process list means no match.
        if (infos == null || infos.size() == 0) return false;
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            // Needs both foreground importance and an exact, case-sensitive name match; the first
            // matching entry returns true.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (info.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断一个文件是否为视频
     * @param name 文件名称
     * @return true -> 视频文件
     */
    public static Boolean isVideoFile(String name) {
        // Takes the text after the last dot and uppercases it: "movie.mp4" gives "MP4" and
        // matches; a name with no dot is compared whole, so "mkv" gives "MKV" and also matches.
        name = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        return ("MPEG".equals(name) || "M3U8".equals(name) || "MPG".equals(name) || "MP4".equals(name) || "M4V".equals(name) ||
                "3GP".equals(name) || "3GPP".equals(name) || "3G2".equals(name) || "3GPP2".equals(name) || "MKV".equals(name) ||
                "WEBM".equals(name) || "TS".equals(name) || "AVI".equals(name) || "WMV".equals(name) || "ASF".equals(name));
    }

    /**
     * 是否已匹配WIFI
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Wi-Fi is judged by the active network's type alone; no active network gives false.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
