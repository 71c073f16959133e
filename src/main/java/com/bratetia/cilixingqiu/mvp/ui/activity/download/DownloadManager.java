/*
 * Keeps the download list as a JSON array of DownloadBean in the private SharedPreferences file
 * bean, under the key download, and reads, checks and appends to it. Each reader parses the stored
 * string afresh, so callers never share one list instance. Other helpers set up RecyclerViews, the
 * list header and simple dialogs. The send methods start DownLoadService with an action string and
 * an optional extra; this is how the dialogs here and in DownloadDialogs reach the service.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.frostwire.jlibtorrent.Priority;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WifiOnlySettings;
import com.bratetia.cilixingqiu.mvp.service.DownLoadService;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.TorrentDownloadAdapter;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理 Helper：列表管理、RecyclerView 设置、Header View、通用服务调用
 */
public class DownloadManager {

    /** 将 JSON 形式的任务加入下载列表并启动下载 */
    public static void addToDownloadList(String beanJson) {
        DownloadBean downloadBean = new Gson().fromJson(beanJson, DownloadBean.class);
        // A task with an empty hash is dropped without a message, because duplicates are found by
        // hash.
        if (downloadBean.getHash().equals("")) return;

        List<DownloadBean> dataList = new ArrayList<>();
        String json = MyApplication.getContext().getSharedPreferences("bean", Context.MODE_PRIVATE)
                .getString("download", "");
        // The stored string is parsed twice, once to test for null and once to fill the list; a
        // missing key gives the empty default and so an empty list.
        if (!"".equals(json) && null != new Gson().fromJson(json,
                new TypeToken<List<DownloadBean>>() {}.getType())) {
            dataList.addAll(new Gson().fromJson(json, new TypeToken<List<DownloadBean>>() {}.getType()));
        }
        // Transient UI flags are reset and the task is marked as running, with its torrent state
        // set to UNKNOWN.
        downloadBean.setClick(false);
        downloadBean.setCopy(false);
        downloadBean.setPause(false);
        downloadBean.setDownload(true);
        downloadBean.setTorrentState(Torrent.State.UNKNOWN);

        // existIndex ends at the last stored task with the same hash.
        int existIndex = -1;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getHash().equals(downloadBean.getHash())) existIndex = i;
        }

        SharedPreferences.Editor editor = MyApplication.getContext()
                .getSharedPreferences("bean", Context.MODE_PRIVATE).edit();
        // A duplicate hash only gives a toast; nothing is written and no start request is sent.
        if (existIndex != -1 && dataList.size() != 0) {
            Toast.makeText(MyApplication.getContext(), "任务已在下载列表中", Toast.LENGTH_SHORT).show();
            return;
        }

        dataList.add(downloadBean);
        // The whole list is rewritten; apply saves it in the background, and the start request for
        // the new bean follows right after.
        editor.putString("download", new Gson().toJson(dataList));
        editor.apply();
        sendServiceBean("download_start", "bean", downloadBean);
        Toast.makeText(MyApplication.getContext(), "加入下载列表成功", Toast.LENGTH_SHORT).show();
    }

    /** 检查是否已在下载列表中 */
    public static Boolean isInDownloadList(ListBean listBean) {
        List<DownloadBean> dataList = new ArrayList<>();
        String json = MyApplication.getContext().getSharedPreferences("bean", Context.MODE_PRIVATE)
                .getString("download", "");
        if (!"".equals(json) && null != new Gson().fromJson(json,
                new TypeToken<List<DownloadBean>>() {}.getType())) {
            dataList.addAll(new Gson().fromJson(json, new TypeToken<List<DownloadBean>>() {}.getType()));
        }
        int index = -1;
        for (int i = 0; i < dataList.size(); i++) {
            // Stored tasks with an empty hash are skipped, so a listBean with an empty hash never
            // matches.
            if (!"".equals(dataList.get(i).getHash()) && dataList.get(i).getHash().equals(listBean.getHash())) {
                index = i;
            }
        }
        // Returns a boxed Boolean; a missing or empty stored list gives false.
        return index != -1;
    }

    /** 从 SharedPreferences 加载下载列表 */
    public static List<DownloadBean> loadDownloadList() {
        List<DownloadBean> dataList = new ArrayList<>();
        String json = MyApplication.getContext().getSharedPreferences("bean", Context.MODE_PRIVATE)
                .getString("download", "");
        if (!"".equals(json) && null != new Gson().fromJson(json,
                new TypeToken<List<DownloadBean>>() {}.getType())) {
            dataList.addAll(new Gson().fromJson(json, new TypeToken<List<DownloadBean>>() {}.getType()));
        }
        // UI flags are cleared for display, and finished tasks are forced to paused so that the
        // running counts elsewhere, which test only the pause flag, leave them out.
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).setClick(false);
            dataList.get(i).setCopy(false);
            if (dataList.get(i).isFinished()) dataList.get(i).setPause(true);
        }
        return dataList;
    }

    /** 将下载文件列表转为 FilmBean（文件选择用） */
    public static List<FilmBean> buildFilmBeans(String[] files, Priority[] priorities) {
        List<FilmBean> list = new ArrayList<>();
        // Row i gets torrent index i, so confirmSelection can write choice i back to priority slot
        // i; for example, priorities [NORMAL, IGNORE] give choices true and false. priorities must
        // be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            FilmBean film = new FilmBean();
            film.setTitle(files[i]);
            film.setTorrentIndex(i);
            // Any priority other than IGNORE counts as chosen.
            film.setChoice(priorities[i] != Priority.IGNORE);
            list.add(film);
        }
        return list;
    }

    /** 创建文件选择列表视图 */
    public static View createFileListView(FilmAdapter filmAdapter, FilmAdapter.FilmClickListener listener) {
        // Inflated with the application context and no parent, so the caller decides which dialog
        // holds the view.
        View view = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.pop_up_select, null);
        RecyclerView rcvRecyclerView = view.findViewById(R.id.rcv_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcvRecyclerView.setItemAnimator(new DefaultItemAnimator());
        rcvRecyclerView.setLayoutManager(layoutManager);
        filmAdapter.setListener(listener);
        rcvRecyclerView.setAdapter(filmAdapter);
        return view;
    }

    /** 创建下载列表 Header View（全部开始/暂停、仅 WIFI 下载） */
    public static View createHeaderView(Activity activity, TorrentDownloadAdapter adapter) {
        // With a null root and false, the header stays unattached so the adapter can add it as its
        // header.
        final View header = LayoutInflater.from(activity).inflate(R.layout.item_load_all, null, false);
        LinearLayout llStartAll = header.findViewById(R.id.ll_start_all);
        llStartAll.setOnClickListener((view) -> showBatchDialog(activity));
        TextView tvWifi = header.findViewById(R.id.tv_wifi);
        // The label starts from the saved Wi-Fi-only setting, and tapping it opens the setting
        // dialog, which receives the label to update.
        WifiOnlySettings.updateWifiLabel(WifiOnlySettings.isJustWifi(), tvWifi);
        tvWifi.setOnClickListener((view) -> WifiOnlySettings.showWifiDialog(activity, tvWifi));
        adapter.addHeaderView(header);
        return header;
    }

    /** 配置下载列表 RecyclerView */
    public static void setupRecycler(RecyclerView recyclerView, RefreshLayout refreshLayout,
                                     TorrentDownloadAdapter adapter, TorrentDownloadAdapter.TorrentClickListener listener) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);
        // Only load-more is turned off; pull-to-refresh is left as the layout configures it.
        refreshLayout.setEnableLoadMore(false);
    }

    /** 将当前列表的暂停状态写回保存的下载列表 */
    public static void syncPauseFlags(String json, List<DownloadBean> dataList) {
        // Stored and current entries are matched by position, not by hash, so dataList must be in
        // the same order and at least as long as the stored list. For example, stored [A, B] with
        // current pause flags [true, false] saves A as paused and B as running.
        List<DownloadBean> downloadBeans = new ArrayList<>(
                new Gson().fromJson(json, new TypeToken<List<DownloadBean>>() {}.getType()));
        for (int i = 0; i < downloadBeans.size(); i++) {
            downloadBeans.get(i).setPause(dataList.get(i).isPause());
        }
        // Only the pause flags change; every other stored field is written back as it was parsed.
        MyApplication.getContext().getSharedPreferences("bean", Context.MODE_PRIVATE).edit()
                .putString("download", new Gson().toJson(downloadBeans)).apply();
    }

    /** 发送服务无参 Action */
    public static void sendServiceAction(String action) {
        // Each call starts the service with just an action; startService delivers it to the
        // running service or creates the service first.
        Intent intent = new Intent(MyApplication.getContext(), DownLoadService.class);
        intent.setAction(action);
        MyApplication.getContext().startService(intent);
    }

    /** 发送服务带 DownloadBean */
    public static void sendServiceBean(String action, String key, DownloadBean bean) {
        Intent intent = new Intent(MyApplication.getContext(), DownLoadService.class);
        intent.setAction(action);
        // The bean goes under the given key, which is bean in every call in these files.
        intent.putExtra(key, bean);
        MyApplication.getContext().startService(intent);
    }

    /** 发送服务带 String */
    public static void sendServiceExtra(String action, String key, String value) {
        Intent intent = new Intent(MyApplication.getContext(), DownLoadService.class);
        intent.setAction(action);
        // Used with the hash key for pause and delete requests.
        intent.putExtra(key, value);
        MyApplication.getContext().startService(intent);
    }

    /** 更新"全部开始"按钮文字和背景 */
    public static void updateStartButton(TextView tvStartAll, int count) {
        // The caller supplies the count; any positive value shows 进行中 with that number, and zero
        // or less shows 全部开始.
        if (count > 0) {
            tvStartAll.setText("进行中：" + count);
            tvStartAll.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_00bbff));
            tvStartAll.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.progress_layout_bg));
        } else {
            tvStartAll.setText("全部开始");
            tvStartAll.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
            tvStartAll.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.btn_start_layout_bg));
        }
    }

    /** 更新"全部开始"按钮（使用 List 版本） */
    public static void updateStartButtonFromList(TextView tvStartAll, List<DownloadBean> dataList) {
        int downloadNum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            // Counts tasks that are neither paused nor finished; for example, one running, one
            // paused and one finished-but-unpaused task give 进行中：1.
            if (!dataList.get(i).isPause() && !dataList.get(i).isFinished()) downloadNum++;
        }
        if (downloadNum > 0) {
            tvStartAll.setText("进行中：" + downloadNum);
            tvStartAll.setTextColor(MyApplication.getContext().getResources().getColor(R.color.color_00bbff));
            tvStartAll.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.progress_layout_bg));
        } else {
            tvStartAll.setText("全部开始");
            tvStartAll.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
            tvStartAll.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.btn_start_layout_bg));
        }
    }

    /** 批量暂停/开始对话框 */
    public static void showBatchDialog(Activity activity) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.pop_up_window, null);
        // Uses the same generic layout as the delete dialog, with cancel reused as pause-all and
        // confirm as start-all.
        final AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.downloadDialogAnim).create();
        dialog.setView(view);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText("未完成的任务");
        view.findViewById(R.id.tv_message).setVisibility(View.INVISIBLE);
        TextView pauseAllText = view.findViewById(R.id.tv_cancel);
        TextView startAllText = view.findViewById(R.id.tv_confirm);
        pauseAllText.setText("全部暂停");
        startAllText.setText("全部开始");

        pauseAllText.setOnClickListener((v) -> {
            // Pause-all needs no check and goes straight to the service.
            sendServiceAction("download_all_pause");
            dialog.dismiss();
        });
        startAllText.setOnClickListener((v) -> {
            // Uses the activity as the context for the Wi-Fi check; starting is blocked only when
            // Wi-Fi is off and the Wi-Fi-only setting is on, and the dialog closes either way.
            if (!SystemUtils.isWifiConnected(activity) && WifiOnlySettings.isJustWifi()) {
                Toast.makeText(MyApplication.getContext(), "WIFI未连接", Toast.LENGTH_SHORT).show();
            } else {
                sendServiceAction("download_all_start");
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /** 提示信息对话框 */
    public static void showMessageDialog(Activity activity, String message) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.pop_login_window, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.downloadDialogAnim).create();
        dialog.setView(view);
        // Reuses the magnet input layout, hiding its text field and showing the message instead;
        // both buttons only close the dialog.
        view.findViewById(R.id.et_user_name).setVisibility(View.GONE);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(message);

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener((v) -> dialog.dismiss());
        tvConfirm.setOnClickListener((v) -> dialog.dismiss());
        dialog.show();
    }
}
