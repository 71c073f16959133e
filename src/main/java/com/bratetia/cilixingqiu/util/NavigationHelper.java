/*
 * Starts the content, download and media screens and configures a vertical download list and a
 * title bar with a back button. The open methods need no caller context; extras travel under the
 * keys "bean" and "media", which the receiving activities have to read back with the same keys.
 * bindToolbarWithBack uses the same view ids as DownloadUtils.bindTitleBar and also sets the back
 * icon's image.
 */
package com.bratetia.cilixingqiu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jess.arms.utils.ArmsUtils;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmDownloadAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.ContentActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.MediaActivity;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Navigation and list setup. Intents are built on the application context and passed to ArmsUtils.startActivity.
 */
public class NavigationHelper {

    /**
     * 将指定数据传到内容页面
     * @param data 下载资源中的 DownloadBean
     */
    public static void openContent(DownloadBean data) {
        Intent intent = new Intent(MyApplication.getContext(), ContentActivity.class);
        // ContentActivity has to read the DownloadBean back under the key "bean".
        intent.putExtra("bean", data);
        ArmsUtils.startActivity(intent);
    }

    /**
     * 跳转到下载页面
     */
    public static void openDownloads() {
        Intent intent = new Intent(MyApplication.getContext(), DownloadActivity.class);
        // No extras are passed; DownloadActivity opens with nothing from the caller.
        ArmsUtils.startActivity(intent);
    }

    /**
     * 跳转到相关媒体页面
     * @param data 媒体数据 MsgBean
     */
    public static void openMedia(MsgBean data) {
        Intent intent = new Intent(MyApplication.getContext(), MediaActivity.class);
        // MediaActivity has to read the MsgBean back under the key "media".
        intent.putExtra("media", data);
        ArmsUtils.startActivity(intent);
    }

    /**
     * Follows the same order as MediaViewHelper's setups (animator, layout manager, listener on
     * the adapter, then the adapter), but the layout manager uses the context passed in.
     */
    public static void setupVerticalList(Context context, RecyclerView rv, RefreshLayout refreshLayout, FilmDownloadAdapter downloadAdapter, FilmDownloadAdapter.DownloadClickListener clickListener) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(layoutManager);
        downloadAdapter.setListener(clickListener);
        rv.setAdapter(downloadAdapter);
        refreshLayout.setEnableLoadMore(false);
    }

    /**
     * 设置标题栏的标题和返回按钮，隐藏右侧图标
     */
    public static ImageView bindToolbarWithBack(Activity activity, View rootView, String title) {
        // 设置标题
        ((TextView)rootView.findViewById(R.id.head_txt_option)).setText(title);
        // 添加返回按钮
        ImageView back = rootView.findViewById(R.id.head_option_back);
        // Unlike DownloadUtils.bindTitleBar, this sets the back image explicitly instead of
        // relying on the layout's own image.
        back.setImageResource(R.drawable.cilixingqiu_back);
        // 设置右图标隐藏
        ImageView rightIcon = rootView.findViewById(R.id.head_option_down);
        rightIcon.setVisibility(View.INVISIBLE);
        // 点击关闭
        back.setOnClickListener(v -> activity.finish());

        // Returned hidden; the caller can make it visible again or give it a click action.
        return rightIcon;
    }

}
