/*
 * Shows a series or film detail page and plays it by sniffing a direct video address out of the
 * site's own pages. A hidden WebView loads the episode page and is polled once a second with
 * injected JavaScript. In stage 301 the polling collects the play lines; in stage 303 it reads
 * video `src` values, which come back through the `Html` bridge and go to the Jzvd player. The
 * state is shared across these steps: `sourceStage`, `pollTimer`, `webView`, `lastUrl` and the
 * indexes. Separately, a Wi-Fi receiver and DLNA discovery fill `devices`, so the last played URL
 * can be cast to a TV.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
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
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.dlna.DeviceAdapter;
import com.bratetia.cilixingqiu.dlna.DlnaManager;
import com.bratetia.cilixingqiu.dlna.WifiHelper;
import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;
import com.bratetia.cilixingqiu.dlna.listener.ConnectionListener;
import com.bratetia.cilixingqiu.dlna.listener.RendererRegistryListener;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceNumberAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.LinkAdapter;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.parser.hanjutv.RijutvSiteParser;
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
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.nodes.Document;

/**
 * Acts as the listener for the episode grid, the choice lists, the Jzvd player, the DLNA device
 * list and the DLNA connection, so every callback below runs against the same fields.
 */
public class TvRiJuPlayerActivity extends AppCompatActivity
        implements LinkAdapter.LinkClickListener, ChoiceNumberAdapter.OnChoiceClickListener,
        JzvdStd.OnJzvdListener, DeviceAdapter.OnDeviceClickListener, ConnectionListener {
    /**
     * Comes from the "media" intent extra; only platform 0 is ever read, for its links or, for the
     * "电影" type, its single link.
     */
    MsgBean media;
    /**
     * Holds only the episodes of the current page; `refreshLinksForPage` rebuilds it in place, so
     * the adapter's reference stays valid.
     */
    List<LinkBean> links = new ArrayList<>();
    LinkAdapter linkAdapter = new LinkAdapter(links);
    /**
     * Filled from the source page in stage 301; `playLineIndex` selects one, and that index is
     * kept when the user switches episodes.
     */
    List<ChoiceBean> playLines;
    ChoiceNumberAdapter playLineAdapter;
    /**
     * Holds one empty `ChoiceBean` per page of `pageSize` episodes; only the position and the
     * choice flag matter.
     */
    List<ChoiceBean> pageChoices;
    ChoiceNumberAdapter pageAdapter;
    ImageView coverImage;
    JzvdStd player;
    LinearLayout loadingContainer;
    FrameLayout videoContainer;
    WebView webView;
    View customView;
    AVLoadingIndicatorView loadingView;
    View headerView;
    /**
     * Remembers the address handed to the player; it suppresses replays of the same address and is
     * what `onCastClick` sends.
     */
    private String lastUrl;
    private String lastTitle;
    int playLineIndex;
    /**
     * With 35 per page, `linkIndex` 40 lies on page 1 at position 5, because 40 / 35 = 1 and 40 %
     * 35 = 5.
     */
    int pageSize = 35;
    int pageIndex = 0;
    /**
     * Counts across the whole platform link list, not within the current page.
     */
    int linkIndex = 0;
    /**
     * Holds the episode number text, matched by equality against `LinkBean.getNumber()`.
     */
    String currentEpisode;
    /**
     * Shared by the double-back exit in `onBackPressed` and the suppression window in `playUrl`.
     */
    private long lastBackPressTime = 0;
    ProgressBar progressBar;
    FrameLayout fullscreenContainer;
    PopupWindow devicePopup;

    ImageView castButton;
    ImageView playButton;
    LinearLayout castContainer;
    TextView wifiStatusText;
    TextView deviceText;

    WifiStateReceiver wifiReceiver;
    List<DeviceInfo> devices = new ArrayList<>();
    String wifiSsid;

    /**
     * Counts polling ticks; after 20 of them, roughly 20 seconds, `startSniffing` gives up and
     * calls `resetPlayerState`.
     */
    int retryCount;
    Disposable pollTimer;
    android.os.Handler handler;
    /**
     * Marks which injected scripts the timer runs and how `getSource` reads its input: 301 expects
     * play-line HTML, 303 expects a video URL.
     */
    private static final int STAGE_PLATFORM_SOURCE = 301;
    private static final int LINK_PARSE_STAGE = 303;
    int sourceStage;

    /**
     * Advances to the next play line of the same episode; `onLinkClick` then restarts sniffing on
     * it.
     */
    private void playNextLine() {
        if (!(playLineIndex + 1 < playLines.size())) return;
        onLinkClick(++playLineIndex);
    }

    /**
     * Can be reached from the JavaScript bridge thread, so all view and WebView work is posted to
     * the UI thread. Sniffing is torn down before the URL is handed to the player.
     */
    private void startPlayback(String url) {

        runOnUiThread(() -> {
            if (webView != null) {
                WebViewHelper.destroyWebView(webView);
                webView = null;
            }
            if (pollTimer != null && !pollTimer.isDisposed()) {
                pollTimer.dispose();
                pollTimer = null;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
            // For a series the title gets the episode number, for example "Name：12". The number is
            // read from the full link list at `linkIndex`.
            String title = "电影".equals(media.getType()) ? media.getTitle() : media.getTitle() + "：" + media.getPlatform().get(0).getLinks().get(linkIndex).getNumber();
            playUrl(title, url);
        });
    }

    /**
     * 重置播放器状态（无缝恢复到未播放状态）
     */
    private void resetPlayerState() {
        // Unlike `startSniffing`, this leaves `player` as it is and shows the error cover. Because
        // the cover's click handler calls `loadSourcePage`, tapping it retries.
        if (loadingView != null) {
            loadingView.smoothToHide();
        }
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.INVISIBLE);
        }
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageResource(R.drawable.error);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
        if (pollTimer != null && !pollTimer.isDisposed()) {
            pollTimer.dispose();
            pollTimer = null;
        }
    }

    private void setupPage() {
        // The favourite icon stays hidden when the page is opened with the "collection" extra set
        // to "collection", and also once the media is already a favourite.
        ImageView fav = DownloadUtils.bindTitleBar(this, findViewById(R.id.title_layout), media.getTitle());
        if (!"collection".equals(getIntent().getStringExtra("collection"))) {
            fav.setVisibility(View.VISIBLE);
        }
        if (FavoriteManager.getInstance().isFavorite(media, FavoriteManager.CACHE_TYPE_PAGE)) {
            fav.setImageDrawable(getResources().getDrawable(R.drawable.collection_black_on_small));
            fav.setVisibility(View.INVISIBLE);
        } else
            fav.setImageDrawable(getResources().getDrawable(R.drawable.collection_black_off_small));
        // Stores the site key from `tvType` on the media before saving, then hides the icon so it
        // cannot be added twice.
        fav.setOnClickListener(view -> {
            media.setTvType(tvType());
            FavoriteManager.getInstance().addFavorite(media, FavoriteManager.CACHE_TYPE_PAGE);
            fav.setVisibility(View.INVISIBLE);
            Toast.makeText(MyApplication.getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
        });
        RecyclerView linkList = findViewById(R.id.list_view);
        RefreshLayout refreshLayout = findViewById(R.id.scroll_view);
        MediaViewHelper.setupGridList(linkList, refreshLayout, linkAdapter, this, 7);
        // Wraps the grid's existing layout params so that only the side margins change.
        SmartRefreshLayout.LayoutParams layoutParams = new SmartRefreshLayout.LayoutParams(linkList.getLayoutParams());
        layoutParams.setMargins(20, 0, 20, 0);
        linkList.setLayoutParams(layoutParams);
        initHeader();
        // 初始化投屏控件
        initCastControls();
        if (!"电影".equals(media.getType())) {
            // Restores the last watched episode for this title. The loop does not break, so if
            // several links share the number, the last one sets `linkIndex`.
            RecordBean record = RecordStore.getRecord("record_tv", media.getTitle());
            if (record != null) {
                currentEpisode = record.getNum();
                for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
                    if (media.getPlatform().get(0).getLinks().get(i).getNumber().equals(currentEpisode)) {
                        linkIndex = i;
                    }
                }
            }
            // Without a record the first episode is current; `linkIndex` stays 0, which matches
            // it.
            if (currentEpisode == null) currentEpisode = media.getPlatform().get(0).getLinks().get(0).getNumber();
            // Builds the full list with only `linkIndex` marked; `onChoiceClick` below replaces it
            // with the page that contains that episode.
            for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
                LinkBean link = media.getPlatform().get(0).getLinks().get(i);
                if (linkIndex == i) link.setChoice(true);
                else link.setChoice(false);
                links.add(link);
            }
            linkAdapter.notifyDataSetChanged();
            // Must run before `onChoiceClick`, which wraps to 0 when its index is beyond
            // `pageChoices`.
            initEpisodePages();
            // The recorded episode's page replaces the full list built above; linkIndex counts in
            // the whole link list.
            pageIndex = linkIndex / pageSize;
            // For example, `linkIndex` 40 gives page 1, so the grid shows links 35 to 69 with
            // episode 40 selected.
            onChoiceClick(pageIndex);
        }
        // 延迟1秒后自动进行源嗅探
        handler = new android.os.Handler();
        // The handler is created on the main thread, so loadSourcePage runs there once, one second
        // after setup; onDestroy drops it.
        handler.postDelayed(this::loadSourcePage, 1000);
    }

    /**
     * 初始化投屏WiFi和设备状态
     */
    private void initCastControls() {
        // The container stays visible even without Wi-Fi, so its status text can say so.
        castContainer = findViewById(R.id.cast_container);
        castContainer.setVisibility(View.VISIBLE);

        // 播放按钮
        playButton = findViewById(R.id.cast_button);
        playButton.setVisibility(View.GONE);
        // Hidden until `playUrl` starts a stream; tapping it switches the Jzvd player to
        // fullscreen.
        playButton.setOnClickListener(v -> {
            player.fullscreenButton.performClick();
        });

        // WiFi状态
        wifiStatusText = findViewById(R.id.wifi_text);
        deviceText = findViewById(R.id.cast_status_text);

        // 投屏按钮（默认隐藏，连接设备后显示）
        castButton = findViewById(R.id.cast_icon);
        castButton.setVisibility(View.GONE);
        // Without Wi-Fi the tap opens the Wi-Fi dialog. One device gets a confirm dialog, several
        // get the list popup, and none does nothing.
        castButton.setOnClickListener(view -> {
            if (wifiSsid == null) {
                WifiHelper.showWifiDialog(this);
            } else {
                if (devices.size() == 1) {
                    showDeviceDialog();
                } else if (devices.size() > 1) {
                    showDevicePopup();
                }
            }
        });

        // 注册WiFi状态监听
        IntentFilter filter = new IntentFilter();
        // Only network state changes are received; `WifiStateReceiver` further narrows them to
        // connected and disconnected. The receiver is unregistered in `onDestroy`.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, filter);

        // 初始化WiFi状态
        refreshWifiStatus();

        // 启动DLNA发现
        if (wifiSsid != null) {
            // Discovery needs a Wi-Fi network, so no connection is attempted while `wifiSsid` is
            // null.
            DlnaManager.getInstance().connect(this, this);
        }
    }

    private void initHeader() {
        // Holds the player, the loading views and both choice lists. It scrolls with the episode
        // grid because it is added as the adapter's header at the end of this method.
        headerView = LayoutInflater.from(this).inflate(R.layout.header_tv_player, null, false);
        LinearLayout closeContainer = headerView.findViewById(R.id.brief_detail);
        ImageView closeButton = headerView.findViewById(R.id.close);
        closeButton.setOnClickListener(view -> closeContainer.setVisibility(View.GONE));
        headerView.findViewById(R.id.content_title).setVisibility(View.GONE);
        // Kept in a one-element array so the click lambda can change it: 1 means expanded and -1
        // means collapsed to three lines.
        final int[] expandedState = {1};
        LinearLayout summarySection = headerView.findViewById(R.id.detail_title_layout);
        final TextView summaryText = headerView.findViewById(R.id.summary);
        summarySection.setVisibility(View.VISIBLE);
        summaryText.setText(media.getBrief());
        summarySection.setOnClickListener(view -> {
            if (expandedState[0] == 1) {
                expandedState[0] = -1;
                summaryText.setMaxLines(3);  // 收起
            } else {
                expandedState[0] = 1;
                summaryText.setMaxLines(Integer.MAX_VALUE);  // 展开
            }
        });
        // A series starts collapsed; for the "电影" type the page-picker row is hidden, because
        // there are no episodes to page.
        if (!"电影".equals(media.getType())) {
            summaryText.setMaxLines(3);
            expandedState[0] = -1;
        } else {
            headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        }
        TextView subtitleText = headerView.findViewById(R.id.sub_title);
        subtitleText.setText(media.getSubtitle());

        TextView typeText = headerView.findViewById(R.id.type_text);
        typeText.setVisibility(View.VISIBLE);
        typeText.setText(media.getType());
        typeText.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.theme_color));

        TextView areaText = headerView.findViewById(R.id.area_text);
        areaText.setText(media.getArea());

        TextView actorText = headerView.findViewById(R.id.subtitle);
        // The actor line is hidden when the value is null or empty.
        if (media.getActor() != null && !media.getActor().equals("")) actorText.setText(media.getActor());
        else actorText.setVisibility(View.GONE);
        loadingView = headerView.findViewById(R.id.loading_view);
        loadingContainer = headerView.findViewById(R.id.loading_container);
        player = headerView.findViewById(R.id.videoplayer);
        player.setOnJzvdListener(this);
        videoContainer = headerView.findViewById(R.id.container);
        coverImage = headerView.findViewById(R.id.empty_view);
        // 点击封面手动触发在线源嗅探
        coverImage.setOnClickListener(view -> loadSourcePage());
        playLines = new ArrayList<>();
        playLineAdapter = new ChoiceNumberAdapter(playLines);
        // The upper list shows the play lines of the current episode, and the lower one shows the
        // pages of episodes.
        MediaViewHelper.setupHorizontalChoiceList(headerView.findViewById(R.id.type_banner_list), playLineAdapter, this);
        pageChoices = new ArrayList<>();
        pageAdapter = new ChoiceNumberAdapter(pageChoices);
        MediaViewHelper.setupHorizontalChoiceList(headerView.findViewById(R.id.movie_media_index), pageAdapter, this);
        // 广告
        SiteAdManager.getInstance().bindAdView(headerView, "ad.media");
        linkAdapter.addHeaderView(headerView);
    }

    /**
     * 加载源页面并开始在线源嗅探
     */
    void loadSourcePage() {
        // Starts stage 301 and stops any local playback. The cast and play buttons stay hidden
        // until a new stream starts in `playUrl`.
        sourceStage = STAGE_PLATFORM_SOURCE;
        if (castButton != null) castButton.setVisibility(View.GONE);
        if (playButton != null) playButton.setVisibility(View.GONE);
        Jzvd.releaseAllVideos();
        // A new request plays even right after a back press, and replays a released source.
        lastBackPressTime = 0;
        lastUrl = null;
        ensureWebView();
        // When `links` is empty the page is not loaded, but polling still starts and ends in
        // `resetPlayerState` after 20 ticks.
        if (!"电影".equals(media.getType())) {
            if (links.size() > 0) webView.loadUrl(media.getPlatform().get(0).getLinks().get(linkIndex).getUrl());
        } else {
            webView.loadUrl(media.getPlatform().get(0).getLink());
        }
        startSniffing();
    }

    /** The play lines of a source page; the hanjutv player reads them with its own parser. */
    List<ChoiceBean> parsePlayLines(Document doc) {
        return new RijutvSiteParser().parsePlayerSources(doc);
    }

    /** The site a favourite is saved under. */
    String tvType() {
        return "rijutv";
    }

    private void playUrl(String title, String url) {
        // Clears the loading state first; both branches below decide what replaces it.
        loadingView.hide();
        loadingContainer.setVisibility(View.INVISIBLE);
        coverImage.setVisibility(View.INVISIBLE);
        player.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.INVISIBLE);
        // A URL containing "404.mp4" in any case, or equal to this fixed address, is treated as
        // having no video. The error cover is shown and nothing is played.
        if (url.toLowerCase().contains("404.mp4") || url.equals("http://quan.qq.com/video/1098_82c8ac4d26338fc8882bc243f89a31e5")) {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageResource(R.drawable.error);
            player.setVisibility(View.INVISIBLE);
            loadingContainer.setVisibility(View.INVISIBLE);
        } else {
            long now = System.currentTimeMillis();
            // lastBackPressTime starts at 0, so the first call passes. Inside 10 seconds of it the
            // URL is dropped and the time is moved to now, so each dropped call restarts the
            // window. onBackPressed writes the same field, and loadSourcePage clears it.
            if ((now - lastBackPressTime) < 10000L) {
                lastBackPressTime = now;
                return;
            }
            // Each tick runs several scripts that can report the same address, so repeats are
            // ignored once one has started.
            if (url.equals(lastUrl)) return;
            Log.i("response", url);
            lastUrl = url;
            lastTitle = title;
            // `setUp` only prepares the player; the simulated start click begins playback.
            player.setUp(url, title, 0);
            player.startButton.performClick();
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            // The cast icon appears only when discovery has already found a TV; `onConnected`
            // shows it later otherwise.
            if (devices.size() > 0 && castButton != null)
                castButton.setVisibility(View.VISIBLE);

        }
    }

    private void ensureWebView() {
        // The WebView is created lazily and reused for every stage until playback or a reset
        // destroys it. The "Html" name is the `window.Html` object the injected scripts call.
        if (webView == null) {
            webView = WebViewHelper.createWebView(MyApplication.getContext(), videoContainer);
            webView.addJavascriptInterface(new JsSourceBridge(), "Html");
            webView.setWebChromeClient(new VideoWebChromeClient());
        }
    }

    private void initEpisodePages() {
        if (!"电影".equals(media.getType())) {
            // With 80 links, two full pages plus a remainder of 10 give 3 page choices. With
            // exactly 35 links there is 1 page and the picker is hidden.
            int count = media.getPlatform().get(0).getLinks().size() / pageSize;
            for (int i = 0; i < count; i++) {
                pageChoices.add(new ChoiceBean());
            }
            if (media.getPlatform().get(0).getLinks().size() % pageSize != 0) pageChoices.add(new ChoiceBean());
            if (pageChoices.size() > 1) headerView.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            else headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        } else
            headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        pageAdapter.notifyDataSetChanged();
    }

    private void showDeviceDialog() {
        // Used when exactly one TV is known; confirming selects `devices.get(0)` through the same
        // path as the popup list.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();
        dialog.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.head_txt_option)).setText("连接TV设备播放");
        ((TextView) dialogView.findViewById(R.id.tv_name)).setText(devices.get(0).getName());
        TextView cancelBtn = dialogView.findViewById(R.id.tv_cancel);
        TextView okBtn = dialogView.findViewById(R.id.tv_confirm);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        okBtn.setOnClickListener(v -> {
            onClick(0);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showDevicePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_device_list, null);
        // The popup covers the screen and slides up from the bottom over 200 ms. A new one is
        // built on every call.
        devicePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        devicePopup.setOnDismissListener(devicePopup::dismiss);
        // A background drawable is set so that outside touches can dismiss the popup on older
        // platform versions.
        devicePopup.setBackgroundDrawable(new BitmapDrawable());
        devicePopup.setFocusable(true);
        devicePopup.setOutsideTouchable(true);
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setDuration(200);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView deviceList = popupView.findViewById(R.id.list_view);
        deviceList.setItemAnimator(new DefaultItemAnimator());
        deviceList.setLayoutManager(layoutManager);
        DeviceAdapter adapter = new DeviceAdapter(devices);
        adapter.setListener(this);
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        popupView.findViewById(R.id.tv_cancel).setOnClickListener(v -> devicePopup.dismiss());
        if (devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
        devicePopup.showAtLocation((View) findViewById(R.id.app), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupView.startAnimation(ta);
    }

    /**
     * 开始嗅探：显示loading，轮询URL获取可播放地址
     */
    private void startSniffing() {
        // Shows only the loading indicator while sniffing and clears the cover to the empty image,
        // so a later reset can tell failure apart.
        loadingView.smoothToShow();
        loadingContainer.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        coverImage.setVisibility(View.INVISIBLE);
        coverImage.setImageDrawable(getResources().getDrawable(R.drawable.empty));
        player.setVisibility(View.INVISIBLE);
        videoContainer.setVisibility(View.INVISIBLE);
        // Each new stage gets a fresh budget of 20 ticks.
        retryCount = 0;
        // The previous timer is disposed first, so only one poller ever drives the WebView.
        if (pollTimer != null && !pollTimer.isDisposed()) {
            pollTimer.dispose();
            pollTimer = null;
        }
        // The first tick fires after one second. Ticks are observed on the main thread because the
        // WebView may only be used there.
        pollTimer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (retryCount < 20) {
                        if (webView != null) {
                            if (sourceStage == STAGE_PLATFORM_SOURCE) {
                                // Sends the inner HTML of the first `albumSource` element. While
                                // the page has none, the script fails and nothing is sent, so the
                                // next tick tries again.
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByClassName('albumSource')[0].innerHTML);");
                            } else if (sourceStage == LINK_PARSE_STAGE) {
                                // Tries the first `video` element's `src` in the page and in
                                // nested first iframes up to five levels deep. Each depth uses
                                // both `contentDocument` and `contentWindow.document`. Any path
                                // that resolves calls `getSource`; the rest throw inside the page
                                // and are ignored.
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('iframe')[0].contentDocument.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('iframe')[0].contentWindow.document.getElementsByTagName('video')[0].src);");
                                // Reports the first iframe's `src`; `getSrc` loads it as the top
                                // page, so on the next tick the first script can read its `video`
                                // directly.
                                webView.loadUrl("javascript:window.Html.getSrc(document.getElementsByTagName('iframe')[0].src);");
                            }
                        }
                        // Counts every tick, including those where the WebView has already been
                        // destroyed.
                        retryCount++;
                    } else {
                        // 超时：隐藏loading，无缝过渡到未播放状态
                        resetPlayerState();
                    }
                });
    }

    /**
     * JS源获取：在 getSource 回调中直接传入采集的源码（String source）
     */
    class JsSourceBridge {
        @JavascriptInterface
        public void getSource(String htmlCode) {
            // Parsed for both stages, though only stage 301 reads the document.
            Document doc = org.jsoup.Jsoup.parse(htmlCode);
            // Stage 301 replaces the play lines and starts the one at playLineIndex. An empty
            // result only shows a toast, and polling goes on until the timeout.
            if (sourceStage == STAGE_PLATFORM_SOURCE) {
                // 阶段1：平台源采集 → 解析选集列表
                runOnUiThread(() -> {
                    playLines.clear();
                    playLines.addAll(parsePlayLines(doc));
                    if (playLines.size() > 0) {
                        onLinkClick(playLineIndex);
                    } else {
                        Toast.makeText(MyApplication.getContext(), "暂无播放资源", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (sourceStage == LINK_PARSE_STAGE) {
                // 阶段2：直链嗅探 → 提取可播放URL
                Log.i("response", htmlCode);
                // A `blob:` address cannot be handed to the Jzvd player. Instead the WebView
                // container itself is shown so the page plays the video, and polling stops.
                if (htmlCode.contains("blob:http")) {
                    runOnUiThread(() -> {
                        videoContainer.setVisibility(View.VISIBLE);
                        loadingContainer.setVisibility(View.INVISIBLE);
                        coverImage.setVisibility(View.INVISIBLE);
                        player.setVisibility(View.INVISIBLE);
                        if (pollTimer != null && !pollTimer.isDisposed()) {
                            pollTimer.dispose();
                            pollTimer = null;
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                        }
                    });
                } else {
                    String videoUrl = htmlCode.replaceAll(" ", "");
                    if (videoUrl.startsWith("http") || videoUrl.startsWith("HTTP")) {
                        if (videoUrl.contains("mp4") || videoUrl.contains("m3u8")) {
                            startPlayback(videoUrl);
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        public void getSrc(String iframeSrc) {
            Log.i("response", String.valueOf(iframeSrc));
            // Only http and https frame addresses are followed; anything else, null included, is
            // dropped.
            if (!isWebUrl(iframeSrc)) return;
            // Playback may have closed the page before this runs.
            runOnUiThread(() -> { if (webView != null) webView.loadUrl(iframeSrc); });
        }
    }

    /**
     * Compares the scheme without regard to case. A relative address has no scheme and returns
     * false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Mirrors the page's load progress in the activity's progress bar and hosts the page's own
     * fullscreen video view.
     */
    public class VideoWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            // Reaching 100 hides the bar; any lower value shows it with that value.
            if (progress == 100) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The page's fullscreen view is placed in `fullscreenContainer` above everything else,
            // with landscape orientation and immersive system bars.
            customView = view;
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.addView(customView);
            fullscreenContainer.bringToFront();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            // Returns when no custom view has been shown yet. Otherwise it restores portrait
            // orientation and visible system bars.
            if (customView == null) return;
            fullscreenContainer.removeView(customView);
            fullscreenContainer.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 刷新当前分页的选集列表（根据当前集数更新选中状态）
     */
    private void refreshLinksForPage() {
        // For `pageIndex` 1 only indexes 35 to 69 are kept. Only the first link on the page whose
        // number equals `currentEpisode` is marked, even if the numbers repeat.
        links.clear();
        boolean matched = false;
        for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
            if (pageSize * pageIndex <= i && i < pageSize * (pageIndex + 1)) {
                LinkBean link = media.getPlatform().get(0).getLinks().get(i);
                // `currentEpisode` is set in `setupPage` for every non-"电影" media before this
                // method is first called.
                if (!matched && currentEpisode.equals(link.getNumber())) {
                    link.setChoice(true);
                    matched = true;
                } else {
                    link.setChoice(false);
                }
                links.add(link);
            }
        }
        linkAdapter.notifyDataSetChanged();
    }

    public void refreshWifiStatus() {
        // The helper's result is stored as `wifiSsid`, which is null when Wi-Fi is not connected;
        // the cast button and discovery both key off that value.
        wifiSsid = WifiHelper.isWifiConnected(this);
        if (wifiSsid == null) {
            // The text is chosen before `devices` is cleared, so it reflects whether TVs had been
            // found. The text is then hidden anyway.
            deviceText.setText(devices.size() > 0 ? "设备断开连接" : "暂无TV设备");
            deviceText.setVisibility(View.GONE);
            devices.clear();
            wifiStatusText.setText("WIFI未连接");
            wifiStatusText.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            deviceText.setVisibility(View.VISIBLE);
            // Quote characters are removed from the network name before it is shown.
            wifiStatusText.setText("WIFI：" + wifiSsid.replaceAll("\"", ""));
            wifiStatusText.setTextColor(getResources().getColor(R.color.main_color));
            // Discovery is restarted on every connected report from the receiver as well as at
            // setup.
            DlnaManager.getInstance().connect(this, this);
        }
    }

    /**
     * position indexes the current page's links, and an out-of-range value falls back to 0.
     * Clearing playLines stops the old source list from showing while the new one loads. The
     * history record is saved only when the selection actually changes.
     */
    @Override
    public void onItemClick(int position) {
        if (position + 1 > links.size()) position = 0;
        // Converts the page position to the full-list index: page 1, position 5 gives 40.
        this.linkIndex = pageIndex * pageSize + position;
        playLines.clear();
        playLineAdapter.notifyDataSetChanged();
        currentEpisode = links.get(position).getNumber();
        // Tapping the already selected episode reloads its sources but leaves the marks and the
        // history record as they were.
        if (links.get(position).isChoice()) {
            loadSourcePage();
        } else {
            for (int i = 0; i < links.size(); i++) {
                LinkBean link = links.get(i);
                if (i == position) link.setChoice(true);
                else link.setChoice(false);
            }
            linkAdapter.notifyDataSetChanged();
            loadSourcePage();
            RecordStore.saveShortRecord("record_tv", media.getTitle(), currentEpisode);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        // These Jzvd settings are static, so they apply to every Jzvd player in the process, not
        // just this one.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
        Jzvd.setMediaInterface(new JZMediaSystem());
        progressBar = findViewById(R.id.f_region_pb_progress);
        fullscreenContainer = findViewById(R.id.fullscreen_id);
        // Without the serialized media nothing can be built, so the activity closes before any
        // view setup.
        media = (MsgBean) getIntent().getSerializableExtra("media");
        if (media == null) {
            finish();
            return;
        }
        setupPage();
    }

    @Override
    protected void onDestroy() {
        // Releases playback, cancels the pending delayed load, stops polling, destroys the
        // WebView, then unregisters the receiver and releases DLNA.
        super.onDestroy();
        if (player != null) Jzvd.releaseAllVideos();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (pollTimer != null) pollTimer.dispose();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (wifiReceiver != null) unregisterReceiver(wifiReceiver);
        DlnaManager.getInstance().release();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // Pauses DLNA and lets Jzvd pause the current video; `onResume` resumes only the player.
        DlnaManager.getInstance().pause();
        if (player != null) Jzvd.goOnPlayOnPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) Jzvd.goOnPlayOnResume();
    }

    @Override
    public void onLinkClick(int idx) {
        if (idx + 1 > playLines.size()) idx = 0;
        playLineIndex = idx;
        for (int i = 0; i < playLines.size(); i++) {
            ChoiceBean c = playLines.get(i);
            if (i == idx) c.setChoice(true);
            else c.setChoice(false);
        }
        playLineAdapter.notifyDataSetChanged();
        // The stage is switched before the load so that the next tick runs the video scripts
        // against the play-line page.
        sourceStage = LINK_PARSE_STAGE;
        ensureWebView();
        webView.loadUrl(playLines.get(idx).getSource());
        startSniffing();
    }

    @Override
    public void onBackPressed() {
        // Jzvd handles back first, leaving fullscreen if it is in it. Only otherwise does the
        // double-press exit apply.
        if (Jzvd.backPress()) return;
        long now = System.currentTimeMillis();
        // A press at time t shows the toast, and a second press before t + 2 s finishes. The first
        // press also blocks `playUrl` for 10 seconds.
        if (now - lastBackPressTime > 2000L) {
            Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            this.finish();
        }
    }

    // ===== WiFi状态变化监听 =====
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected and disconnected states refresh the status; intermediate states
            // are ignored.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (info.getDetailedState()) {
                    case CONNECTED:
                    case DISCONNECTED:
                        refreshWifiStatus();
                        break;
                }
            }
        }
    }

    // ===== DeviceAdapter.OnDeviceClickListener =====
    @Override
    public void onClick(int pos) {
        // Receives the position from the popup list or 0 from the single-device dialog, and closes
        // the popup if one is showing.
        deviceText.setText(String.format("当前设备：%s", devices.get(pos).getName()));
        DlnaManager.getInstance().selectDevice(this, devices.get(pos));
        if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
    }

    // ===== ConnectionListener =====
    @Override
    public void onConnected() {
        // Registers a listener once the DLNA service connects. Each update rebuilds `devices` from
        // scratch, keeping only devices whose type is "MediaRenderer".
        RendererRegistryListener listener = new RendererRegistryListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> dev) {
                new android.os.Handler().post(() -> {
                    devices.clear();
                    for (int i = 0; i < dev.size(); i++) {
                        if (dev.get(i).getDevice().getType().getType().equals("MediaRenderer")) {
                            devices.add(dev.get(i));
                        }
                    }
                    if (devices.size() > 0) {
                        deviceText.setText("检索到" + devices.size() + "个TV设备");
                        // The cast icon is shown only when there is a played address to send.
                        if (lastUrl != null) castButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        DlnaManager.getInstance().registerRendererListener(listener);
    }

    /**
     * Sends lastUrl and lastTitle to the selected DLNA device. lastUrl is null until playUrl has
     * started a stream, and again while loadSourcePage looks for one.
     */
    @Override
    public void onCastClick() {
        // Local playback is stopped so that the TV becomes the only player.
        playButton.setVisibility(View.GONE);
        Jzvd.releaseAllVideos();
        DlnaManager.getInstance().cast(lastUrl, lastTitle);
    }

    @Override
    public void onPlayEnded() {
        // playNextLine does nothing on the last play line.
        if (player.progressBar.getProgress() == 0) {
            playNextLine();
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onFailed() {
        // Only the status text changes; `devices` and the cast icon are left as they are.
        deviceText.setText("设备连接断开");
    }

    @Override
    public void onChoiceClick(int idx) {
        // An index past the end falls back to page 0. The page is marked, then the grid is rebuilt
        // from `pageIndex`.
        if (idx + 1 > pageChoices.size()) idx = 0;
        pageIndex = idx;
        for (int i = 0; i < pageChoices.size(); i++) {
            ChoiceBean c = pageChoices.get(i);
            if (i == idx) c.setChoice(true);
            else c.setChoice(false);
        }
        pageAdapter.notifyDataSetChanged();
        refreshLinksForPage();
    }
}
