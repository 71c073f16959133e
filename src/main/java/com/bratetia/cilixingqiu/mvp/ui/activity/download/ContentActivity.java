/*
 * Shows the video files of one download task, plays them in an embedded player and keeps the
 * header status in step with broadcasts from the download service. onCreate reads the task from
 * the "bean" extra, builds the header and list, registers a receiver for "download_action" and
 * asks the service for data. While the page is resumed, each timer broadcast swaps in the entry
 * with the same hash and rebuilds the film list on an IO thread. The result comes back to
 * onFilmsLoaded on the main thread, which starts the first film once and then redraws the status.
 * currentIndex is shared by list clicks, playback and the status refresh.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.github.se_bastiaan.torrentstream.Torrent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.SimpleObserver;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmDownloadAdapter;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentActivity extends AppCompatActivity implements FilmDownloadAdapter.DownloadClickListener {
    ImageView coverImage;
    JzvdStd videoPlayer;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Header views come from initHeaderViews, except summaryText, which createItemView returns;
     * refreshStatus writes to all of them, so they must be set before the first data arrives.
     */
    TextView statusText, speedText, summaryText, spaceText, deleteText;

    DownloadBean downloadBean;
    /**
     * onFilmsLoaded refills this same list with clear and addAll instead of replacing it, because
     * filmAdapter was built over this instance.
     */
    List<FilmBean> films = new ArrayList<>();
    FilmDownloadAdapter filmAdapter = new FilmDownloadAdapter(films);
    ContentActivity.ContentReceiver receiver;

    /**
     * Position in films of the film being played; list clicks set it, and the first non-empty load
     * resets it to 0.
     */
    int currentIndex = 0;
    /**
     * True from onResume to onPause; timer broadcasts that arrive while it is false are ignored.
     */
    boolean resumed = false;
    /**
     * Cleared after the first non-empty load, so later reloads never restart playback by
     * themselves.
     */
    boolean firstLoad = true;

    /**
     * Time in milliseconds of the press that last showed the exit toast; starting at 0 makes the
     * first press always show the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // When Jzvd.backPress() returns true the press ends here, neither counting toward exit nor closing
        // the page.
        if (Jzvd.backPress())
            return;
        // Two presses within 2000 ms close the page, e.g. a toast at 10000 then a press at 11500
        // (gap 1500) exits, while a press at 12500 (gap 2500) shows the toast again and restarts
        // the window.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastBackPressTime) > 2000) {
            Toast.makeText(this, "再按一次退出内容页", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            // Playback is released before finish so no video keeps playing after the page closes.
            Jzvd.releaseAllVideos();
            finish();
        }
    }

    /**
     * Picks one header state in priority order: finished beats paused, paused beats active; an
     * active task in STARTING or STREAMING shows progress and speed, and any other torrent state
     * shows the spinner with the fetching text.
     */
    private void refreshStatus() {
        if (downloadBean.isFinished()) {
            statusText.setText("缓存完成");
            speedText.setText("");
            loadingIndicator.smoothToHide();
        } else if (downloadBean.isPause()) {
            statusText.setText("任务暂停");
            speedText.setText("");
            loadingIndicator.smoothToHide();
        } else {
            if (downloadBean.getTorrentState() == Torrent.State.STARTING || downloadBean.getTorrentState() == Torrent.State.STREAMING) {
                // getProgress is multiplied by 100 and shown with one decimal, so 0.4567 reads
                // 45.7%.
                statusText.setText("缓存中..." + String.format("%.1f", downloadBean.getProgress() * 100) + "%");
                speedText.setText(DownloadUtils.formatSize(downloadBean.getDownloadRate()) + "/s ");
                loadingIndicator.smoothToHide();
            } else {
                loadingIndicator.smoothToShow();
                statusText.setText("正在获取种子...");
                speedText.setText("");
            }
        }

        // The count covers only the video entries in films, while the size is the whole task's
        // total.
        summaryText.setText("视频数：" + films.size() + "/总计：" + DownloadUtils.formatSize(downloadBean.getTotalSize()));

        DownloadUtils.showAvailableSpace(spaceText);

        // loadFilms builds new FilmBean objects without the play flag, so the current film is
        // flagged again here; the bound check covers a reload that returned fewer films.
        if (currentIndex < films.size()) films.get(currentIndex).setPlay(true);
        filmAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        // These Jzvd fields are static, so they affect every player in the process: fullscreen
        // uses landscape, normal mode portrait, and the library's Wi-Fi tip is marked as already
        // shown.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;

        downloadBean = (DownloadBean) getIntent().getSerializableExtra("bean");
        // setupContent dereferences downloadBean, so without the extra the page closes before any
        // view setup.
        if (downloadBean == null) {
            finish();
            return;
        }

        setupContent();
    }

    @Override
    protected void onDestroy() {
        // receiver stays null when onCreate returned early, and unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    // 设置内容
    public void setupContent() {
        // 隐藏添加按钮
        findViewById(R.id.f_region_fab_button).setVisibility(View.GONE);
        DownloadUtils.bindTitleBar(this, findViewById(R.id.title_layout), downloadBean.getTitle());

        NavigationHelper.setupVerticalList(this, findViewById(R.id.list_view), findViewById(R.id.scroll_view), filmAdapter, this);

        initHeaderViews();

        // createItemView receives the adapter and the task and returns the summary view that
        // refreshStatus fills.
        summaryText = new DownloadUtils().createItemView(filmAdapter, downloadBean);

        // The receiver is registered before the data request so the service's reply can reach it.
        registerDownloadReceiver();

        DownloadManager.sendServiceAction("download_get_data");
    }

    // 视频加载结束
    public void onFilmsLoaded(List<FilmBean> loadedFilms) {
        films.clear();
        films.addAll(loadedFilms);

        // Playback starts by itself only on the first load with films; later timer updates keep the
        // user's chosen index.
        if (firstLoad && !films.isEmpty()) {
            currentIndex = 0;
            playCurrentFilm();
            firstLoad = false;
        }

        // Runs on every load, not only the first, so status, speed and sizes follow each timer
        // update.
        refreshStatus();
    }

    // 获取文件列表
    public void loadFilms(DownloadBean bean) {
        // Builds the list off the main thread and emits it once; the observer hands it to
        // onFilmsLoaded on the main thread.
        Observable.create((ObservableEmitter<List<FilmBean>> emitter) -> {
            List<FilmBean> list = new ArrayList<>();

            for (int i = 0; i < bean.getFileNames().length; i++) {
                FilmBean film = new FilmBean();
                // Files that are not videos are skipped, but i is still the file's position in the
                // torrent, so torrentIndex and the path and progress lookups use the torrent's own
                // numbering.
                if (SystemUtils.isVideoFile(bean.getFileNames()[i])) {
                    try {
                        film.setTitle(bean.getFileNames()[i]);
                        film.setTorrentIndex(i);
                        film.setPath(bean.getFilePaths().get(i));
                        if (bean.getFileProgress() != null) {
                            film.setProgress(bean.getFileProgress()[i]);
                        }
                        film.setTotalSize(DownloadUtils.getLocalFileSize(film.getPath()));

                        list.add(film);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Orders the films by title: titles are sorted with String's natural order
            // (case-sensitive and character by character, so "10.mp4" comes before "2.mp4"), then
            // films are added in that order.
            List<String> filenameList = new ArrayList<>();
            List<FilmBean> orderList = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                filenameList.add(list.get(i).getTitle());
            }
            Collections.sort(filenameList);

            for (int i = 0; i < filenameList.size(); i++) {
                for (int j = 0; j < list.size(); j++) {
                    // When two films share a title the sorted list holds it twice; the contains
                    // check stops the second pass from adding the same film again.
                    if (filenameList.get(i).equals(list.get(j).getTitle()) && !orderList.contains(list.get(j))) {
                        orderList.add(list.get(j));
                    }
                }
            }

            emitter.onNext(orderList);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<List<FilmBean>>() {
            @Override
            public void onNext(List<FilmBean> list) {
                onFilmsLoaded(list);
            }
        });
    }

    // 播放视频
    private void playCurrentFilm() {
        // The film's path is taken as relative to the public Downloads directory and joined to it
        // with the platform separator.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + films.get(currentIndex).getPath();

        // Exactly one film, the one at currentIndex, ends up flagged as playing.
        for (int j = 0; j < films.size(); j++) {
            if (currentIndex == j) {
                films.get(j).setPlay(true);
            } else {
                films.get(j).setPlay(false);
            }
        }
        filmAdapter.notifyDataSetChanged();

        coverImage.setVisibility(View.GONE);
        videoPlayer.setVisibility(View.VISIBLE);

        // Releases whatever was playing before the player is pointed at the new file.
        Jzvd.releaseAllVideos();
        videoPlayer.setUp(path, films.get(currentIndex).getTitle(), 0);
        // The simulated click on the start button begins playback without the user pressing play.
        videoPlayer.startButton.performClick();
    }

    // 播放/全屏播放对话框
    @Override
    public void onItemClick(int position) {
        // Clicking the film already playing opens no dialog.
        if (films.get(position).getPlay()) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_film, null);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();
        dialog.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.tv_title);
        // The dialog layout's cancel view is reused as plain play and its confirm view as
        // fullscreen play.
        TextView playOption = dialogView.findViewById(R.id.tv_cancel);
        TextView fullscreenOption = dialogView.findViewById(R.id.tv_confirm);

        titleText.setText(films.get(position).getTitle());
        dialogView.findViewById(R.id.tv_name).setVisibility(View.INVISIBLE);

        playOption.setText("播放");
        fullscreenOption.setText("全屏播放");

        playOption.setOnClickListener(v -> {
            // currentIndex must be set first because playCurrentFilm reads it.
            currentIndex = position;
            playCurrentFilm();
            dialog.dismiss();
        });

        // Same steps as plain play, then videoPlayer.fullscreenButton is clicked once the new source is set.
        fullscreenOption.setOnClickListener(v -> {
            currentIndex = position;
            playCurrentFilm();
            videoPlayer.fullscreenButton.performClick();
            dialog.dismiss();
        });

        dialog.show();
    }

    // 构建视频头部视图
    private void initHeaderViews() {
        // Inflated without a parent and attached as the adapter's header, so it scrolls with the
        // film list.
        View header = LayoutInflater.from(this).inflate(R.layout.header_content, null, false);
        coverImage = header.findViewById(R.id.container);

        videoPlayer = header.findViewById(R.id.videoplayer);
        loadingIndicator = header.findViewById(R.id.state_loading_view);
        // The spinner shows until the first refreshStatus decides the state.
        loadingIndicator.smoothToShow();

        statusText = header.findViewById(R.id.status_text);
        speedText = header.findViewById(R.id.speed_text);
        deleteText = header.findViewById(R.id.play_text);
        deleteText.setOnClickListener(view -> {
            // Playback is stopped before the delete dialog opens.
            Jzvd.releaseAllVideos();
            DownloadDialogs.showDeleteDialog(this, downloadBean, true);
        });

        spaceText = header.findViewById(R.id.space_text);
        DownloadUtils.showAvailableSpace(spaceText);

        filmAdapter.addHeaderView(header);
    }

    // 暂停下载
    private void pauseDownload() {
        // Clears the state to UNKNOWN and sets the pause flag on the local copy; the text changes
        // only for unfinished tasks, so a finished task keeps its completed label.
        downloadBean.setTorrentState(Torrent.State.UNKNOWN);
        downloadBean.setPause(true);
        if (!downloadBean.isFinished()) {
            statusText.setText("任务暂停");
            speedText.setText("");
            loadingIndicator.smoothToHide();
        }
    }

    // 更新下载状态
    private void updateDownloadBean(List<DownloadBean> downloads) {
        // 更新当前种子信息
        if (downloads != null) {
            // Matches by hash and replaces the local task with the new object; when no entry
            // matches, the task and list stay as they were.
            for (int i = 0; i < downloads.size(); i++) {
                if (downloadBean.getHash().equals(downloads.get(i).getHash())) {
                    downloadBean = downloads.get(i);
                    loadFilms(downloadBean);
                }
            }
        }
    }

    // 注册下载更新的接收器
    private void registerDownloadReceiver() {
        receiver = new ContentActivity.ContentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_action");
        // The flag form is used from API 33; RECEIVER_NOT_EXPORTED keeps the receiver from being
        // reached by broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    // 下载更新的接收器
    public class ContentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("download_action".equals(action)) {
                String msg = intent.getStringExtra("download_msg");
                // Only two messages are handled here; a Wi-Fi drop pauses even while the page is
                // hidden, unlike timer updates.
                switch (msg) {
                    case "download_wifi_off_success": // WIFI 已断开
                        pauseDownload();
                        break;
                    case "download_timer_msg": // 获取下载数据
                        if (resumed) {
                            updateDownloadBean((List<DownloadBean>) intent.getSerializableExtra("download_data"));
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Jzvd.goOnPlayOnPause pauses the current video while the page is hidden, and
        // goOnPlayOnResume in onResume continues it.
        Jzvd.goOnPlayOnPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission is checked on every resume and requested again if missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        Jzvd.goOnPlayOnResume();
        resumed = true;
    }
}
