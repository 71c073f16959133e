/*
 * Runs magnet downloads in the background as a started service. onStartCommand passes each command
 * intent to a task operation, which edits two parallel lists, starts or stops TorrentStream
 * instances, saves the list through DownloadManager and replies with a "download_action"
 * broadcast. downloadList holds the saved DownloadBean records. streamList holds one StreamBean
 * per record at the same index, carrying the live stream and a queue flag that says whether the
 * user wants that task running. A five-second RxJava timer refreshes progress from each torrent
 * handle on a background thread and broadcasts the whole list, locking on the service because
 * commands change the same lists. Both lists exist only after the first command intent that has an
 * action.
 */
package com.bratetia.cilixingqiu.mvp.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.github.se_bastiaan.torrentstream.TorrentOptions;
import com.github.se_bastiaan.torrentstream.TorrentStream;
import com.google.gson.Gson;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.app.SimpleObserver;
import com.bratetia.cilixingqiu.cache.WifiOnlySettings;
import com.bratetia.cilixingqiu.util.MagnetPopupHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.StreamBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownLoadService extends Service {
    //创建下载任务列表
    List<StreamBean> streamList;
    /**
     * Saved task records. Index i here and index i in streamList describe the same hash, because
     * loadTasks builds them in step, startTask appends to both and removeTask removes from both.
     */
    List<DownloadBean> downloadList;
    /**
     * Built once, on the first command, to save into the public Downloads directory and keep files
     * when a stream stops. Every TorrentStream created in startStream shares it.
     */
    TorrentOptions torrentOptions;
    /**
     * The single periodic refresh timer. scheduleUpdates disposes any previous one before
     * replacing it, so at most one runs.
     */
    Disposable timerDisposable;
    //下载服务初始化标记
    int initState = 0;
    //下载数据保存间隔标记
    int saveCounter = 0;

    /**
     * Returns null, so clients cannot bind. They reach the service only through start intents and
     * the broadcasts it sends.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so Wi-Fi events are heard only while
     * the service is alive.
     */
    NetWorkChangReceiver netWorkChangReceiver = new NetWorkChangReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // since API 26 Wi-Fi changes reach only a receiver registered at run time
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(netWorkChangReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(netWorkChangReceiver);
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
        // downloadList is still null if no command has arrived, because loading waits for the
        // first onStartCommand that has an action.
        if (downloadList != null) pauseAllStreams();
        super.onDestroy();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            //初始化参数
            if (initState == 0) {
                // Setup runs once. initState becomes 1 only after loadTasks, so later commands
                // reuse the same lists and options.
                torrentOptions = new TorrentOptions.Builder()
                        .saveLocation(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
                        .removeFilesAfterStop(false)
                        .build();
                //加载任务列表
                loadTasks();
                initState = 1;
            }
            switch (intent.getAction()) {
                case "download_start":
                    //下载任务
                    Log.i("download_action:", "任务开始");
                    startTask((DownloadBean) intent.getSerializableExtra("bean"));
                    break;
                case "download_all_start":
                    //全部下载
                    Log.i("download_action:", "全部任务开始");
                    startAll();
                    break;
                case "download_all_pause":
                    //全部暂停
                    Log.i("download_action:", "全部任务暂停");
                    pauseAll();
                    break;
                case "download_pause":
                    //暂停任务
                    Log.i("download_action:", "任务暂停");
                    pauseTask(intent.getStringExtra("hash"));
                    break;
                case "download_delete":
                    //删除任务
                    Log.i("download_action:", "任务删除");
                    deleteTask(intent.getStringExtra("hash"));
                    break;
                case "download_choice":
                    //设置选择的文件
                    Log.i("download_action:", "设置选择任务");
                    selectFiles((DownloadBean) intent.getSerializableExtra("bean"));
                    break;
                case "download_wifi_off":
                    //WIFI断开
                    Log.i("download_action:", "WIFI断开，暂停任务");
                    onWifiOff();
                    break;
                case "download_wifi_on":
                    //WIFI连接，继续下载
                    Log.i("download_action:", "WIFI连接，继续任务");
                    onWifiOn();
                    break;
                case "download_get_data":
                    //获取下载数据
                    Log.i("download_action:", "获取下载数据");
                    sendData();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //加载下载任务
    private void loadTasks() {
        // Copies the saved list into a new ArrayList that the service can add to and remove from.
        downloadList = new ArrayList<>(DownloadManager.loadDownloadList());
        streamList = new ArrayList<>();
        for (int i = 0; i < downloadList.size(); i++) {
            StreamBean streamBean = new StreamBean();
            streamBean.setHash(downloadList.get(i).getHash());
            // Finished tasks get a paused queue entry so resumeQueued will not restart them, while
            // unfinished ones keep their saved pause flag. No stream is created here; streams
            // start later in startAll, startTask or resumeQueued.
            streamBean.setPause(downloadList.get(i).isFinished() ? true : downloadList.get(i).isPause());
            streamList.add(streamBean);
        }
    }

    /**
     * Stops the stream if it is running, then drops the matching queue entry and the record. The
     * record is flagged paused before removal, which matters only to code still holding that bean.
     */
    private void removeTask(int position) {
        TorrentStream torrentStream = findStream(downloadList.get(position).getHash());
        if (torrentStream != null) {
            if (torrentStream.isStreaming()) {
                torrentStream.stopStream();
            }
        }
        int streamIndex = indexOfStream(downloadList.get(position).getHash());
        if (streamIndex != -1) {
            streamList.remove(streamIndex);
        }
        downloadList.get(position).setPause(true);
        Log.i("download_action:", "删除任务：" + downloadList.get(position).getTitle());
        downloadList.remove(position);
    }

    //通过hash值获取对应的stream
    private TorrentStream findStream(String hash) {
        // Scans the whole list without stopping early, so with duplicate hashes the last match
        // wins. Returns null when no entry matches or when the matching entry has no stream yet.
        int streamIndex = -1;
        for (int j = 0; j < streamList.size(); j++) {
            if (hash.equals(streamList.get(j).getHash())) {
                streamIndex = j;
            }
        }
        return streamIndex == -1 ? null : streamList.get(streamIndex).getTorrentStream();
    }

    //找到对应stream的位置
    private int indexOfStream(String hash) {
        // Same scan as findStream, but returns the position, or -1 when the hash is absent.
        int streamIndex = -1;
        for (int j = 0; j < streamList.size(); j++) {
            if (hash.equals(streamList.get(j).getHash())) {
                streamIndex = j;
            }
        }
        return streamIndex;
    }

    /**
     * Copies the chosen priorities into each record with the bean's hash and clears finished, so a
     * task that completed its earlier selection can be started again by startAll and resumeQueued.
     * If torrent metadata is already loaded, the priorities go to the handle at once; otherwise
     * refreshStatus applies them when the torrent reaches STREAMING. The save and broadcast happen
     * inside the loop, once per match.
     */
    private void selectFiles(DownloadBean bean) {
        for (int i = 0; i < downloadList.size(); i++) {
            if (bean.getHash().equals(downloadList.get(i).getHash())) {//如果hash码相同，更新参数
                downloadList.get(i).setFilePriorities(bean.getFilePriorities());
                downloadList.get(i).setFinished(false);
                saveTasks();
                broadcastMessage("download_choice_success");
                TorrentStream torrentStream = findStream(downloadList.get(i).getHash());
                if (torrentStream != null) {
                    if (torrentStream.getCurrentTorrent() != null) {
                        torrentStream.getCurrentTorrent().getTorrentHandle().prioritizeFiles(bean.getFilePriorities());
                    }
                }
            }
        }
    }

    //删除任务
    private void deleteTask(String hash) {
        // The save and the success broadcast happen even when no record matches the hash.
        for (int i = 0; i < downloadList.size(); i++) {
            if (hash.equals(downloadList.get(i).getHash())) {//如果hash码相同，更新参数
                removeTask(i);
            }
        }
        saveTasks();
        broadcastMessage("download_delete_success");
    }

    /**
     * Restarts queued tasks first, so the snapshot that refreshStatus broadcasts already includes
     * them. The success message goes out before the data, which arrives later from the io thread.
     */
    private void sendData() {
        resumeQueued();
        refreshStatus();
        broadcastMessage("download_send_success");
    }

    //暂停任务
    private void pauseTask(String hash) {
        // Stops the stream and also sets the queue flag. The flag is what keeps resumeQueued,
        // onWifiOn and the next sendData from starting the task again.
        for (int i = 0; i < downloadList.size(); i++) {
            if (hash.equals(downloadList.get(i).getHash())) {//如果hash码相同，更新参数
                pauseStream(i);
                streamList.get(i).setPause(true);
            }
        }
        saveTasks();
        broadcastMessage("download_pause_success");
    }

    /**
     * Unlike onWifiOff, this sets every queue flag, so the pause survives Wi-Fi reconnecting.
     */
    private void pauseAll() {
        pauseAllStreams();
        for (int i = 0; i < streamList.size(); i++) {
            streamList.get(i).setPause(true);
        }
        saveTasks();
        broadcastMessage("download_all_pause_success");
    }

    //开始任务
    private void startTask(DownloadBean bean) {
        // currentCount counts records that are not paused, including the target itself if it is
        // running, and the limit is 10. Example: with 9 running, a new hash gets pause false, is
        // appended and is started at index size-1. With 10 running, it is appended with its record
        // paused but its queue entry unpaused, so resumeQueued can pick it up later. An existing
        // task is restarted only under the limit.
        int taskIndex = -1;
        int currentCount = 0;
        for (int i = 0; i < downloadList.size(); i++) {
            if (bean.getHash().equals(downloadList.get(i).getHash())) {//如果hash码相同，更新参数
                taskIndex = i;
            }
            if (downloadList.get(i).isPause() == false) {
                currentCount++;
            }
        }
        if (taskIndex == -1) {//如果未找到,说明是新任务
            bean.setPause(currentCount < 10 ? false : true);
            downloadList.add(bean);//添加到下载数据中
            //创建Stream，添加到streamList中
            StreamBean streamBean = new StreamBean();
            streamBean.setHash(bean.getHash());
            streamBean.setPause(false);
            streamList.add(streamBean);
            if (currentCount < 10) {
                startStream(downloadList.size() - 1);
            }
        } else {//如果不是新任务
            if (currentCount < 10) {
                streamList.get(taskIndex).setPause(false);
                startStream(taskIndex);
            }
        }
        saveTasks();
        // The timer is restarted on every call, even when the limit kept the task from starting.
        scheduleUpdates();
        // the 10-task limit may have kept it from starting
        if (currentCount < 10) {
            broadcastMessage("download_start_success");
        }
    }

    //全部下载
    private void startAll() {
        // Every unfinished task has its queue flag cleared, but streams start only for the first
        // 10 of them in list order, counting ones already streaming. The rest wait for
        // resumeQueued, and finished tasks are left alone.
        int count = 0;
        for (int i = 0; i < downloadList.size(); i++) {
            if (!downloadList.get(i).isFinished()) {
                if (count < 10) {
                    startStream(i);
                    ++count;
                }
                streamList.get(i).setPause(false);
            }
        }
        scheduleUpdates();
        saveTasks();
        refreshStatus();
        Log.i("download_action:", "全部任务开始成功");
        broadcastMessage("download_all_start_success");
    }

    private void scheduleUpdates() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
        // The first tick comes after 5 s and then one every 5 s; the interval runs on an RxJava
        // background scheduler, not the main thread.
        timerDisposable = Observable.interval(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        // When Wi-Fi is down and the wifi-only setting is on, streams are stopped
                        // on every tick, which catches a disconnect the receiver missed. Queue
                        // flags stay set, so onWifiOn can resume the tasks. Otherwise the refresh
                        // runs only while the app process is in the foreground, so no progress
                        // broadcasts or periodic saves happen in the background.
                        if (!SystemUtils.isWifiConnected(MyApplication.getContext()) && WifiOnlySettings.isJustWifi()) {
                            pauseAllStreams();
                        } else if (SystemUtils.isProcessInForeground(getPackageName())) {
                            refreshStatus();
                        }
                    }
                });
    }

    /**
     * Stops streams without touching queue flags, so resumeQueued later restarts exactly the tasks
     * the user had running.
     */
    private void onWifiOff() {
        pauseAllStreams();
        Log.i("download_action:", "WIFI断开，暂停任务成功");
        broadcastMessage("download_wifi_off_success");
    }

    /**
     * resumeQueued also restarts the timer when it starts anything.
     */
    private void onWifiOn() {
        resumeQueued();
        Log.i("download_action:", "DOWNLOAD_WIFI_ON：WIFI连接，继续任务成功");
        broadcastMessage("download_wifi_on_success");
    }

    /**
     * Synchronized because both the timer thread and the main thread call it.
     */
    private synchronized void pauseAllStreams() {
        for (int i = 0; i < downloadList.size(); i++) {
            pauseStream(i);
        }
    }

    /**
     * Only a running stream is stopped and has its record flagged paused. A task without a stream,
     * or with a stopped one, keeps its pause flag. The stream object stays in streamList so
     * startStream can restart it.
     */
    private void pauseStream(int position) {
        TorrentStream torrentStream = findStream(downloadList.get(position).getHash());
        if (torrentStream != null) {
            if (torrentStream.isStreaming()) {
                torrentStream.stopStream();
                downloadList.get(position).setPause(true);
                Log.i("download_action:", "暂停任务：" + downloadList.get(position).getTitle());
            }
        }
    }

    //保存下载任务
    private void saveTasks() {
        // Serializes the whole list with Gson and passes both the JSON and the list to
        // DownloadManager. It runs on the main thread from commands and on the io thread from
        // refreshStatus.
        DownloadManager.syncPauseFlags(new Gson().toJson(downloadList), downloadList);
    }

    //发送消息
    private void broadcastMessage(String msg) {
        // All replies share the "download_action" action and differ only in the "download_msg"
        // extra.
        Intent intent = new Intent();
        intent.setAction("download_action");
        intent.putExtra("download_msg", msg);
        sendBroadcast(intent);
    }

    //发送消息
    private synchronized void broadcastData(List<DownloadBean> data) {
        // Sends the live downloadList as a Serializable extra under the message
        // "download_timer_msg", which is how listeners tell it apart from command replies.
        Intent intent = new Intent();
        intent.setAction("download_action");
        intent.putExtra("download_msg", "download_timer_msg");
        intent.putExtra("download_data", (Serializable) data);
        sendBroadcast(intent);
    }

    private void refreshStatus() {
        //刷新列表状态
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // the commands on the main thread change these lists too
                synchronized (DownLoadService.this) {
                    // Each pass copies torrent status into the records of tasks whose stream has
                    // loaded a torrent. Tasks with no stream or no torrent yet get zero seeds,
                    // zero rate and UNKNOWN state.
                    for (int i = 0; i < downloadList.size(); i++) {
                        // Stays true until file names are first stored, which marks the record as
                        // still lacking metadata details.
                        boolean needsUpdate = downloadList.get(i).getFileNames() == null;
                        TorrentStream torrentStream = findStream(downloadList.get(i).getHash());
                        if (torrentStream != null && torrentStream.getCurrentTorrent() != null) {
                            Torrent torrent = torrentStream.getCurrentTorrent();
                            TorrentHandle torrentHandle = torrent.getTorrentHandle();
                            TorrentStatus torrentStatus = torrentHandle.status();
                            downloadList.get(i).setTorrentState(torrent.getState());
                            downloadList.get(i).setFinished(torrentHandle.status().isFinished());

                            downloadList.get(i).setProgress(torrentStatus.progress());
                            downloadList.get(i).setTotalDone(torrentStatus.totalDone());
                            downloadList.get(i).setNumSeeds(torrentStatus.numSeeds());
                            downloadList.get(i).setDownloadRate(torrentStatus.downloadRate());
                            downloadList.get(i).setFileProgress(torrent.getTorrentHandle().fileProgress());
                            // While streaming, stored priorities that differ from the handle's are
                            // pushed again, so a selection made before the metadata arrived is
                            // applied here.
                            if (downloadList.get(i).getTorrentState() == Torrent.State.STREAMING) {
                                //设置下载状态
                                if (downloadList.get(i).getFilePriorities() != null &&
                                        !Arrays.equals(downloadList.get(i).getFilePriorities(), torrentHandle.filePriorities())) {
                                    torrentStream.getCurrentTorrent().getTorrentHandle().prioritizeFiles(downloadList.get(i).getFilePriorities());
                                }
                            }
                            // The first time metadata is seen, this takes the name (only if the
                            // title is "未知"), file count, size and paths. It then sets every file
                            // priority to NORMAL, replacing the priorities just read from the
                            // handle, and saves at once.
                            if (needsUpdate && torrent.getFileNames() != null) {
                                downloadList.get(i).setFileNames(torrent.getFileNames());
                                if ("未知".equals(downloadList.get(i).getTitle())) {
                                    downloadList.get(i).setTitle(torrentHandle.name());
                                }
                                downloadList.get(i).setNumFiles(torrentHandle.torrentFile().numFiles());
                                downloadList.get(i).setTotalSize(torrentHandle.torrentFile().totalSize());
                                downloadList.get(i).setFilePriorities(torrentHandle.filePriorities());
                                List<String> filePaths = new ArrayList<>();
                                Priority[] priorities = new Priority[downloadList.get(i).getFileNames().length];
                                for (int j = 0; j < torrent.getFileNames().length; j++) {
                                    filePaths.add(torrentHandle.torrentFile().files().filePath(j));
                                    priorities[j] = Priority.NORMAL;
                                }
                                downloadList.get(i).getFilePaths().addAll(filePaths);
                                downloadList.get(i).setFilePriorities(priorities);
                                saveTasks();
                            }
                            // saveCounter counts tasks with a torrent across all refreshes, not
                            // timer ticks. Starting from 0, the first save comes on the 7th pass
                            // and then every 6th; with one active task and the 5 s timer, that is
                            // about every 30 s.
                            if (saveCounter == 6) {
                                saveTasks();
                                saveCounter = 0;
                            }
                            ++saveCounter;
                        } else {//说明没有任务在下载，设置默认值
                            downloadList.get(i).setNumSeeds(0);
                            downloadList.get(i).setDownloadRate(0);
                            downloadList.get(i).setTorrentState(Torrent.State.UNKNOWN);
                        }
                    }
                }
                // Emits once after the whole list is updated, and the observer then broadcasts it
                // on the main thread.
                emitter.onNext(true);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean refreshed) {
                        if (refreshed) {
                            broadcastData(downloadList);
                        }
                    }
                });
    }

    /**
     * Reads the queue flags, not the record flags. Unpaused, unfinished tasks are passed to
     * startStream until 5 have been passed in this call, counting ones already streaming. After
     * that, a task with no stream has its record marked paused, leaving it out of startTask's
     * running count, while its queue flag stays clear for a later call.
     */
    private void resumeQueued() {
        int count = 0;
        for (int i = 0; i < downloadList.size(); i++) {
            if (!streamList.get(i).isPause() && !downloadList.get(i).isFinished()) {
                if (count < 5) {
                    startStream(i);
                    ++count;
                } else if (findStream(downloadList.get(i).getHash()) == null) {
                    downloadList.get(i).setPause(true);
                }
                Log.i("download_action:", "" + count);
            }
        }
        if (count != 0) {
            scheduleUpdates();
        }
    }

    //开始下载
    private void startStream(int position) {
        // Does nothing for URLs that MagnetPopupHelper does not accept as magnet links, leaving
        // the pause flag unchanged. The URL is percent-decoded as UTF-8, which every JVM supports,
        // so the catch is not reached for this charset.
        try {
            if (MagnetPopupHelper.isMagnetLink(downloadList.get(position).getMagnetUrl())) {
                String url = URLDecoder.decode(downloadList.get(position).getMagnetUrl(), "utf-8");
                TorrentStream torrentStream = findStream(downloadList.get(position).getHash());
                if (torrentStream == null) {
                    //说明此时还没有该下载任务的stream
                    torrentStream = TorrentStream.init(torrentOptions);
                    torrentStream.startStream(url);
                    streamList.get(position).setTorrentStream(torrentStream);
                    Log.i("download_action:", "开始任务：" + downloadList.get(position).getTitle());
                } else {
                    if (!torrentStream.isStreaming()) {
                        //说明此时stream是断开状态，需要重新连接
                        torrentStream.startStream(url);
                        Log.i("download_action:", "重开任务：" + downloadList.get(position).getTitle());
                    }
                }
                // Set whether the stream was just started or was already running, so the record
                // reads as running in both cases.
                downloadList.get(position).setPause(false);
                Log.i("streamList：", String.valueOf(streamList.get(position).isPause()));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
