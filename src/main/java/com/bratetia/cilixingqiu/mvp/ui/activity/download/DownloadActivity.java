/*
 * Lists every download task, lets the user start, pause, choose files for or delete a task through
 * a menu dialog, and keeps the list in step with broadcasts from the download service. The base
 * activity takes the layout from initView, sets up the screen in initData and gets the presenter
 * through setupActivityComponent. DownloadReceiver turns each "download_msg" value into a local
 * change to downloads and the header counters. Timer data goes to the presenter, while
 * showDownloads replaces the list and counts. selectedIndex, set on a row click, is the task that
 * the single-task success messages later update, and downloadingCount feeds the start button.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.github.se_bastiaan.torrentstream.Torrent;
import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.contract.DownloadView;
import com.bratetia.cilixingqiu.di.DaggerDownloadComponent;
import com.bratetia.cilixingqiu.mvp.presenter.DownloadPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.TorrentDownloadAdapter;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends com.jess.arms.base.BaseActivity<DownloadPresenter>
        implements DownloadView, TorrentDownloadAdapter.TorrentClickListener, FilmAdapter.FilmClickListener {
    /**
     * These three fields are filled by DownloadActivity_ViewBinding from the layout ids.
     */
    @BindView(R.id.list_view)
    RecyclerView recyclerView;
    @BindView(R.id.scroll_view)
    RefreshLayout refreshLayout;
    @BindView(R.id.f_region_fab_button)
    FloatingActionButton floatingActionButton;

    DownloadReceiver receiver;
    /**
     * Backing list of downloadAdapter; handlers change it in place and then notify the adapter.
     */
    List<DownloadBean> downloads = new ArrayList<>();
    TorrentDownloadAdapter downloadAdapter = new TorrentDownloadAdapter(downloads);
    TextView downloadSpeedText, countText, spaceText;
    /**
     * Rebuilt for each opened task menu together with filmListAdapter; onItemClick toggles entries
     * in whichever list is current.
     */
    List<FilmBean> films = new ArrayList<>();
    FilmAdapter filmListAdapter;
    /**
     * selectedIndex is the last clicked row, which start, pause, delete and choice messages act
     * on. downloadingCount is the running-task count on the start button; showDownloads overwrites
     * it, and single starts and pauses move it by one.
     */
    int selectedIndex, downloadingCount;
    /**
     * True from onResume to onPause; timer data is dropped while false.
     */
    boolean resumed = false;

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        // Uses the same layout as the content page.
        return R.layout.activity_content;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        floatingActionButton = findViewById(R.id.f_region_fab_button);

        // The toolbar's right icon shows the tips icon and opens a message dialog.
        ImageView rightIcon = NavigationHelper.bindToolbarWithBack(this, findViewById(R.id.title_layout), "下载列表");
        rightIcon.setVisibility(View.VISIBLE);
        // The right toolbar icon is made visible and set to the tips drawable.
        rightIcon.setImageDrawable(getResources().getDrawable(R.drawable.download_tips));
        rightIcon.setOnClickListener(view -> {
            DownloadManager.showMessageDialog(this, getString(R.string.download_tips));
        });

        initHeaderViews();

        DownloadManager.setupRecycler(recyclerView, refreshLayout, downloadAdapter, this);

        bindScrollListener(floatingActionButton, recyclerView);

        registerDownloadReceiver();

        floatingActionButton.setImageResource(R.drawable.add);
        floatingActionButton.setOnClickListener(view -> {
            DownloadDialogs.showAddMagnetDialog(this);
        });
        // showAddButton also makes the button visible, on top of the image and listener set just
        // above.
        showAddButton();
    }

    @Override
    public void setupActivityComponent(@NonNull AppComponent appComponent) {
        // Builds the component from the app component and a module created from this activity,
        // then injects this activity.
        DaggerDownloadComponent.builder()
                .appComponent(appComponent)
                .downloadModule(this)
                .build()
                .injectDownloadActivity(this);
    }

    // 构建种子头部视图
    private void initHeaderViews() {
        // The header's count, speed and space views are kept because the success handlers below
        // rewrite them.
        View headerView = DownloadManager.createHeaderView(this, downloadAdapter);
        countText = headerView.findViewById(R.id.start_all_text);
        downloadSpeedText = headerView.findViewById(R.id.download_speed_text);
        spaceText = headerView.findViewById(R.id.space_text);
        DownloadUtils.showAvailableSpace(spaceText);
    }

    // 种子下载列表
    @Override
    public void onTorrentClick(int position) {
        // selectedIndex is stored before the dialog opens so the success broadcast for the chosen
        // action updates this row.
        selectedIndex = position;
        downloads.get(position).setClick(true);
        downloadAdapter.notifyDataSetChanged();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_task_menu, null);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();
        dialog.setView(dialogView);

        // Each bind helper wires one option of the menu dialog to the task at selectedIndex.
        DownloadDialogs.bindPreview(dialogView, dialog, downloads, selectedIndex);
        DownloadDialogs.bindToggleTask(dialogView, dialog, downloads, selectedIndex);

        if (downloads.get(selectedIndex).getFileNames() != null) {
            // When the task has file names, films becomes a new list built from the names and
            // their priorities.
            films = new ArrayList<>(DownloadManager.buildFilmBeans(downloads.get(selectedIndex).getFileNames(), downloads.get(selectedIndex).getFilePriorities()));
        }

        // A new FilmAdapter over the new films list is stored in the field, so onItemClick redraws
        // the adapter that is on screen.
        View filmsList = DownloadManager.createFileListView(filmListAdapter = new FilmAdapter(films), this);
        filmListAdapter.notifyDataSetChanged();
        DownloadDialogs.bindSelectFiles(this, dialogView, dialog, downloads, selectedIndex, downloadAdapter, films, filmsList, filmListAdapter);

        DownloadDialogs.bindCopyMagnetOption(dialogView, dialog, downloads, selectedIndex);
        DownloadDialogs.bindDeleteOption(this, dialogView, dialog, downloads, selectedIndex, false);

        dialog.show();
    }

    // 文件选择列表
    @Override
    public void onItemClick(int position) {
        // Only flips the film's choice flag in memory and redraws; nothing is sent from here.
        boolean choice = films.get(position).getChoice();
        films.get(position).setChoice(!choice);
        filmListAdapter.notifyDataSetChanged();
    }

    /**
     * 下载状态的接收器
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_action".equals(action)) {
                String msg = intent.getStringExtra("download_msg");
                switch (msg) {
                    case "download_start_success":    // 下载任务开始成功
                        onStartSuccess();
                        break;
                    case "download_all_start_success": // 全部下载开始成功
                        onAllStartSuccess();
                        break;
                    case "download_pause_success":       // 下载暂停成功
                        onPauseSuccess();
                        break;
                    case "download_all_pause_success":    // 全部下载暂停成功
                        onAllPauseSuccess();
                        break;
                    case "download_delete_success":   // 下载删除成功
                        onDeleteSuccess();
                        break;
                    case "download_wifi_on_success": // WIFI 已连接
                        onWifiOn();
                        break;
                    case "download_wifi_off_success": // WIFI 已断开
                        onWifiOff();
                        break;
                    case "download_timer_msg": // 获取下载数据
                        // Timer data reaches mPresenter.loadDownloads only while resumed, so a hidden list
                        // does no work.
                        if (resumed) {
                            mPresenter.loadDownloads((List<DownloadBean>) intent.getSerializableExtra("download_data"));
                        }
                        break;
                    case "download_choice_success": // 选择文件
                        onChoiceSuccess();
                        break;
                    case "download_send_success": // 推送任务
                        // A push success changes nothing on this screen.
                        break;
                }
            }
        }
    }

    // 选择文件
    private void onChoiceSuccess() {
        // Clears the finished flag of the task chosen through the menu.
        downloads.get(selectedIndex).setFinished(false);
        downloadAdapter.notifyDataSetChanged();
        Toast.makeText(MyApplication.getContext(), "选择成功", Toast.LENGTH_SHORT).show();
    }

    // 删除下载
    private void onDeleteSuccess() {
        // selectedIndex is an int, so this is List.remove(int) and drops the row at that position.
        downloads.remove(selectedIndex);
        downloadAdapter.notifyDataSetChanged();
        DownloadManager.updateStartButtonFromList(countText, downloads);
        DownloadUtils.showAvailableSpace(spaceText);
        Toast.makeText(MyApplication.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
    }

    // 全部暂停下载
    private void onAllPauseSuccess() {
        // Every task, finished or not, is paused, and the running count goes to 0.
        for (int i = 0; i < downloads.size(); i++) {
            downloads.get(i).setTorrentState(Torrent.State.UNKNOWN);
            downloads.get(i).setPause(true);
        }
        downloadAdapter.notifyDataSetChanged();
        downloadingCount = 0;
        DownloadManager.updateStartButton(countText, downloadingCount);
        Toast.makeText(this, "全部任务暂停成功", Toast.LENGTH_SHORT).show();
        downloadSpeedText.setText("");
    }

    // 暂停下载
    private void onPauseSuccess() {
        downloads.get(selectedIndex).setTorrentState(Torrent.State.UNKNOWN);
        downloads.get(selectedIndex).setPause(true);
        downloadAdapter.notifyDataSetChanged();
        // A single pause lowers the count by one, e.g. 3 running becomes 2, until the next
        // showDownloads sets it from service data.
        downloadingCount--;
        DownloadManager.updateStartButton(countText, downloadingCount);
        Toast.makeText(this, "任务暂停成功", Toast.LENGTH_SHORT).show();
        downloadSpeedText.setText("");
    }

    // 全部开始下载
    private void onAllStartSuccess() {
        downloadingCount = 0;
        // At most 10 tasks are marked running, in list order and skipping finished ones; e.g. with
        // 12 unfinished tasks, rows 0 to 9 run, rows 10 and 11 stay paused, and the count is 10.
        for (int i = 0; i < downloads.size(); i++) {
            if (downloadingCount < 10 && !downloads.get(i).isFinished()) {
                downloads.get(i).setTorrentState(Torrent.State.UNKNOWN);
                downloads.get(i).setPause(false);
                downloadingCount++;
            } else {
                downloads.get(i).setPause(true);
            }
        }
        downloadAdapter.notifyDataSetChanged();
        DownloadManager.updateStartButton(countText, downloadingCount);
        Toast.makeText(this, "全部任务开始成功", Toast.LENGTH_SHORT).show();
    }

    // 开始下载
    private void onStartSuccess() {
        // The row is changed only when the list has entries, but the count rises either way.
        if (downloads.size() > 0) {
            downloads.get(selectedIndex).setTorrentState(Torrent.State.UNKNOWN);
            downloads.get(selectedIndex).setPause(false);
            downloadAdapter.notifyDataSetChanged();
        }
        downloadingCount++;
        DownloadManager.updateStartButton(countText, downloadingCount);
        Toast.makeText(this, "任务开始成功", Toast.LENGTH_SHORT).show();
    }

    // WIFI 已断开
    private void onWifiOff() {
        // Same row changes as pausing all, with the button showing 0 and no toast.
        for (int i = 0; i < downloads.size(); i++) {
            downloads.get(i).setTorrentState(Torrent.State.UNKNOWN);
            downloads.get(i).setPause(true);
        }
        downloadAdapter.notifyDataSetChanged();
        DownloadManager.updateStartButton(countText, 0);
        downloadSpeedText.setText("");
    }

    // WIFI 已连接
    private void onWifiOn() {
        // Asks the service for fresh data instead of changing rows locally.
        DownloadManager.sendServiceAction("download_get_data");
    }

    // 显示种子列表
    @Override
    public void showDownloads(List<DownloadBean> downloads, int downloadSpeed, int downloadingCount) {
        // The list is replaced in place; a speed of 0 or less clears the speed text.
        this.downloadingCount = downloadingCount;
        if (downloadSpeed > 0) {
            downloadSpeedText.setText("下载速度：" + DownloadUtils.formatSize(downloadSpeed) + "/s");
        } else {
            downloadSpeedText.setText("");
        }
        this.downloads.clear();
        this.downloads.addAll(downloads);
        DownloadManager.updateStartButton(countText, downloadingCount);
        downloadAdapter.notifyDataSetChanged();
    }

    // 注册下载更新的接收器
    private void registerDownloadReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_action");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    // 显示添加按钮
    @SuppressLint("RestrictedApi")
    public void showAddButton() {
        // Runs on every scroll event through bindScrollListener, resetting the image and listener
        // each time.
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setImageResource(R.drawable.add);
        floatingActionButton.setOnClickListener(v -> {
            DownloadDialogs.showAddMagnetDialog(DownloadActivity.this);
        });
    }

    // 显示返回顶部按钮
    @SuppressLint("RestrictedApi")
    private void showScrollToTopButton() {
        floatingActionButton.setVisibility(View.VISIBLE);
        floatingActionButton.setImageResource(R.drawable.up);
        floatingActionButton.setOnClickListener(v -> {
            recyclerView.smoothScrollToPosition(0);
        });
    }

    // 添加按钮随着滑动隐藏或显示
    public void bindScrollListener(FloatingActionButton fab, RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (dy > 0) or reaching the top shows the add button; scrolling up
                // anywhere else shows scroll-to-top, e.g. dy = -30 mid-list shows the up arrow,
                // but the same dy that lands at the top shows add.
                if (dy > 0 || !recyclerView.canScrollVertically(-1)) {
                    showAddButton();
                } else {
                    showScrollToTopButton();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // initData always registers the receiver, so it is unregistered here without a null check.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        // Data is requested on every resume; the receiver runs on the main thread after onResume
        // returns, so resumed is already true when the reply is handled.
        DownloadManager.sendServiceAction("download_get_data");
        resumed = true;
    }
}
