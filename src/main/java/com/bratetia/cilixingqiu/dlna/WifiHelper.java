/*
 * Static Wi-Fi helpers: one reports whether the Wi-Fi network is connected, and the other shows a
 * custom-styled dialog that offers to open the system Wi-Fi settings. A caller can check the first
 * result and show the dialog when it is null.
 */
package com.bratetia.cilixingqiu.dlna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jess.arms.utils.ArmsUtils;
import com.bratetia.cilixingqiu.R;

/**
 * WIFI帮助类
 */
public class WifiHelper {
    /**
     * 检测Wifi连接状态
     */
    public static String isWifiConnected(Activity context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_WIFI network info from the connectivity service is checked, so a mobile
        // data connection alone still yields null.
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            // A status label is returned instead of a boolean, so callers test for null to detect
            // that Wi-Fi is not connected.
            return "已连接";
        }
        return null;
    }

    /**
     * Wifi未连接对话框
     */
    public static void showWifiDialog(Activity context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
        // The dialog is created before the buttons are wired so that their click lambdas can
        // capture it to dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.CustomDialog).create();
        alertDialog.setView(view);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvHint = view.findViewById(R.id.tv_hint);
        tvTitle.setText("WIFI未连接");
        tvHint.setText("进入WIFI设置页面？");
        TextView tvCancel = view.findViewById(R.id.cancel);
        TextView tvConfirm = view.findViewById(R.id.confirm);
        tvCancel.setOnClickListener(v -> alertDialog.dismiss());
        // Confirm passes the Wi-Fi settings intent to ArmsUtils.startActivity, then dismisses; cancel only
        // dismisses.
        tvConfirm.setOnClickListener(v -> {
            ArmsUtils.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            alertDialog.dismiss();
        });
        alertDialog.show();
    }
}
