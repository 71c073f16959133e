/*
 * Holds the wifi-only download setting as boolean "just_wifi" in the "bean" preferences and lets
 * the user flip it through a confirm dialog. isJustWifi and setJustWifi read and write the flag,
 * and updateWifiLabel shows a mode on a TextView. showWifiDialog ties them together: on confirm it
 * notifies the download service, relabels the view and stores the flipped value.
 */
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

public class WifiOnlySettings {
    public static boolean isJustWifi(){
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
        // Defaults to true, so downloads are wifi-only until the user changes the setting.
        return sp.getBoolean("just_wifi",true);

    }

    public static void setJustWifi(boolean justWifi){
        SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE).edit();
        editor.putBoolean("just_wifi",justWifi);
        editor.apply();
    }

    /**
     * justWifi is the mode to display, with true meaning wifi-only.
     */
    public static void updateWifiLabel(boolean justWifi,TextView label) {
        // The accent colour marks the mode that allows mobile data; finished_color marks
        // wifi-only.
        if(!justWifi){
            label.setText("使用WIFI和流量");
            label.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.colorAccent));
        }else{
            label.setText("仅使用WIFI");
            label.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.finished_color));
        }

    }

    public static void showWifiDialog(Activity activity,TextView view) {

        // Names the mode the user would switch to, which is the opposite of the current one.
        String toResetWifi = WifiOnlySettings.isJustWifi()?"使用WIFI和流量":"仅使用WIFI";

        AlertDialog alertDialog;
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.common_dialog, null);
        alertDialog = new AlertDialog.Builder(activity, R.style.MyDialogTheme).create();
        alertDialog.setView(dialogLayout);
        TextView title = dialogLayout.findViewById(R.id.tv_title);
        // INVISIBLE hides the body text but keeps its space in the layout.
        dialogLayout.findViewById(R.id.tv_content).setVisibility(View.INVISIBLE);
        TextView confirm = dialogLayout.findViewById(R.id.tv_confirm);

        TextView cancel = dialogLayout.findViewById(R.id.tv_cancel);

        // The confirm colour is chosen from the mode at the moment the dialog opens and is not
        // changed later.
        confirm.setTextColor(activity.getResources().getColor(WifiOnlySettings.isJustWifi()?R.color.colorAccent:R.color.theme_color));


        title.setText("切换下载模式为："+toResetWifi);


        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        confirm.setOnClickListener(v ->{
            // Leaving wifi-only sends download_wifi_on. Entering wifi-only sends download_wifi_off
            // only when wifi is not connected at that moment; on wifi nothing is sent.
            if(WifiOnlySettings.isJustWifi()){
                DownloadManager.sendServiceAction("download_wifi_on");
            }else{
                if(!SystemUtils.isWifiConnected(MyApplication.getContext())){
                    DownloadManager.sendServiceAction("download_wifi_off");
                }
            }
            // Both lines read the still-unchanged flag, so the label shows the new mode before the
            // flip is saved. Swapping the two lines would make the label show the old mode.
            WifiOnlySettings.updateWifiLabel(!WifiOnlySettings.isJustWifi(),view);

            WifiOnlySettings.setJustWifi(!WifiOnlySettings.isJustWifi());

            alertDialog.dismiss();
        });
        alertDialog.show();



    }
}
