/*
 * Shows one media item passed in the intent extra "media" and plays it. The screen lists its
 * platforms, lines, episode pages and episodes, and a JzvdStd player sits in a RecyclerView
 * header. A hidden WebView either reads episode data from a page or searches a page for a playable
 * video address. loadMode is the state shared by the WebViewClient, the one-second poll and the
 * JsBridge callbacks, and it decides what each loaded page is used for. A found address goes
 * through onVideoUrlFound to startPlayback; twenty empty poll ticks give up and move to the next
 * line. The selection indices are restored from RecordStore and saved on each playback, and a WiFi
 * receiver with DlnaManager keeps the list of cast targets.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.vip;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import cn.jzvd.JZMediaSystem;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.parser.DoubanParser;
import com.bratetia.cilixingqiu.parser.VideoSourceParser;
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.dlna.DeviceAdapter;
import com.bratetia.cilixingqiu.dlna.DlnaManager;
import com.bratetia.cilixingqiu.dlna.WifiHelper;
import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;
import com.bratetia.cilixingqiu.dlna.listener.ConnectionListener;
import com.bratetia.cilixingqiu.dlna.listener.RendererRegistryListener;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceNumberAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.LinkAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.PlatformAdapter;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.RecordBean;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.util.MediaViewHelper;
import com.bratetia.cilixingqiu.cache.RecordStore;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * One object listens to the episode grid, the platform list, the choice lists, the player and the
 * DLNA layer, so every selection change updates the same index fields below.
 */
public class MediaActivity extends AppCompatActivity implements LinkAdapter.LinkClickListener,
        PlatformAdapter.OnPlatformClickListener,
        ChoiceNumberAdapter.OnChoiceClickListener,
        JzvdStd.OnJzvdListener,
        DeviceAdapter.OnDeviceClickListener,
        ConnectionListener {

    /**
     * Header added to linkAdapter. It holds the player, the WebView container and the three
     * horizontal choice lists, so they scroll with the episode grid.
     */
    View headerView;
    /**
     * Created lazily by setupWebView and destroyed and set to null in many places. A null value
     * means no page is being loaded or polled.
     */
    WebView webView;
    /**
     * Replaced by the cached history copy in initMedia and changed in place by JsBridge while
     * pages are parsed.
     */
    MsgBean media;
    /**
     * The backing lists below belong to their adapters. They are only cleared and refilled, never
     * reassigned, so each adapter keeps seeing the same list instance.
     */
    List<ChoiceBean> pageChoices;
    ChoiceNumberAdapter pageAdapter;
    List<ChoiceBean> lineChoices;
    ChoiceNumberAdapter lineAdapter;
    List<PlatformBean> platforms;
    PlatformAdapter platformAdapter;
    /**
     * Holds only the current page's slice of the selected platform's links. The entries are the
     * same LinkBean objects as in media, so choice flags set here stay in media.
     */
    List<LinkBean> links = new ArrayList<>();
    LinkAdapter linkAdapter = new LinkAdapter(links);
    // 102 详情页，103 平台剧集页，301 解析播放地址，302 加载更多剧集
    int loadMode;
    /**
     * Ticks since the last page start. The poll gives up once it reaches 20.
     */
    int pollCount;
    /**
     * Non-null while a poll runs. onVideoUrlFound treats null as "an address was already taken".
     */
    Disposable pollDisposable;
    JzvdStd player;
    /**
     * Episodes per page. For example, 80 links make pages of 35, 35 and 10.
     */
    int pageSize = 35;
    RecordBean recordBean = null;
    /**
     * Full-screen view handed over by the page through onShowCustomView.
     */
    View customView = null;
    // 当前显示的剧集页
    int pageIndex = 0;
    // 当前的源位索引
    int platformIndex;
    // 当前的线路索引
    int lineIndex;
    // 当前集名
    String currentEpisodeName = "";
    // 集选位置
    int linkIndex = 0;
    ImageView fullscreenButton;
    ProgressBar progressBar;
    /**
     * Time of the last back press that showed the exit toast; used for the two-second double-press
     * rule.
     */
    private long lastBackTime = 0;
    /**
     * Start time of the last accepted playback, for the ten-second guard in startPlayback.
     * loadCurrentVideo resets it to 0.
     */
    private long lastPlayTime = 0;
    /**
     * Set once an address has been reported. Only the console watcher checks it, and
     * loadCurrentVideo clears it for each new page.
     */
    boolean urlFound;
    /**
     * Title and address of what is playing now. Casting reuses them, and a non-null lastUrl lets
     * the DLNA listener show the cast button.
     */
    String lastTitle;
    String lastUrl;
    /**
     * Only devices of type "MediaRenderer" are kept. It is cleared when WiFi is lost.
     */
    List<DeviceInfo> devices = new ArrayList<>();
    ImageView castButton;
    TextView deviceText;
    TextView wifiText;
    PopupWindow devicePopup;
    /**
     * Null when WifiHelper reports no WiFi connection. Otherwise it is the text shown after
     * "WIFI：" with quotes removed.
     */
    String wifiStatus;
    WifiStateReceiver wifiStateReceiver;
    LinearLayout castLayout;
    FrameLayout customViewContainer;
    FrameLayout webContainer;
    TextView moreEpisodesTip;
    ImageView loadingCover;
    AVLoadingIndicatorView loadingIndicator;
    LinearLayout loadingLayout;
    /**
     * Stays true during automatic loads so the "no new episodes" toasts stay hidden. It is cleared
     * after the first 302 or 103 pass, or when cached data is already complete.
     */
    boolean firstLoad = true;

    /**
     * Tries the next line first, then the first line of the next platform, and does nothing after
     * the last line of the last platform. Example: 3 lines, lineIndex 2, platform 0 of 2 gives
     * onLinkClick(0) and then onPlatformClick(1). Both of these reach loadCurrentVideo.
     */
    private void playNextLine() {
        if (lineIndex + 1 < lineChoices.size()) {
            onLinkClick(++lineIndex);
        } else if (platformIndex + 1 < platforms.size()) {
            lineIndex = 0;
            onLinkClick(lineIndex);
            onPlatformClick(platformIndex + 1);
        }
    }

    /**
     * Can be called from the JavaScript bridge thread or from the chrome client, so all work is
     * moved to the UI thread.
     */
    private void onVideoUrlFound(String realUrl) {
        runOnUiThread(() -> {
            // 轮询已结束时不再处理
            if (pollDisposable == null) return;

            // 停止轮询
            if (pollDisposable != null && !pollDisposable.isDisposed()) {
                pollDisposable.dispose();
                pollDisposable = null;
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }

            // 释放掉WebView
            if (webView != null) {
                WebViewHelper.destroyWebView(webView);
                webView = null;
            }

            // 组装视频播放url和标题
            String title = null;
            if ("电影".equals(media.getType())) {
                title = media.getTitle();
            } else if ("电视剧".equals(media.getType())) {
                title = media.getTitle() + "：" + currentEpisodeName;
            } else if (links.get(linkIndex).getTitle() != null
                    && !links.get(linkIndex).getTitle().equals("")) {
                title = currentEpisodeName + "-" + links.get(linkIndex).getTitle();
            } else {
                title = media.getTitle() + "：" + currentEpisodeName;
            }

            startPlayback(title, realUrl);
        });
    }

    /**
     * Reads video addresses from the page's console output and handles the page's own full-screen
     * mode and loading progress.
     */
    public class VideoChromeClient extends WebChromeClient { // 輔助 WebView 處理 Javascript 的對話框、網站圖示、網站標題、載入進度等的處理

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) { // 獲得WebView的视频地址
            // Looks for two message forms. Once urlFound is true, later messages from the same
            // page are ignored.
            String message = cm.message();
            if (!urlFound) {
                // A mixed-content warning of the form "... requested an insecure video 'X'. This
                // content should also be served over HTTPS." is cut down to X. The text is cut
                // from the start phrase, the suffix and prefix are removed, and spaces are
                // stripped. replaceAll treats these phrases as regular expressions, so their dots
                // match any character.
                if (message.contains("was loaded over HTTPS, but requested an insecure video")) {
                    message = message.substring(message.indexOf("was loaded over HTTPS, but requested an insecure video '"));
                    message = message.replaceAll("'. This content should also be served over HTTPS.", "");
                    message = message.replaceAll("was loaded over HTTPS, but requested an insecure video '", "");
                    message = message.replaceAll(" ", "");
                    onVideoUrlFound(message);
                    urlFound = true;
                } else if (message.contains("aw_network_delegate")) {
                    message = message.replaceAll("aw_network_delegate", "");
                    message = message.replaceAll(" ", "");
                    onVideoUrlFound(message);
                    urlFound = true;
                }
            }

            // The message is not consumed here, so the default console handling still runs.
            return super.onConsoleMessage(cm);
        }

        // 视频全屏时的操作
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customView = view;
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(customView);
            customViewContainer.bringToFront();
            //横屏显示
            MediaActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //隐藏状态栏和导航栏
            MediaActivity.this.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaActivity.this.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        // 视频退出全屏统一的操作
        @Override
        public void onHideCustomView() {
            // Returns early if the page never went full screen.
            if (customView == null) return;
            customViewContainer.removeView(customView);
            customViewContainer.setVisibility(View.GONE);
            MediaActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MediaActivity.this.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                if (null != progressBar) progressBar.setVisibility(View.GONE);
            } else {
                if (null != progressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

        }
    }

    /**
     * The steps run in order. First the player is made visible, then the invalid-address check
     * runs, then the time guard, then the same-address guard. Only then is the player set up.
     */
    private void startPlayback(String title, String url) {
        loadingIndicator.hide();
        loadingLayout.setVisibility(View.INVISIBLE);
        loadingCover.setVisibility(View.INVISIBLE);
        player.setVisibility(View.VISIBLE);

        // 无效的视频地址，切换下一个
        if (url.toLowerCase().contains("404.mp4")
                || url.contains("http://quan.qq.com/video/1098_82c8ac4d26338fc8882bc243f89a31e5")) {
            loadingCover.setVisibility(View.VISIBLE);
            loadingCover.setImageResource(R.drawable.mrtp);
            player.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);

            playNextLine();
            return;
        }

        // 防止二次播放
        long now = System.currentTimeMillis();
        if (now - lastPlayTime < 10000) {
            return;
        }
        lastPlayTime = now;

        // The same address as last time is not set up again; loadCurrentVideo clears lastUrl for
        // each new load.
        if (url.equals(lastUrl)) return;
        lastUrl = url;
        lastTitle = title;

        // 开始播放视频源
        player.setUp(url, title, 0);

        // setUp only configures the player. Clicking its start button begins playback unless it is
        // already playing.
        if (player.currentState != Jzvd.PLAYING) {
            player.startButton.performClick();
        }

        // 最后播放记录保存
        RecordStore.saveRecord("record_vip", media.getUrl(), platformIndex, lineIndex, currentEpisodeName);

        if (fullscreenButton != null) fullscreenButton.setVisibility(View.VISIBLE);

        // The DLNA listener can also show this button later, once devices are found and lastUrl is
        // set.
        if (devices.size() > 0 && castButton != null) {
            castButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // These Jzvd settings are static, so they apply to every player in the process. Full
        // screen uses landscape, the normal view uses portrait, the WiFi tip counts as already
        // shown, and the system media engine is used.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
        Jzvd.setMediaInterface(new JZMediaSystem());
        customViewContainer = findViewById(R.id.customViewContainer);
        progressBar = findViewById(R.id.progress_bar);

        media = (MsgBean) getIntent().getSerializableExtra("media");
        // finish() does not end onCreate, so the separate return is what keeps initMedia from
        // running with a null media.
        if (media == null) finish();
        if (media == null) return;

        initMedia();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            Jzvd.releaseAllVideos();
        }

        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }

        if (pollDisposable != null) pollDisposable.dispose();

        unregisterReceiver(wifiStateReceiver);

        DlnaManager.getInstance().release();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        DlnaManager.getInstance().pause();
        if (player != null) Jzvd.goOnPlayOnPause();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) Jzvd.goOnPlayOnResume();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (Jzvd.backPress()) {
            return;
        }
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * Restores the saved platform, line and episode and prefers the cached history copy of media.
     * It builds the lists and header, then picks the first load. With a cache, non-movies either
     * load more episodes (getMore), reload the detail page (not finished) or skip loading. Without
     * a cache, the detail page loads after one second.
     */
    private void initMedia() {
        ImageView favoriteIcon = DownloadUtils.bindTitleBar(this, findViewById(R.id.metaRoot), media.getTitle());
        recordBean = RecordStore.getRecord("record_vip", media.getUrl());
        if (recordBean != null) {
            platformIndex = recordBean.getPlatformPosition();
            // 恢复上次播放的集名
            if (!"".equals(recordBean.getNum())) {
                currentEpisodeName = recordBean.getNum();
            }
            lineIndex = recordBean.getSourcePosition();
        }

        // 从历史记录中查找已缓存的剧集信息
        MsgBean cache = FavoriteManager.getInstance().findMedia(media.getUrl(), FavoriteManager.HISTORY_TYPE);

        // 标题栏
        if (FavoriteManager.getInstance().isFavorite(media, FavoriteManager.CACHE_TYPE_MEDIA)) {
            favoriteIcon.setVisibility(View.INVISIBLE);
        } else {
            favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.collection_black_off_small));
            favoriteIcon.setVisibility(View.VISIBLE);
        }

        favoriteIcon.setOnClickListener((v) -> {
            FavoriteManager.getInstance().addFavorite(media, FavoriteManager.CACHE_TYPE_MEDIA);
            favoriteIcon.setVisibility(View.INVISIBLE);
            Toast.makeText(MyApplication.getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
        });

        // linkAdapter
        MediaViewHelper.setupGridList(findViewById(R.id.recycleView),
                findViewById(R.id.refreshFooter),
                linkAdapter,
                this,
                7);
        RecyclerView recyclerView = findViewById(R.id.recycleView);
        SmartRefreshLayout.LayoutParams layoutParams = new SmartRefreshLayout
                .LayoutParams(recyclerView.getLayoutParams());
        // Margins are in pixels: 20 on the left and right of the episode grid.
        layoutParams.setMargins(20, 0, 20, 0);
        recyclerView.setLayoutParams(layoutParams);
        // headerView
        initPlayerView();
        initViews();

        if (cache != null) {
            // The intent copy is replaced, so the platforms, links and brief from the earlier
            // scrape are used right away.
            media = cache;
            refreshUi();
            if (!"电影".equals(media.getType())) {
                if (media.isGetMore()) {
                    new Handler().postDelayed(() -> loadPlatformPage(), 1100);
                } else if (media.getFinish() == 0) {
                    new Handler().postDelayed(() -> loadDetailPage(), 1100);
                } else {
                    firstLoad = false;
                }
            }
        } else {
            new Handler().postDelayed(() -> loadDetailPage(), 1000);
        }
    }

    /**
     * Sets up the full-screen and cast buttons, registers the WiFi receiver and starts DLNA
     * discovery when WiFi is up. Both buttons stay hidden until startPlayback shows them.
     */
    private void initViews() {
        castLayout = findViewById(R.id.castLayout);
        castLayout.setVisibility(View.VISIBLE);
        fullscreenButton = findViewById(R.id.iv_full_screen);
        fullscreenButton.setVisibility(View.GONE);
        fullscreenButton.setOnClickListener((v) -> {
            player.fullscreenButton.performClick();
        });
        wifiText = findViewById(R.id.wifiText);
        deviceText = findViewById(R.id.deviceText);

        castButton = findViewById(R.id.castButton);
        castButton.setVisibility(View.GONE);
        // With no WiFi a WiFi dialog opens. One device gets a confirm dialog and several get a
        // picker popup. With WiFi but no devices the tap does nothing.
        castButton.setOnClickListener((v) -> {
            if (wifiStatus == null) {
                WifiHelper.showWifiDialog(MediaActivity.this);
            } else if (devices.size() == 1) {
                showTvPickerDialog();
            } else if (devices.size() > 1) {
                showDevicePopup();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy.
        wifiStateReceiver = new WifiStateReceiver();
        registerReceiver(wifiStateReceiver, intentFilter);

        refreshWifiStatus();
        if (wifiStatus != null) {
            DlnaManager.getInstance().connect(MediaActivity.this, this);
        }
    }

    /**
     * Builds the header and connects the player listener, the retry cover, the more-episodes tip
     * and the three horizontal lists to this activity.
     */
    private void initPlayerView() {
        MediaViewHelper viewHelper = new MediaViewHelper();
        headerView = viewHelper.createMediaView(this, media);
        webContainer = headerView.findViewById(R.id.container);
        loadingIndicator = headerView.findViewById(R.id.avi_loading);
        loadingLayout = headerView.findViewById(R.id.loadingLayout);
        player = headerView.findViewById(R.id.videoplayer);
        player.setOnJzvdListener(this);
        loadingCover = headerView.findViewById(R.id.loadingCover);
        // The cover shows the fallback image after a failure, and tapping it restarts the search
        // for the current selection.
        loadingCover.setOnClickListener(v -> {
                    loadCurrentVideo();
                }
        );

        moreEpisodesTip = headerView.findViewById(R.id.tipMoreEpisodes);
        // The tip starts visible only for items that are not finished and are not movies.
        if (media.getFinish() == 0 && !"电影".equals(media.getType())) {
            moreEpisodesTip.setVisibility(View.VISIBLE);
        }
        moreEpisodesTip.setOnClickListener(v -> {
                    showMoreEpisodesDialog();
                }
        );

        // lineAdapter
        lineChoices = new ArrayList<>();
        lineAdapter = new ChoiceNumberAdapter(lineChoices);
        MediaViewHelper.setupHorizontalChoiceList(
                headerView.findViewById(R.id.recycleView3),
                lineAdapter,
                this);//解析线路列表

        // platformAdapter
        platforms = new ArrayList<>();
        platformAdapter = new PlatformAdapter(platforms);
        MediaViewHelper.setupHorizontalPlatformList(
                headerView.findViewById(R.id.recycleView2),
                platformAdapter,
                this);//播放平台列表

        // pageAdapter
        pageChoices = new ArrayList<>();
        pageAdapter = new ChoiceNumberAdapter(pageChoices);
        MediaViewHelper.setupHorizontalChoiceList(
                headerView.findViewById(R.id.recycleView1),
                pageAdapter,
                this);//剧集分页列表

        // 绑定广告位
        SiteAdManager.getInstance().bindAdView(headerView, "ad.media");
        // Adding the header makes the player part of the episode grid's scrolling content.
        linkAdapter.addHeaderView(headerView);
    }

    /**
     * Rebuilds all lists from media and starts playback. It runs on the UI thread because JsBridge
     * calls it from the bridge thread.
     */
    private void refreshUi() {
        runOnUiThread(() -> {
            // link 范围重新选择
            platforms.clear();
            platforms.addAll(media.getPlatform());

            lineChoices.clear();
            lineChoices.addAll(SiteManager.getInstance().getPlayLineChoices());

            // With one line or fewer a site refresh is requested. The list shown now is not
            // changed by it.
            if (lineChoices.size() <= 1) {
                SiteManager.getInstance().fetchSites();
            }

            TextView summaryText = headerView.findViewById(R.id.summary);
            summaryText.setText(media.getBrief());

            if ("电影".equals(media.getType())) {
                headerView.findViewById(R.id.choiceLayout3).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.choiceLayout3).setVisibility(View.VISIBLE);
            }

            TextView typeText = headerView.findViewById(R.id.top_icon_vod);
            typeText.setText(media.getType());

            // Finished non-movies show "完结" and hide the tip. Movies and "综艺" items hide the tip
            // whatever their state.
            if (!"电影".equals(media.getType()) && media.getFinish() == 1) {
                typeText.setText("完结");
                moreEpisodesTip.setVisibility(View.GONE);
            } else if ("电影".equals(media.getType())
                    || "综艺".equals(media.getType())) {
                moreEpisodesTip.setVisibility(View.GONE);
            }

            // 集数页标，依据播放记录恢复
            if (!"".equals(currentEpisodeName)) {
                pageIndex = findLinkPage(currentEpisodeName,
                        media.getPlatform().get(platformIndex).getLinks());
            } else if (!"电影".equals(media.getType())) {
                currentEpisodeName = media.getPlatform().get(platformIndex).getLinks().get(0).getNumber();
            }

            // onPlatformClick and onLinkClick each reach loadCurrentVideo themselves. The posted
            // call below starts it once more after one second, and the later loadUrl replaces the
            // page.
            onPlatformClick(platformIndex);
            onLinkClick(lineIndex);

            if (!"电影".equals(media.getType())) {
                onChoiceClick(pageIndex);
            }

            // All four adapters are refreshed after the bulk list changes above.
            lineAdapter.notifyDataSetChanged();
            platformAdapter.notifyDataSetChanged();
            pageAdapter.notifyDataSetChanged();
            linkAdapter.notifyDataSetChanged();

            new Handler().postDelayed(() -> // 开始请求解析播放地址
            {
                loadCurrentVideo();
            }, 1000);
        });
    }

    /**
     * Switches to resolving mode and stops any playback. It clears lastUrl and lastPlayTime so
     * startPlayback accepts the next address. The parse URL is the selected line's source followed
     * by the link without its query. Example: source "S" and link "L?x=1" give "SL".
     */
    private void loadCurrentVideo() {
        loadMode = 301;
        if (castButton != null) castButton.setVisibility(View.GONE);
        if (fullscreenButton != null) fullscreenButton.setVisibility(View.GONE);

        Jzvd.releaseAllVideos();
        lastUrl = null;
        lastPlayTime = 0;
        setupWebView(false);

        String currentSiteUrl = "";

        // 进行容错处理
        if (lineIndex >= lineChoices.size()) lineIndex = 0;
        if (lineChoices.size() == 0) {
            lineChoices.addAll(SiteManager.getInstance().getPlayLineChoices());
        }

        // 根据参数选择播放的接口，对视频链接进行拼装
        if ("电影".equals(media.getType())) {
            if (platformIndex >= media.getPlatform().size()) {
                platformIndex = 0;
            }

            // Nothing loads for a movie with no platforms; urlFound also stays unchanged in that
            // case.
            if (media.getPlatform().size() == 0) return;

            String videoUrl = media.getPlatform().get(platformIndex).getLink();
            if (videoUrl.contains("?")) {
                videoUrl = videoUrl.substring(0, videoUrl.indexOf("?"));
            }
            currentSiteUrl = lineChoices.get(lineIndex).getSource() + videoUrl;
        } else {
            // Only the current page slice in links is searched, so the episode named by
            // currentEpisodeName must be on the page shown. If several links share that name, the
            // last one wins. If none matches, no URL is built and nothing loads.
            for (int i = 0; i < links.size(); i++) {
                if (links.get(i).getNumber().equals(currentEpisodeName)) {
                    String videoUrl = links.get(i).getUrl();
                    if (videoUrl.contains("?")) {
                        videoUrl = videoUrl.substring(0, videoUrl.indexOf("?"));
                    }
                    currentSiteUrl = lineChoices.get(lineIndex).getSource() + videoUrl;
                }
            }
        }

        // 加载解析页面
        if (!"".equals(currentSiteUrl)) {
            Log.i("response", "url : " + currentSiteUrl);
            webView.loadUrl(currentSiteUrl);
        }

        // Cleared so the console watcher takes an address from the newly loaded page.
        urlFound = false;
    }

    /**
     * The poll started by onPageStarted then sends the page HTML to JsBridge.getSource.
     */
    private void loadDetailPage() {// 加载详情页以获取剧集信息

        loadMode = 102;
        setupWebView(true);
        webView.loadUrl(media.getUrl());
    }

    /**
     * Builds a search URL from the title, the platform site, the type and the first link's number.
     * The selected platform must have at least one link.
     */
    private void loadPlatformPage() {
        loadMode = 302;
        setupWebView(true);

        List<LinkBean> platformLinks = media.getPlatform().get(platformIndex).getLinks();
        String site = media.getPlatform().get(platformIndex).getSite();
        VideoSourceParser parser = new VideoSourceParser();

        webView.loadUrl(parser.buildOneboxUrl(media.getTitle(), site, media.getType(), platformLinks.get(0).getNumber()));
    }

    /**
     * Creates the WebView only when none exists, so repeated calls reuse the page already in
     * webContainer. The bridge and clients are attached once per instance.
     */
    private void setupWebView(boolean useCache) {
        if (webView == null) {
            if (useCache) {
                webView = WebViewHelper.createWebView(MyApplication.getContext(), webContainer);
            } else {
                webView = WebViewHelper.createWebView(MyApplication.getContext(), webContainer);
            }

            // "Html" must match window.Html in the polling scripts; renaming one means renaming
            // both.
            webView.addJavascriptInterface(new JsBridge(), "Html"); // 向JS暴露解析回调接口
            // File and content access are turned off. The page can still reach the native side
            // through the bridge.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    loadingCover.setVisibility(View.VISIBLE);
                    loadingCover.setImageDrawable(getResources().getDrawable(R.drawable.login_loading));
                    player.setVisibility(View.INVISIBLE);
                    if (loadMode != 301) loadingLayout.setVisibility(View.INVISIBLE);
                    startPollingVideo();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    loadingCover.setVisibility(View.INVISIBLE);
                    if (loadMode == 301) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingIndicator.smoothToShow();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return;
                    }

                    loadingCover.setVisibility(View.VISIBLE);
                    if (loadMode == 301) loadingCover.setImageResource(R.drawable.mrtp);
                    player.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    loadingCover.setVisibility(View.VISIBLE);
                    if (loadMode == 301) loadingCover.setImageResource(R.drawable.mrtp);
                    player.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 当需要获取html并根据html内容重定向时，重定向接口被禁用
                    if (loadMode == 102 ||
                            loadMode == 103) {
                        return false;
                    }

                    view.loadUrl(url);   //在当前的webview中跳转到新的url
                    return true;
                }
            });

            webView.setWebChromeClient(new VideoChromeClient());
        }
    }

    // 抽取视频地址
    class JsBridge {
        @JavascriptInterface
        public void getSource(String html) { // 获得WebView标签资源源码
            // Detail page: the brief is updated only when the new one is non-empty and different.
            // Movies take their platform list from the page and return if it is empty; polling
            // continues and the next tick tries again.
            if (loadMode == 102) {
                Document doc = Jsoup.parse(html);

                DoubanParser parser = new DoubanParser();
                String summary = parser.parseReportText(doc);
                if (!summary.equals(media.getBrief()) && !"".equals(summary)) {
                    media.setBrief(summary);
                }

                List<PlatformBean> beans;
                if ("电影".equals(media.getType())) {
                    beans = parser.parseAdPlatforms(doc);
                    if (beans.size() == 0) return;
                    media.setPlatform(beans);
                } else {
                    beans = parser.parseAdPlatformNames(doc);
                    // 剧集列表未加载时模拟点击播放按钮
                    if (doc.getElementById("tv-play-source") == null) {
                        runOnUiThread(() -> {
                            webView.loadUrl("javascript:document.getElementsByClassName('playBtn')["
                                    + platformIndex + "].click();");
                        }); // 以上是模拟点击操作。
                        return;
                    }

                    List<LinkBean> sources = parser.parseSources(doc);
                    String genre = parser.parseGenre(doc);
                    if ("动漫".equals(genre) || "综艺".equals(genre)) {
                        media.setType(genre);
                    }

                    // A numeric episode count marks the item finished once enough sources exist,
                    // for example a count of "24" with 24 links.
                    String count = parser.parseEpisodeCount(doc);
                    if (org.jsoup.internal.StringUtil.isNumeric(count) && sources.size() >= Integer.valueOf(count)) {
                        media.setFinish(1);
                    }

                    // Only the selected platform gets links. The others stay without links, so
                    // selecting one later goes through the 103 path in onPlatformClick.
                    beans.get(platformIndex).setLinks(sources);
                    media.setPlatform(beans);
                }

                FavoriteManager.getInstance().updateMedia(media, FavoriteManager.HISTORY_TYPE);
                // 详情页解析完成后不改变首次加载标记
                refreshUi();
                return;
            } else if (loadMode == 302) {
                Document doc = Jsoup.parse(html);
                if (doc.body() == null) return;
                if ("".equals(doc.body().text())) {
                    if (!firstLoad) {
                        Toast.makeText(MyApplication.getContext(), "暂无新剧集", Toast.LENGTH_SHORT).show();
                    }
                    refreshUi();
                    return;
                }

                if (!"".equals(doc.head().text())) return;

                VideoSourceParser parser = new VideoSourceParser();
                List<LinkBean> beans = parser.parseSources(doc);

                // Keeps fetched episodes whose number is not yet in the platform's list.
                // lastNewIndex only records whether anything new was found.
                List<LinkBean> appendBeans = new ArrayList<>();
                int lastNewIndex = -1;
                for (int i = 0; i < beans.size(); i++) {
                    int position = -1;
                    for (int j = 0; j < media.getPlatform().get(platformIndex).getLinks().size(); j++) {
                        if (beans.get(i).getNumber().equals(
                                media.getPlatform().get(platformIndex).getLinks().get(j).getNumber())) {
                            position = j;
                        }
                    }
                    if (position == -1) {
                        lastNewIndex = i; // 记录最后一个新增集的位置
                        appendBeans.add(beans.get(i));
                    }
                }

                // 集数为数字且升序时反转为降序
                boolean isNumber = lastNewIndex != -1 && org.jsoup.internal.StringUtil.isNumeric(appendBeans.get(0).getNumber())
                        && org.jsoup.internal.StringUtil.isNumeric(appendBeans.get(appendBeans.size() - 1).getNumber());

                if (isNumber) {
                    if (Integer.valueOf(appendBeans.get(0).getNumber()) <
                            Integer.valueOf(appendBeans.get(appendBeans.size() - 1).getNumber())) {
                        Collections.reverse(appendBeans);
                    }
                }

                // Both this post and the one made by refreshUi go to the main thread in order, so
                // refreshUi sees the prepended episodes.
                runOnUiThread(() -> {
                    // 在集列表前增加新剧集
                    media.getPlatform().get(platformIndex).getLinks().addAll(0, appendBeans);
                    // 标记已加载更多剧集
                    media.setGetMore(true);
                    FavoriteManager.getInstance().updateMedia(media, FavoriteManager.HISTORY_TYPE);
                });

                // No new episodes: a toast (after the first load) and the tip is hidden. New
                // episodes: a success toast after the first load; on the first load of a
                // non-movie, the tip is shown.
                if (lastNewIndex == -1) {
                    if (!firstLoad) {
                        Toast.makeText(MyApplication.getContext(), "暂无新剧集", Toast.LENGTH_SHORT).show();
                    }
                    runOnUiThread(() -> {
                        moreEpisodesTip.setVisibility(View.GONE);
                    });
                } else if (!firstLoad) {
                    Toast.makeText(MyApplication.getContext(), "剧集加载成功", Toast.LENGTH_SHORT).show();
                } else if (!"电影".equals(media.getType())) {
                    runOnUiThread(() -> {
                        moreEpisodesTip.setVisibility(View.VISIBLE);
                    });
                }
            } else if (loadMode == 301) {
                String url = html.replaceAll(" ", "");
                if (url.startsWith("http") || url.startsWith("HTTP")) {
                    if (url.contains("mp4") || url.contains("m3u8")) {
                        onVideoUrlFound(url); // 通过解析结果，发起电视剧播放
                        urlFound = true;
                    }
                }
                return;
            } else if (loadMode == 103) {
                Document doc = Jsoup.parse(html);
                if ("电影".equals(media.getType())) {
                    List<PlatformBean> beans = new DoubanParser().parseAdPlatforms(doc);
                    if (beans.size() == 0) return;
                    media.setPlatform(beans);
                } else {
                    // 剧集列表未加载时模拟点击播放按钮
                    if (doc.getElementById("tv-play-source") == null) {
                        runOnUiThread(() -> {
                            webView.loadUrl("javascript:document.getElementsByClassName('playBtn')["
                                    + platformIndex + "].click();");
                        }); // 以上是模拟点击操作。
                        return;
                    }

                    List<LinkBean> sources = new DoubanParser().parseSources(doc);
                    media.getPlatform().get(platformIndex).setLinks(sources);
                }

                FavoriteManager.getInstance().updateMedia(media, FavoriteManager.HISTORY_TYPE);
                // 非首次加载时显示加载更多提示
                if (!firstLoad && !"电影".equals(media.getType())) {
                    runOnUiThread(() -> {
                        moreEpisodesTip.setVisibility(View.VISIBLE);
                    });
                }
            } else {
                return;
            }

            // Reached after the 302 and 103 paths. The lists are rebuilt, and through refreshUi a
            // new video search starts.
            firstLoad = false;
            refreshUi();
        }

        @JavascriptInterface
        public void getSrc(String src) { // 获得iframe的资源地址
            if (loadMode != 301) return;
            if (lineIndex != 0) return;

            String url = src.replaceAll(" ", "");
            if (!(url.startsWith("http") || url.startsWith("HTTP"))) {
                return;
            }

            if (url.contains("=http")) {
                url = url.substring(url.indexOf("=") + 1);
            }

            if (url.contains("mp4") || url.contains("m3u8")) {
                onVideoUrlFound(url); // 通过解析结果，发起电视剧播放
                urlFound = true;
            }
        }
    }

    // 切换播放平台
    @Override
    public void onPlatformClick(int position) {
        if (platforms.size() == 0) return;

        if (position + 1 > platforms.size()) {
            position = 0;
        }

        // 记录当前平台
        platformIndex = position;

        // 切换选中样式
        for (int i = 0; i < platforms.size(); i++) {
            platforms.get(i).setChoice(i == position);
        }

        platformAdapter.notifyDataSetChanged();

        // 当前选定的视频源如果没有link
        if ("电影".equals(media.getType())
                ? platforms.get(position).getLink() == null
                : platforms.get(position).getLinks() == null) {
            loadMode = 103;
            setupWebView(true);
            webView.loadUrl(media.getUrl());

            lineChoices.clear();
            lineAdapter.notifyDataSetChanged();

            pageChoices.clear();
            pageAdapter.notifyDataSetChanged();

            links.clear();
            linkAdapter.notifyDataSetChanged();
        } else {
            if (!"电影".equals(media.getType())) {
                updatePageChoices();
                onChoiceClick(pageIndex);
                updateLinkPage();
            }

            // 当线路尚未刷新
            if (lineChoices.size() == 0) {
                lineChoices.addAll(SiteManager.getInstance().getPlayLineChoices());
                if (lineChoices.size() <= 1) { // 在站点列表没有及时更新的情况下，再更新一次
                    SiteManager.getInstance().fetchSites();
                }
                lineAdapter.notifyDataSetChanged();
                onLinkClick(lineIndex);
            }

            loadCurrentVideo();
        }
    }

    // 改变剧集选择区，重新选择区间
    private void updatePageChoices() {

        if ("电影".equals(media.getType())) {
            headerView.findViewById(R.id.recycleView1).setVisibility(View.GONE);
        } else {
            // 只有电视剧才需要分片段选集
            pageChoices.clear();
            // 整除至整数
            int limit = media.getPlatform().get(platformIndex).getLinks().size() / pageSize;
            for (int i = 0; i < limit; i++) {
                pageChoices.add(new ChoiceBean());
            }

            // 根据剧集总数补足最后一个不满的区域
            if (media.getPlatform().get(platformIndex).getLinks().size() % pageSize != 0) {
                pageChoices.add(new ChoiceBean());
            }
        }

        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Used when exactly one device exists. Confirming selects it through onClick(0).
     */
    private void showTvPickerDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialogWindowAnim).create();
        dialog.setView(dialogView);
        TextView hintTitle = dialogView.findViewById(R.id.hint_title);
        hintTitle.setText("连接TV设备播放");
        TextView hintContent = dialogView.findViewById(R.id.hint_content);
        hintContent.setText(devices.get(0).getName());
        TextView hintCancel = dialogView.findViewById(R.id.hint_cancel);
        TextView hintOk = dialogView.findViewById(R.id.hint_ok);
        hintCancel.setOnClickListener((view) -> dialog.dismiss());
        hintOk.setOnClickListener((view) -> {
            onClick(0);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * A new full-screen popup is built on every call and slides up from one parent height below
     * over 200 ms. The background drawable is set so touches outside the popup can dismiss it.
     */
    private void showDevicePopup() {
        View devicePopupView = LayoutInflater.from(this).inflate(R.layout.dialog_devices, null);
        devicePopup = new PopupWindow(devicePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        devicePopup.setOnDismissListener(devicePopup::dismiss);
        devicePopup.setBackgroundDrawable(new BitmapDrawable());
        devicePopup.setFocusable(true);
        devicePopup.setOutsideTouchable(true);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        RecyclerView recycleView = devicePopupView.findViewById(R.id.recycleView);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.setLayoutManager(layoutManager);
        DeviceAdapter adapter = new DeviceAdapter(devices);
        adapter.setListener(this);
        recycleView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        devicePopupView.findViewById(R.id.hint_cancel).setOnClickListener(v -> {
            devicePopup.dismiss();
        });
        if (devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
        devicePopup.showAtLocation((View) findViewById(R.id.lcRoot), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        devicePopupView.startAnimation(animation);
    }

    /**
     * Confirming stops playback and starts the more-episodes load in mode 302.
     */
    private void showMoreEpisodesDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialogWindowAnim).create();
        dialog.setView(dialogView);
        TextView hintContent = dialogView.findViewById(R.id.hint_content);
        hintContent.setText("集数不全，尝试加载更多？");
        TextView hintCancel = dialogView.findViewById(R.id.hint_cancel);
        TextView hintOk = dialogView.findViewById(R.id.hint_ok);
        hintCancel.setOnClickListener((view) -> dialog.dismiss());
        hintOk.setOnClickListener((view) -> {
            Jzvd.releaseAllVideos();
            loadPlatformPage();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Polls once a second, with results delivered on the main thread, which WebView.loadUrl
     * requires. Page modes send the whole HTML to getSource. Resolving mode reads the first
     * video's src directly and through up to four nested first iframes, both via contentDocument
     * and via contentWindow.document, and sends the first iframe's src to getSrc.
     */
    private void startPollingVideo() {
        pollCount = 0;

        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
            pollDisposable = null;
        }

        pollDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // A script that reaches a missing element, or a frame from another origin,
                    // throws inside the page and reports nothing; that path just waits for the
                    // next tick.
                    if (pollCount < 20) {
                        if (webView != null) {
                            if (loadMode == 102 ||
                                    loadMode == 103 ||
                                    loadMode == 302) {
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                            } else {
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSrc(document.getElementsByTagName('iframe')[0].src);");
                            }
                        }
                        pollCount++;
                    } else {
                        resetPlayer();
                        if (loadMode == 302) {
                            refreshUi();
                        } else if (loadMode == 301) {
                            playNextLine();
                        }
                    }
                });
    }

    /**
     * Drops the WebView and poll and shows the fallback image. Each view is checked for null
     * before use.
     */
    private void resetPlayer() {
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }

        if (loadingIndicator != null) {
            loadingIndicator.smoothToHide();
        }

        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }

        if (loadingCover != null) {
            loadingCover.setVisibility(View.VISIBLE);
            loadingCover.setImageResource(R.drawable.mrtp);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
            pollDisposable = null;
        }
    }

    @Override
    public void onChoiceClick(int position) {
        if (position + 1 > pageChoices.size()) {
            position = 0;
        }

        // 记录当前剧集分页
        pageIndex = position;
        // 切换选中样式
        for (int i = 0; i < pageChoices.size(); i++) {
            pageChoices.get(i).setChoice(i == position);
        }
        pageAdapter.notifyDataSetChanged();
        // 更新连接列表
        updateLinkPage();
    }

    // 刷新当前分页的剧集列表
    private void updateLinkPage() {
        links.clear();
        boolean select = false;
        for (int i = 0; i < media.getPlatform().get(platformIndex).getLinks().size(); i++) {
            if (pageSize * pageIndex <= i && i < pageSize * (pageIndex + 1)) {
                LinkBean link = media.getPlatform().get(platformIndex).getLinks().get(i);
                // 名称一致
                if (!select && currentEpisodeName.equals(link.getNumber())) {
                    select = true;
                    link.setChoice(true);
                } else {
                    link.setChoice(false);
                }

                links.add(link);
            }
        }

        linkAdapter.notifyDataSetChanged();
    }

    // 计算剧集所在的分页
    public int findLinkPage(String name, List<LinkBean> links) {
        int index = 0;
        for (int i = 0; i < links.size(); i++) {
            if (name.equals(links.get(i).getNumber())) {
                index = i;
            }
        }

        return index / pageSize;
    }

    // 切换解析线路
    @Override
    public void onLinkClick(int position) {
        if (position + 1 > lineChoices.size()) {
            position = 0;
        }

        lineIndex = position;
        // 线路选中样式
        for (int i = 0; i < lineChoices.size(); i++) {
            ChoiceBean line = lineChoices.get(i);
            if (i == position) {
                line.setChoice(true);
            } else {
                line.setChoice(false);
            }
        }

        lineAdapter.notifyDataSetChanged();
        loadCurrentVideo();
    }

    // 当前集数链接切换
    @Override
    public void onItemClick(int position) {
        if (position + 1 > links.size()) {
            position = 0;
        }

        linkIndex = position;
        currentEpisodeName = links.get(position).getNumber();
        if (links.get(position).isChoice()) {
            loadCurrentVideo();
        } else {
            for (int i = 0; i < links.size(); i++) {
                LinkBean link = links.get(i);
                if (i == position) {
                    link.setChoice(true);
                } else {
                    link.setChoice(false);
                }
            }

            linkAdapter.notifyDataSetChanged();
            loadCurrentVideo();
        }
    }

    /**
     * Without WiFi, deviceText is set from the device count before the list is cleared, so
     * "设备断开连接" means devices were known. The text is then hidden. With WiFi, the name is shown and
     * DLNA discovery starts again.
     */
    public void refreshWifiStatus() {
        // 检测WiFi连接状态
        wifiStatus = WifiHelper.isWifiConnected(this);
        if (wifiStatus == null) {
            deviceText.setText(devices.size() > 0 ? "设备断开连接" : "暂无TV设备");
            deviceText.setVisibility(View.GONE);

            devices.clear();
            wifiText.setText("WIFI未连接");
            wifiText.setTextColor(getResources().getColor(R.color.rt2));
        } else {
            deviceText.setVisibility(View.VISIBLE);

            wifiText.setText("WIFI：" + wifiStatus.replaceAll("\"", ""));
            wifiText.setTextColor(getResources().getColor(R.color.rt8));
            DlnaManager.getInstance().connect(MediaActivity.this, this);
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED refresh the status; intermediate states are ignored.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (wifiInfo.getDetailedState()) {
                    case CONNECTED:
                    case DISCONNECTED:
                        refreshWifiStatus();
                        break;
                }
            }
        }
    }

    // UPnP 接口
    @Override
    public void onConnected() {
        RendererRegistryListener rendererListener = new RendererRegistryListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> devices) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    MediaActivity.this.devices.clear();
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDevice().getType().getType().equals("MediaRenderer")) {
                            MediaActivity.this.devices.add(devices.get(i));
                        }
                    }

                    if (MediaActivity.this.devices.size() > 0) {
                        MediaActivity.this.deviceText.setText("检索到" + MediaActivity.this.devices.size() + "个TV设备");
                        if (lastUrl != null) {
                            MediaActivity.this.castButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        DlnaManager.getInstance().registerRendererListener(rendererListener);
    }

    // 投屏当前视频
    @Override
    public void onCastClick() {
        fullscreenButton.setVisibility(View.GONE);
        Jzvd.releaseAllVideos();
        DlnaManager.getInstance().cast(lastUrl, lastTitle);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onFailed() {
        deviceText.setText("设备连接断开");
    }

    // 播放进度为0时切换到下一个线路
    @Override
    public void onPlayEnded() {
        if (player.progressBar.getProgress() == 0) {
            playNextLine();
        }
    }

    @Override
    public void onClick(int position) {
        deviceText.setText(String.format("当前设备：%s", devices.get(position).getName()));
        DlnaManager.getInstance().selectDevice(MediaActivity.this, devices.get(position));

        if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
    }

}
