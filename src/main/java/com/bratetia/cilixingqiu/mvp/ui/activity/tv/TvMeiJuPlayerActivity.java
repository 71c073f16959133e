/*
 * Shows one series' episodes, loads the chosen episode page in a hidden WebView, polls that page
 * with injected JavaScript until a video address turns up, and plays it in a Jzvd player, with
 * optional DLNA casting over Wi-Fi. onCreate reads the "media" extra and runs initPage, which
 * builds the header, the cast controls, the episode pages and the restored selection, then plays
 * after one second. Playback runs playCurrentLink → startSniffing → JsBridge.getHtml (nested
 * iframe) → JsBridge.getSource → onSourceFound → startPlayback. All index math reads platform 0's
 * links, and linkIndex, episodePage, selectedLink, sniffTimer, useIframeMode and currentUrl are
 * shared between these steps.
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
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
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
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.dlna.DlnaManager;
import com.bratetia.cilixingqiu.dlna.DeviceAdapter;
import com.bratetia.cilixingqiu.dlna.WifiHelper;
import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;
import com.bratetia.cilixingqiu.dlna.listener.ConnectionListener;
import com.bratetia.cilixingqiu.dlna.listener.RendererRegistryListener;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.util.MediaViewHelper;
import com.bratetia.cilixingqiu.cache.RecordStore;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceNumberAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.LinkAdapter;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.RecordBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 播放页面
 */

public class TvMeiJuPlayerActivity extends AppCompatActivity implements LinkAdapter.LinkClickListener, ChoiceNumberAdapter.OnChoiceClickListener, DeviceAdapter.OnDeviceClickListener, ConnectionListener, JzvdStd.OnJzvdListener {
    /**
     * Cast-row button that stays hidden until startPlayback has handed a source to the player; its
     * click presses the player's fullscreen button.
     */
    ImageView playButton;
    LinearLayout castContainer;
    TextView wifiText;
    TextView castStatusText;
    ImageView castIcon;
    ProgressBar progressBar;

    /**
     * Name returned by WifiHelper.isWifiConnected in refreshWifiStatus; null means no Wi-Fi, which
     * makes the cast icon open the Wi-Fi dialog.
     */
    String wifiName;

    /**
     * Rebuilt on every showDevicePopup call; onClick dismisses it after a device is picked.
     */
    PopupWindow devicePopup;

    NetworkChangeReceiver networkReceiver;


    /**
     * Never null after onCreate; getPlatform().get(0).getLinks() is the full episode list that
     * every index here refers to.
     */
    MsgBean media;

    WebView webView;
    FrameLayout fullscreenContainer;
    /**
     * Episode number, not index, of the marked link; updateLinkPage compares it with equals to
     * decide which visible link is chosen.
     */
    String selectedLink;

    /**
     * Number of polls made since the last startSniffing; at 20 the poll gives up through
     * resetLoading.
     */
    int sniffTicks;
    /**
     * Also serves as a flag: onSourceFound and getSource return early once it is null, so only the
     * first source reported during one poll run is acted on.
     */
    Disposable sniffTimer;

    ImageView playIcon;
    FrameLayout webContainer;
    JzvdStd videoPlayer;

    AVLoadingIndicatorView loadingView;
    LinearLayout loadingContainer;

    /**
     * Source tabs; onLinkClick loads the tapped entry's getSource page, and onItemClick empties
     * the list.
     */
    List<ChoiceBean> sourceChoices;
    ChoiceNumberAdapter sourceAdapter;

    /**
     * One entry per page of linksPerPage episodes, filled by buildEpisodePages.
     */
    List<ChoiceBean> pageChoices;
    ChoiceNumberAdapter pageAdapter;

    View headerView;

    /**
     * The links on the page now shown, a slice of platform 0's links; linkAdapter shows them under
     * headerView.
     */
    List<LinkBean> links = new ArrayList<>();
    LinkAdapter linkAdapter = new LinkAdapter(links);
    /**
     * Page size for episodes: with 80 links the pages hold indexes 0–34, 35–69 and 70–79.
     */
    int linksPerPage = 35;

    /**
     * Last source given to the player; startPlayback skips a repeat of it, playCurrentLink clears
     * it, and onCastClick casts it.
     */
    private String currentUrl;
    private String currentTitle;

    /**
     * True while the poll looks for the nested iframe through getHtml; false once it reads the
     * first video element's src through getSource.
     */
    boolean useIframeMode = true;
    boolean briefExpanded = false;
    /**
     * Index into pageChoices; linkIndex is absolute, so page 1 with tap 4 gives linkIndex 39.
     */
    int episodePage = 0;
    int linkIndex = 0;

    /**
     * Shared by startPlayback (10000 ms gate) and onBackPressed (2000 ms double press), so a
     * back-press toast also holds off playback until playCurrentLink resets it.
     */
    private long lastPlayTime = 0;
    /**
     * Main-thread handler used for the delayed first play; onDestroy removes its pending
     * callbacks.
     */
    Handler handler = new Handler();

    View customView = null;

    /**
     * Only entries of type "MediaRenderer"; refilled by the registry listener and cleared when
     * Wi-Fi drops.
     */
    List<DeviceInfo> devices = new ArrayList<>();

    /**
     * Called from the JavaScript bridge thread, so the work is posted to the UI thread; it stops
     * polling and hides the progress bar before playing.
     */
    private void onSourceFound(String src) {
        runOnUiThread(() -> {
            if (sniffTimer == null) return;
            if (sniffTimer != null && !sniffTimer.isDisposed()) {
                sniffTimer.dispose();
                sniffTimer = null;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
            // With a title "A" and episode number "05" at linkIndex the player title becomes
            // "A：05".
            startPlayback(media.getTitle() + "：" + media.getPlatform().get(0).getLinks().get(linkIndex).getNumber(), src);
        });
    }

    private static boolean isWebUrl(String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns the header to the idle play icon after polling gives up; tapping the icon runs
     * playCurrentLink again.
     */
    private void resetLoading() {
        if (loadingView != null) loadingView.smoothToHide();
        if (loadingContainer != null) loadingContainer.setVisibility(View.INVISIBLE);
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setImageResource(R.drawable.video_play);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
        if (sniffTimer != null && !sniffTimer.isDisposed()) {
            sniffTimer.dispose();
            sniffTimer = null;
        }
    }

    /**
     * initHeader must run before buildEpisodePages and onChoiceClick because they use headerView
     * and pageAdapter, and the record must be restored before links are marked.
     */
    private void initPage() {
        ImageView favor = DownloadUtils.bindTitleBar(TvMeiJuPlayerActivity.this, findViewById(R.id.title_layout), media.getTitle());
        // The favourite button shows unless the "collection" extra equals "collection", and is
        // hidden again when the item is already a favourite.
        if (!"collection".equals(getIntent().getStringExtra("collection"))) {
            favor.setVisibility(View.VISIBLE);
        }
        if (FavoriteManager.getInstance().isFavorite(media, FavoriteManager.CACHE_TYPE_PAGE)) {
            favor.setImageDrawable(getResources().getDrawable(R.drawable.already_like));
            favor.setVisibility(View.INVISIBLE);
        } else {
            favor.setImageDrawable(getResources().getDrawable(R.drawable.add_like));
        }
        favor.setOnClickListener((v)->{
            // The type is set before storing, so the saved entry carries "meijutt".
            media.setTvType("meijutt");
            FavoriteManager.getInstance().addFavorite(media, FavoriteManager.CACHE_TYPE_PAGE);
            favor.setVisibility(View.INVISIBLE);
            Toast.makeText(MyApplication.getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
        });

        // Entries typed 综艺 pass 2 to setupGridList and every other type passes 7.
        if (media.getType().equals("综艺")) {
            MediaViewHelper.setupGridList(
                    findViewById(R.id.movie_media_list),
                    findViewById(R.id.play_list_refresh_layout),
                    linkAdapter, TvMeiJuPlayerActivity.this, 2
            );
        } else {
            MediaViewHelper.setupGridList(
                    findViewById(R.id.movie_media_list),
                    findViewById(R.id.play_list_refresh_layout),
                    linkAdapter, TvMeiJuPlayerActivity.this, 7
            );
        }

        RecyclerView linkList = findViewById(R.id.movie_media_list);
        // The list's existing params are wrapped to add 20 px side margins inside the refresh
        // layout.
        SmartRefreshLayout.LayoutParams lp = new SmartRefreshLayout.LayoutParams(linkList.getLayoutParams());
        lp.setMargins(20, 0, 20, 0);
        linkList.setLayoutParams(lp);

        initHeader();
        initCastControls();

        // The loop does not break, so if several links share the recorded number the last one sets
        // linkIndex.
        RecordBean record = RecordStore.getRecord("record_tv", media.getTitle());
        if (record != null && !"".equals(record.getNum())) {
            selectedLink = record.getNum();
            for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
                if (media.getPlatform().get(0).getLinks().get(i).getNumber().equals(selectedLink)) {
                    linkIndex = i;
                }
            }
        }
        // Without a usable record the first episode is chosen, which needs platform 0 to hold at
        // least one link.
        if (selectedLink == null) {
            selectedLink = media.getPlatform().get(0).getLinks().get(0).getNumber();
        }
        // All links are copied in first with only linkIndex marked; onChoiceClick below swaps them
        // for one page.
        for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
            LinkBean link = media.getPlatform().get(0).getLinks().get(i);
            if (linkIndex == i) {
                link.setChoice(true);
            } else {
                link.setChoice(false);
            }
            links.add(link);
        }

        buildEpisodePages();
        // The recorded episode's page is shown; linkIndex counts in the whole link list.
        episodePage = linkIndex / linksPerPage;
        onChoiceClick(episodePage);
        linkAdapter.notifyDataSetChanged();
        // The one-second delay is cancelled by removeCallbacksAndMessages in onDestroy.
        handler.postDelayed(() -> playCurrentLink(), 1000);
    }

    /**
     * Wires the cast row, registers the Wi-Fi receiver, reads Wi-Fi state and connects to DLNA
     * when Wi-Fi is present.
     */
    private void initCastControls() {
        castContainer = findViewById(R.id.cast_container);
        castContainer.setVisibility(View.VISIBLE);
        playButton = findViewById(R.id.cast_button);
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(v -> videoPlayer.fullscreenButton.performClick());

        wifiText = findViewById(R.id.wifi_text);
        castStatusText = findViewById(R.id.cast_status_text);
        castIcon = findViewById(R.id.cast_icon);
        castIcon.setVisibility(View.GONE);
        // No Wi-Fi opens the Wi-Fi dialog, one device asks to confirm it, several open the picker,
        // and zero devices on Wi-Fi do nothing.
        castIcon.setOnClickListener(v -> {
            if (wifiName == null) {
                WifiHelper.showWifiDialog(this);
            } else if (devices.size() == 1) {
                showConnectDialog();
            } else if (devices.size() > 1) {
                showDevicePopup();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        // The receiver is unregistered in onDestroy.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, intentFilter);

        refreshWifiStatus();
        if (wifiName != null) {
            DlnaManager.getInstance().connect(this, this);
        }
    }

    /**
     * Inflates the header that holds the player, web container, loading views and choice rows,
     * hides unused sections and adds it to linkAdapter; every player view field is bound here.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = inflater.inflate(R.layout.movie_media_header, null, false);

        LinearLayout brief = headerView.findViewById(R.id.brief_detail);
        ImageView briefClose = headerView.findViewById(R.id.close);
        briefClose.setOnClickListener(v -> brief.setVisibility(View.GONE));

        headerView.findViewById(R.id.content_title).setVisibility(View.GONE);
        headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        headerView.findViewById(R.id.tab_layout).setVisibility(View.GONE);

        LinearLayout titleLayout = headerView.findViewById(R.id.detail_title_layout);
        TextView briefText = headerView.findViewById(R.id.frame_title_info);
        titleLayout.setVisibility(View.VISIBLE);
        briefText.setText(media.getBrief());
        // Each tap toggles the brief between 3 lines and unlimited.
        titleLayout.setOnClickListener(v -> {
            if (briefExpanded) {
                briefExpanded = false;
                briefText.setMaxLines(3);
            } else {
                briefExpanded = true;
                briefText.setMaxLines(Integer.MAX_VALUE);
            }
        });
        briefText.setMaxLines(3);

        TextView titleAlias = headerView.findViewById(R.id.frame_title_alias);
        TextView subtitle = headerView.findViewById(R.id.sub_title);
        titleAlias.setVisibility(View.GONE);
        subtitle.setText(media.getSubtitle());
        subtitle.setVisibility(View.VISIBLE);

        TextView info = headerView.findViewById(R.id.info);
        info.setText(media.getArea());

        TextView actor = headerView.findViewById(R.id.actor_title);
        // The actor line is hidden when the value is null or empty.
        if (media.getActor() == null || media.getActor().equals("")) {
            actor.setVisibility(View.GONE);
        } else {
            actor.setText(media.getActor());
        }

        loadingView = headerView.findViewById(R.id.loading_view);
        loadingContainer = headerView.findViewById(R.id.loading_container);
        videoPlayer = headerView.findViewById(R.id.videoplayer);
        // Lets the player report cast clicks and playback events to this activity.
        videoPlayer.setOnJzvdListener(this);
        webContainer = headerView.findViewById(R.id.container);

        playIcon = headerView.findViewById(R.id.play_button);
        playIcon.setOnClickListener(v -> playCurrentLink());

        sourceChoices = new ArrayList<>();
        sourceAdapter = new ChoiceNumberAdapter(sourceChoices);
        MediaViewHelper.setupHorizontalChoiceList(headerView.findViewById(R.id.type_banner_list), sourceAdapter, TvMeiJuPlayerActivity.this);

        pageChoices = new ArrayList<>();
        pageAdapter = new ChoiceNumberAdapter(pageChoices);
        MediaViewHelper.setupHorizontalChoiceList(headerView.findViewById(R.id.movie_media_index), pageAdapter, TvMeiJuPlayerActivity.this);

        SiteAdManager.getInstance().bindAdView(headerView, "ad.media");
        linkAdapter.addHeaderView(headerView);
    }

    /**
     * Stops every Jzvd player, loads the linkIndex episode page into the WebView and starts
     * polling in iframe mode.
     */
    private void playCurrentLink() {
        if (castIcon != null) castIcon.setVisibility(View.GONE);
        if (playButton != null) playButton.setVisibility(View.GONE);
        Jzvd.releaseAllVideos();
        // A new request plays even right after a back press, and replays a released source.
        lastPlayTime = 0;
        currentUrl = null;
        final String url = media.getPlatform().get(0).getLinks().get(linkIndex).getUrl();
        ensureWebView();
        webView.loadUrl(url);
        // Set before startSniffing, so the first tick one second later looks for the nested
        // iframe.
        useIframeMode = true;
        startSniffing();
    }

    /**
     * Shows the player and hides the loading and web views before checking the source, so the
     * checks below decide what finally shows.
     */
    private void startPlayback(String title, String url) {
        loadingView.hide();
        loadingContainer.setVisibility(View.INVISIBLE);
        playIcon.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);
        webContainer.setVisibility(View.INVISIBLE);
        // A source containing "404.mp4" in any case, or equal to one fixed address, brings back
        // the play icon and plays nothing.
        if (url.toLowerCase().contains("404.mp4") || url.equals("http://quan.qq.com/video/1098_82c8ac4d26338fc8882bc243f89a31e5")) {
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setImageResource(R.drawable.video_play);
            videoPlayer.setVisibility(View.INVISIBLE);
            loadingContainer.setVisibility(View.INVISIBLE);
            return;
        }
        // A call within 10000 ms of lastPlayTime only moves that time forward; with lastPlayTime 0
        // the gap is always larger, so it passes.
        long curTime = System.currentTimeMillis();
        if (curTime - lastPlayTime < 10000) {
            lastPlayTime = curTime;
            return;
        }
        // Repeating the current source does nothing; playCurrentLink clears currentUrl, so
        // replaying an episode still works.
        if (url.equals(currentUrl)) return;
        this.currentUrl = url;
        this.currentTitle = title;
        videoPlayer.setUp(url, title, 0);
        videoPlayer.startButton.performClick();
        if (playButton != null) playButton.setVisibility(View.VISIBLE);
        // The cast icon appears only once devices have been found.
        if (devices.size() > 0 && castIcon != null) castIcon.setVisibility(View.VISIBLE);
    }

    /**
     * One WebView per activity, created on first use inside webContainer; the bridge name "Html"
     * matches the window.Html calls the poll injects.
     */
    private void ensureWebView() {
        if (webView == null) {
            webView = WebViewHelper.createWebView(MyApplication.getContext(), webContainer);
            webView.addJavascriptInterface(new JsBridge(), "Html");
            webView.setWebChromeClient(new FullscreenChromeClient());
        }
    }

    /**
     * Page count is links divided by 35 rounded up: 70 links give 2 pages and 71 give 3; entries
     * typed 电影 get none, so onChoiceClick falls back to page 0.
     */
    private void buildEpisodePages() {
        if (!"电影".equals(media.getType())) {
            int count = media.getPlatform().get(0).getLinks().size() / linksPerPage;
            for (int i = 0; i < count; i++) pageChoices.add(new ChoiceBean());
            if (media.getPlatform().get(0).getLinks().size() % linksPerPage != 0) {
                pageChoices.add(new ChoiceBean());
            }
            // The page row shows only when there is more than one page.
            if (pageChoices.size() > 1) {
                headerView.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            } else
                headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.scroll).setVisibility(View.GONE);
        }

        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Confirm dialog for the single found device; confirming calls onClick(0), which selects
     * devices.get(0).
     */
    private void showConnectDialog() {
        View dialogView = LayoutInflater.from(TvMeiJuPlayerActivity.this).inflate(R.layout.connect_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(TvMeiJuPlayerActivity.this,R.style.dialog).create();
        dialog.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("连接TV设备播放");
        ((TextView) dialogView.findViewById(R.id.device_name)).setText(devices.get(0).getName());
        TextView cancel = dialogView.findViewById(R.id.leftBtn);
        TextView confirm = dialogView.findViewById(R.id.rightBtn);
        cancel.setOnClickListener((v)->{dialog.dismiss();});
        confirm.setOnClickListener((v)->{onClick(0);dialog.dismiss();});
        dialog.show();
    }

    /**
     * Full-screen device picker that slides up from the bottom over 200 ms; taps on a row reach
     * onClick through DeviceAdapter.
     */
    private void showDevicePopup() {
        View pop = LayoutInflater.from(TvMeiJuPlayerActivity.this).inflate(R.layout.device_popup, null);
        devicePopup = new PopupWindow(pop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        devicePopup.setOnDismissListener(devicePopup::dismiss);
        // A background, focusable and outside-touchable together let taps outside the window close
        // it.
        devicePopup.setBackgroundDrawable(new BitmapDrawable());
        devicePopup.setFocusable(true);
        devicePopup.setOutsideTouchable(true);
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,0f,TranslateAnimation.RELATIVE_TO_PARENT,0f,TranslateAnimation.RELATIVE_TO_PARENT,1f,TranslateAnimation.RELATIVE_TO_PARENT,0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        RecyclerView rv = pop.findViewById(R.id.movie_media_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(layoutManager);
        DeviceAdapter adapter = new DeviceAdapter(devices);
        adapter.setListener(this);
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pop.findViewById(R.id.leftBtn).setOnClickListener((v)->{devicePopup.dismiss();});
        if (devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
        // Shown at the bottom centre over the R.id.app view.
        devicePopup.showAtLocation((View) findViewById(R.id.app), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        pop.startAnimation(animation);
    }

    /**
     * Shows the loading state, resets the tick count and replaces any running poll, so only one
     * timer runs at a time.
     */
    private void startSniffing() {
        loadingView.smoothToShow();
        loadingContainer.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.INVISIBLE);
        playIcon.setImageDrawable(getResources().getDrawable(R.drawable.video_close));
        videoPlayer.setVisibility(View.INVISIBLE);
        webContainer.setVisibility(View.INVISIBLE);
        sniffTicks = 0;

        if (sniffTimer != null && !sniffTimer.isDisposed()) {
            sniffTimer.dispose();
            sniffTimer = null;
        }
        // poll the page once a second for the player's source, giving up after 20 tries
        sniffTimer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // Ticks come once a second, so about 20 seconds of tries; on the 21st tick
                    // resetLoading disposes the timer.
                    if (sniffTicks < 20) {
                        if (webView != null) {
                            // If the element is missing the script throws inside the page, no
                            // bridge call happens and the next tick tries again.
                            String js = useIframeMode
                                    ? "javascript:window.Html.getHtml(document.getElementsByTagName('iframe')[1].contentDocument.getElementsByTagName('iframe')[0].src);"
                                    : "javascript:window.Html.getSource(document.getElementsByTagName('video')[0].src);";
                            webView.loadUrl(js);
                        }
                        sniffTicks++;
                    } else {
                        resetLoading();
                    }
                });
    }

    /**
     * Rebuilds links with indexes from 35·page up to but not including 35·(page+1), so page 2
     * covers 70–104, and marks only the first link whose number equals selectedLink.
     */
    private void updateLinkPage() {
        links.clear();
        boolean choiceLink = false;
        for (int i = 0; i < media.getPlatform().get(0).getLinks().size(); i++) {
            if (linksPerPage * episodePage <= i && i < linksPerPage * (episodePage + 1)) {
                LinkBean link = media.getPlatform().get(0).getLinks().get(i);
                if (!choiceLink && link.getNumber().equals(selectedLink)) {
                    choiceLink = true;
                    link.setChoice(true);
                } else
                    link.setChoice(false);
                links.add(link);
            }
        }
        linkAdapter.notifyDataSetChanged();
    }

    /**
     * The status message is picked before devices is cleared so it can tell a lost device from
     * none; quotes are stripped from the name, so "\"Home\"" shows as Home.
     */
    public void refreshWifiStatus() {
        wifiName = WifiHelper.isWifiConnected(this);
        if (wifiName == null) {
            String msg = devices.size() > 0 ? "设备断开连接" : "暂无TV设备";
            castStatusText.setText(msg);
            castStatusText.setVisibility(View.GONE);
            devices.clear();
            wifiText.setText("WIFI未连接");
            wifiText.setTextColor(getResources().getColor(R.color.seafoam));
        } else {
            castStatusText.setVisibility(View.VISIBLE);
            wifiText.setText("WIFI：" + wifiName.replaceAll("\"", ""));
            wifiText.setTextColor(getResources().getColor(R.color.presDark));
            DlnaManager.getInstance().connect(TvMeiJuPlayerActivity.this, this);
        }
    }

    /**
     * choice is a position within the current page; one past the end falls back to 0, and page 1
     * with choice 3 gives linkIndex 38.
     */
    @Override
    public void onItemClick(int choice) {
        if (choice + 1 > links.size()) {
            choice = 0;
        }
        linkIndex = episodePage * linksPerPage + choice;
        sourceChoices.clear();
        sourceAdapter.notifyDataSetChanged();
        selectedLink = links.get(choice).getNumber();
        // Tapping the marked episode replays it without saving a record; any other tap marks it,
        // plays it and saves its number under "record_tv".
        if (links.get(choice).isChoice()) {
            playCurrentLink();
        } else {
            for (int i = 0; i < links.size(); i++) {
                LinkBean link = links.get(i);
                if (i == choice) {
                    link.setChoice(true);
                } else
                    link.setChoice(false);
            }
            linkAdapter.notifyDataSetChanged();
            playCurrentLink();
            RecordStore.saveShortRecord("record_tv", media.getTitle(), selectedLink);
        }
    }

    /**
     * A dropped DLNA connection changes nothing on screen here.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPlayEnded() {
    }

    // 投屏当前视频
    @Override
    public void onCastClick() {
        // Hidden because local playback stops here and the source goes to the selected renderer.
        playButton.setVisibility(View.GONE);
        // The local player is stopped and the current source is handed to DlnaManager.cast.
        Jzvd.releaseAllVideos();
        DlnaManager.getInstance().cast(currentUrl,currentTitle);
    }

    /**
     * Marks the tapped source, loads its page and restarts polling; useIframeMode keeps its
     * current value rather than being reset.
     */
    @Override
    public void onLinkClick(int choice) {
        if (choice + 1 > sourceChoices.size()) {
            choice = 0;
        }
        for (int i = 0; i < sourceChoices.size(); i++) {
            ChoiceBean source = sourceChoices.get(i);
            if (i == choice) {
                source.setChoice(true);
            } else
                source.setChoice(false);
        }
        sourceAdapter.notifyDataSetChanged();
        webView.loadUrl(sourceChoices.get(choice).getSource());
        startSniffing();
    }

    @Override
    public void onBackPressed() {
        // When Jzvd.backPress() returns true nothing more happens here. Otherwise two presses within 2000
        // ms are needed to finish, and super.onBackPressed is never called.
        if (Jzvd.backPress()) {
        } else {
                // The toast sets lastPlayTime, so a second press within 2000 ms finishes the
                // activity.
                if ((System.currentTimeMillis() - lastPlayTime) > 2000) {
                    Toast.makeText(TvMeiJuPlayerActivity.this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
                    lastPlayTime = System.currentTimeMillis();
                } else {
                    finish();
                }
        }
    }

    /**
     * Registers a renderer listener each time a DLNA connection comes up; each update replaces
     * devices with the MediaRenderer entries.
     */
    @Override
    public void onConnected() {
        RendererRegistryListener rendererRegistryListener = new RendererRegistryListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> devs) {
                new Handler().post(() -> {
                    devices.clear();
                    for (int i = 0; i < devs.size(); i++) {
                        DeviceInfo device = devs.get(i);
                        if (device.getDevice().getType().getType().equals("MediaRenderer"))
                            devices.add(devs.get(i));
                    }
                    if (devices.size() > 0) {
                        castStatusText.setText("检索到" + devices.size() + "个TV设备");
                        // The cast icon appears only if a source has already been played.
                        if (currentUrl != null)
                            castIcon.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        DlnaManager.getInstance().registerRendererListener(rendererRegistryListener);
    }

    /**
     * Only CONNECTED and DISCONNECTED Wi-Fi states trigger refreshWifiStatus; other states are
     * ignored.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (networkinfo.getDetailedState()) {
                    case CONNECTED://已连接
                    case DISCONNECTED:
                        refreshWifiStatus();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets Jzvd's static settings (landscape fullscreen, portrait normal, Wi-Fi tip off, system
     * media engine) and finishes at once when no "media" extra is present, leaving later fields
     * null.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_media);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);


        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
        Jzvd.setMediaInterface(new JZMediaSystem());

        progressBar = findViewById(R.id.webref_progress);
        fullscreenContainer = findViewById(R.id.fullscreen_id);
        media = (MsgBean) getIntent().getSerializableExtra("media");
        if (media == null) {
            finish();
            return;
        }
        initPage();
    }

    /**
     * Releases players, pending delays, the poll and the WebView; the null checks matter because
     * onCreate may finish before initPage runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            Jzvd.releaseAllVideos();
        }
        handler.removeCallbacksAndMessages(null);
        if (sniffTimer != null) sniffTimer.dispose();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }

        if (networkReceiver != null) {
            // networkReceiver is set only by initCastControls, so nothing is unregistered when
            // onCreate finished early.
            unregisterReceiver(networkReceiver);
        }
        DlnaManager.getInstance().release();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // DLNA playback is paused along with the local player whenever the activity leaves the
        // foreground.
        DlnaManager.getInstance().pause();
        if (videoPlayer!=null)Jzvd.goOnPlayOnPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer!=null)Jzvd.goOnPlayOnResume();
    }

    /**
     * position indexes devices, coming from the picker or 0 from the confirm dialog; the chosen
     * device is shown and handed to DlnaManager.
     */
    @Override
    public void onClick(int position) {
        castStatusText.setText(String.format("当前设备：%s",devices.get(position).getName()));
        DlnaManager.getInstance().selectDevice(TvMeiJuPlayerActivity.this,devices.get(position));
        if (devicePopup!=null && devicePopup.isShowing())
            devicePopup.dismiss();
    }

    @Override
    public void onFailed() {
        castStatusText.setText("设备连接断开");
    }

    /**
     * Page tab tap; out-of-range values fall back to page 0, then the visible links are rebuilt
     * for that page.
     */
    @Override
    public void onChoiceClick(int choice) {
        if (choice + 1 > pageChoices.size()) {
            choice = 0;
        }
        episodePage = choice;
        for (int i = 0; i < pageChoices.size(); i++) {
            ChoiceBean page = pageChoices.get(i);
            if (i == choice) {
                page.setChoice(true);
            } else
                page.setChoice(false);
        }
        pageAdapter.notifyDataSetChanged();
        updateLinkPage();
    }


    /**
     * Methods called by page script through window.Html; they run off the UI thread, so view work
     * is posted with runOnUiThread.
     */
    class JsBridge {
        @JavascriptInterface
        public void getHtml(final String iframeSrc) {
            // Non-http(s) values are ignored and the current poll keeps going.
            if (!isWebUrl(iframeSrc)) return;
            runOnUiThread(() -> {
                if (webView == null) return;
                webView.loadUrl(iframeSrc);
                startSniffing();
                // Switched after startSniffing restarts the timer; the first tick, a second later,
                // already asks for the video element.
                useIframeMode = false;
            });
        }

        @JavascriptInterface
        public void getSource(final String src) {
            // A source containing "blob:http" is not given to the player; the web page itself is
            // shown and polling stops instead.
            if (src.contains("blob:http")) {
                runOnUiThread(() -> {
                    webContainer.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.INVISIBLE);
                    playIcon.setVisibility(View.INVISIBLE);
                    videoPlayer.setVisibility(View.INVISIBLE);
                    if (sniffTimer == null) return;
                    if (sniffTimer != null && !sniffTimer.isDisposed()) {
                        sniffTimer.dispose();
                        sniffTimer = null;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                    }
                });
            } else {
                onSourceFound(src);
            }
        }
    }

    /**
     * Moves the page's fullscreen view into fullscreenContainer in landscape and immersive mode,
     * restores portrait on exit, and mirrors load progress on progressBar.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            customView = view;
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.addView(customView);
            fullscreenContainer.bringToFront();
            TvMeiJuPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            // Nothing to undo if no custom view was shown.
            if (customView == null) return;
            fullscreenContainer.removeView(customView);
            fullscreenContainer.setVisibility(View.GONE);
            TvMeiJuPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            TvMeiJuPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar hides; any lower value shows it with that progress.
            if (newProgress == 100) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        }
    }

}
