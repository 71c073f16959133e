/*
 * Turns system Wi-Fi broadcasts into download service commands sent through
 * DownloadManager.sendServiceAction. Connecting to a Wi-Fi network always sends
 * "download_wifi_on", while a disconnect sends "download_wifi_off" only when the wifi-only setting
 * is on. Signal-strength changes and Wi-Fi radio on/off changes are only logged.
 */
package com.bratetia.cilixingqiu.mvp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bratetia.cilixingqiu.cache.WifiOnlySettings;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;

public class NetWorkChangReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i("download_action:","wifi信号强度变化");
        }

        //监听wifi的打开与关闭，与wifi的连接无关
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.i("download_action:","WIFI关闭中");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.i("download_action:","WIFI已关闭");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.i("download_action:","WIFI已打开");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.i("download_action:","WIFI打开中");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Log.i("download_action:","WIFI未知");
                    break;
            }
        }

        //监听wifi连接状态
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Only the final CONNECTED and DISCONNECTED detailed states send a command; in-between
            // states such as connecting are ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            switch (networkInfo.getDetailedState()) {
                case CONNECTED://获取wifi连接状态
                    Log.i("download_action:","wifi连接");
                    // Sent whatever the wifi-only setting is. The service's resumeQueued restarts
                    // only tasks whose queue flag is clear.
                    DownloadManager.sendServiceAction("download_wifi_on");
                    break;
                case DISCONNECTED:
                    Log.i("download_action:","wifi断开");
                    if (WifiOnlySettings.isJustWifi()) {
                        DownloadManager.sendServiceAction("download_wifi_off");
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
