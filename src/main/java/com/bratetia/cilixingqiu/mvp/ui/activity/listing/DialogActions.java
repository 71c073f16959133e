/*
 * Static helpers that wire the buttons of a list item's action dialog. Each binder finds one row
 * in contentView, sets its visibility, and installs a click listener that acts on items.get(index)
 * and then dismisses the dialog. An entry whose magnet URL contains the btih magnet prefix is
 * handled at once. Otherwise the listener stores a choice code on the bean (0 send to downloader,
 * 1 add to downloads, 2 phone download, 3 copy) and loads the item's page URL in the given WebView
 * instead.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.mvp.presenter.ListPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;
import com.bratetia.cilixingqiu.sitecache.ShareHelper;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.List;

public class DialogActions {
    /**
     * Package of the external app used by bindSendToDownloader, both for the install check and as
     * the target component's package.
     */
    public static String dodrivesPackage = "com.bratetia.dodrives";
    public static void bindAddToDownloads(ListPresenter presenter, WebView webView, View contentView, AlertDialog dialog, ListAdapter adapter, List<ListBean> items, int index) {
        LinearLayout action = contentView.findViewById(R.id.download_action);
        // The row is hidden here, though its listener is still bound.
        action.setVisibility(View.GONE);
        action.setOnClickListener(view -> {
            // In the magnet case this only marks the bean as downloaded and refreshes the list;
            // nothing is added to DownloadManager.
            if (items.get(index).getMagnetUrl().contains("magnet:?xt=urn:btih:")) {
                items.get(index).setDownload(true);
                adapter.notifyDataSetChanged();
            } else {
                items.get(index).setChoice(1);
                webView.loadUrl(items.get(index).getUrl());
            }

            dialog.dismiss();
        });
    }


    public static void bindToPhoneDownload(WebView webView, View contentView, AlertDialog dialog, ListAdapter adapter, List<ListBean> items, int index) {
        LinearLayout download = contentView.findViewById(R.id.local_download_action);
        download.setVisibility(View.VISIBLE);

        ImageView download_image = contentView.findViewById(R.id.local_download_image);
        TextView download_text = contentView.findViewById(R.id.local_download);
        // The label, icon and text color show whether the item is already in the download list.
        if (DownloadManager.isInDownloadList(items.get(index)) ) {
            download_text.setText("任务已下载");
            download_image.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.mipmap.already_download));
            download_text.setTextColor(MyApplication.getContext().getResources().getColor(R.color.link));
        } else {
            download_text.setText("手机下载");
            download_image.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.mipmap.local_download));
            download_text.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
        }

        download.setOnClickListener(view -> {
            if (items.get(index).getMagnetUrl().contains("magnet:?xt=urn:btih:")) {
                // The bean is stored as its Gson JSON form, then marked downloaded so the list can
                // redraw it.
                Gson gson = new Gson();
                DownloadManager.addToDownloadList(gson.toJson(items.get(index)));
                items.get(index).setDownload(true);
                adapter.notifyDataSetChanged();
            } else {
                // Choice 2 is stored before the page load.
                items.get(index).setChoice(2);
                webView.loadUrl(items.get(index).getUrl());
            }
            dialog.dismiss();
        });
    }

    /**
     * Leaves the row's visibility as the layout set it.
     */
    public static void bindSendToDownloader(WebView webView, View contentView, AlertDialog dialog, List<ListBean> items, int index) {
        LinearLayout action = contentView.findViewById(R.id.drives_download_action);
        action.setOnClickListener(view -> {
            if (items.get(index).getMagnetUrl().contains("magnet:?xt=urn:btih:")) {
                // If the target app is missing, a web page for getting it is opened; otherwise the
                // magnet link is handed to that app.
                if(!ShareHelper.isAppInstalled(dodrivesPackage)) {
                    Intent downloadPageIntent = new Intent();
                    downloadPageIntent.setData(Uri.parse("https://app-download.example/android.apk"));
                    downloadPageIntent.setAction(Intent.ACTION_VIEW);
                    // Starting an activity from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    downloadPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getContext().startActivity(downloadPageIntent);
                } else {
                    String magUrl = items.get(index).getMagnetUrl();
                    // The magnet link is copied to the clipboard and also sent as EXTRA_TEXT to
                    // one named activity in the target package.
                    SystemUtils.copyToClipboard(magUrl);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, items.get(index).getMagnetUrl());
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setComponent(new ComponentName(dodrivesPackage, "com.bratetia.dodrives.mvp.ui.activity.task.AddTaskActivity"));
                    MyApplication.getContext().startActivity(shareIntent);
                }
            } else {
                // Choice 0 is stored before the page load.
                items.get(index).setChoice(0);
                webView.loadUrl(items.get(index).getUrl());
            }
            dialog.dismiss();
        });
    }

    /**
     * Shows the list_close row; its click opens the downloads screen through NavigationHelper and
     * then closes the dialog.
     */
    public static void bindCloseAction(View contentView, AlertDialog dialog) {
        LinearLayout close = contentView.findViewById(R.id.list_close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(view -> {
            NavigationHelper.openDownloads();
            dialog.dismiss();
        });
    }

    public static void bindCancelAction(View contentView, AlertDialog dialog) {
        LinearLayout cancel = contentView.findViewById(R.id.list_cancel);
        // The row is hidden; if shown, its click would only toast the info_task_undo_download
        // text.
        cancel.setVisibility(View.GONE);
        cancel.setOnClickListener(view -> {
            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getText(R.string.info_task_undo_download), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
    }

    public static void bindCopyAction(WebView webView, View contentView, AlertDialog dialog, ListAdapter adapter, List<ListBean> items, int index) {
        LinearLayout copyAction = contentView.findViewById(R.id.copy_action);
        copyAction.setVisibility(View.VISIBLE);

        ImageView copy_image = contentView.findViewById(R.id.copy_image);
        TextView copy_text = contentView.findViewById(R.id.copy_name);
        // Icon and text color show whether the magnet link was copied before.
        if (items.get(index).isCopy()) {
            copy_image.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.mipmap.already_copy));
            copy_text.setTextColor(MyApplication.getContext().getResources().getColor(R.color.link));
        } else {
            copy_image.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.mipmap.copy));
            copy_text.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
        }

        copyAction.setOnClickListener(view -> {
            // A null magnet URL takes the page-load path here, so only a real magnet link is
            // copied.
            if (items.get(index).getMagnetUrl() == null || !items.get(index).getMagnetUrl().contains("magnet:?xt=urn:btih:")) {
                items.get(index).setChoice(3);
                webView.loadUrl(items.get(index).getUrl());
            } else {
                SystemUtils.copyToClipboard(items.get(index).getMagnetUrl());
                Toast.makeText(MyApplication.getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                items.get(index).setCopy(true);
                adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
        });
    }
}
