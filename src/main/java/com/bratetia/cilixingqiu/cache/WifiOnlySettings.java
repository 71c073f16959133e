package com.bratetia.cilixingqiu.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;

/**
 * The download network mode is stored as "just_wifi" in the same "bean" preferences file that
 * BeanCache uses.
 */
public class WifiOnlySettings {
    public static boolean isJustWifi(){
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
        // Defaults to true, so wifi-only applies until the user changes it.
        return sp.getBoolean("just_wifi",true);

    }

    public static void setJustWifi(boolean j){
        SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE).edit();
        editor.putBoolean("just_wifi",j);
        editor.apply();
    }

    /**
     * j is the mode to display, with true meaning wifi-only.
     */
    public static void updateWifiLabel(boolean j,TextView label) {
        if(!j){
            label.setText("使用WIFI和流量");
            label.setBackgroundColor(MyApplication.getContext().getResources().getColor(2131099691));
        }else{
            label.setText("仅使用WIFI");
            label.setBackgroundColor(MyApplication.getContext().getResources().getColor(2131099699));
        }

    }

    public static void showWifiDialog(Activity activity,TextView view) {

        // The title names the mode the user would switch to, which is the opposite of the current
        // one.
        String toResetWifi = WifiOnlySettings.isJustWifi()?"使用WIFI和流量":"仅使用WIFI";

        AlertDialog alertDialog;
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.common_dialog, null);
        alertDialog = new AlertDialog.Builder(activity, R.style.MyDialogTheme).create();
        alertDialog.setView(dialogLayout);
        TextView title = dialogLayout.findViewById(R.id.tv_title);
        dialogLayout.findViewById(R.id.tv_content).setVisibility(View.INVISIBLE);
        TextView confirm = dialogLayout.findViewById(R.id.tv_confirm);

        TextView cancel = dialogLayout.findViewById(R.id.tv_cancel);

        boolean isOnlyWifi = WifiOnlySettings.isJustWifi();

        confirm.setTextColor(activity.getResources().getColor(isOnlyWifi?2131099691:2131099698));


        title.setText("切换下载模式为："+toResetWifi);


        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        confirm.setOnClickListener(v ->{
            String action = "";
            // The mode is read before it is toggled. Leaving wifi-only sends download_wifi_on.
            // Entering wifi-only sends download_wifi_off only when wifi is not connected.
            if(WifiOnlySettings.isJustWifi()){
                action = "download_wifi_on";
                DownloadManager.sendServiceAction(action);
            }else{
                if(!SystemUtils.isWifiConnected(MyApplication.getContext())){
                    action = "download_wifi_off";
                    DownloadManager.sendServiceAction(action);
                }
            }
            // The label must be updated before setJustWifi because both negate isJustWifi();
            // swapping the two calls would show the old mode.
            WifiOnlySettings.updateWifiLabel(!WifiOnlySettings.isJustWifi(),view);

            WifiOnlySettings.setJustWifi(!WifiOnlySettings.isJustWifi());

            alertDialog.dismiss();
        });
        alertDialog.show();



    }
}
