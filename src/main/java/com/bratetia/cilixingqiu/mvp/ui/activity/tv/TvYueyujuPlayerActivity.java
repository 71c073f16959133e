/*
 * Shows one show's episodes from a MsgBean passed in the intent. For the chosen episode it loads
 * the episode's page in a WebView and probes it with injected scripts to find a playable video
 * address, then plays that address in a JzvdStd player or casts it to a DLNA renderer on the same
 * Wi-Fi. Choosing a platform, page or episode goes through onPlatformClick, onChoiceClick and
 * onItemClick, which keep platformIndex, choiceIndex, linkIndex and lastLinkNumber in step and end
 * in playCurrentLink. playCurrentLink loads the link page in state PARSE_URL and starts a
 * two-second RxJava poll; the JsBridge callbacks switch to PARSE_VIDEO once an iframe address is
 * reported and hand the first video address to startPlayback. The views these steps touch are
 * looked up in initHeaderViews and initCastViews, so both run before any playback request, and a
 * watch record keyed by the show URL restores the last platform and episode on entry.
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
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.PlatformAdapter;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * Implements the adapters' click callbacks, the DLNA connection callbacks and the player's cast
 * callback, so this one activity instance is the listener for all of them.
 */
public class TvYueyujuPlayerActivity extends AppCompatActivity
        implements LinkAdapter.LinkClickListener, ChoiceNumberAdapter.OnChoiceClickListener, PlatformAdapter.OnPlatformClickListener, DeviceAdapter.OnDeviceClickListener, ConnectionListener, JzvdStd.OnJzvdListener {
    /**
     * Holds only the links of the current page; refreshLinks rebuilds it in place so linkAdapter,
     * which was built on this same list, sees the change.
     */
    List<LinkBean> links = new ArrayList<>();
    /**
     * One empty ChoiceBean per page of links; each bean carries only its selected flag.
     */
    List<ChoiceBean> choices;
    /**
     * Copy of the show's platform list in the same order, so an index here matches an index into
     * media.getPlatform().
     */
    List<PlatformBean> platforms;
    /**
     * Renderers found on the network, filtered to the MediaRenderer type; its size decides whether
     * the cast button shows and which picker opens.
     */
    List<DeviceInfo> devices = new ArrayList<>();
    LinkAdapter linkAdapter = new LinkAdapter(links);
    PlatformAdapter platformAdapter;
    ChoiceNumberAdapter choiceAdapter;

    FrameLayout fullscreenContainer;

    ProgressBar progressBar;
    ImageView castButton;
    TextView castStatusText;
    TextView wifiText;
    AVLoadingIndicatorView loadingView;
    LinearLayout controlBar;
    ImageView playButton;
    /**
     * The show passed in the intent; the screen finishes at once when it is missing.
     */
    MsgBean media;
    PopupWindow devicePopup;
    /**
     * Registered in initCastViews and unregistered in onDestroy.
     */
    WifiStateReceiver wifiReceiver;
    /**
     * Wi-Fi name from WifiHelper, or null when no Wi-Fi is connected; null makes the cast button
     * open the Wi-Fi dialog instead of a device picker.
     */
    String wifiName;
    /**
     * The page's full-screen view while fullscreenContainer is showing it.
     */
    View customView;
    /**
     * platformIndex points into the show's platforms and choiceIndex is the page shown. linkIndex
     * is the absolute index of the episode in the platform's full link list, not its position on
     * the page.
     */
    int platformIndex, choiceIndex, linkIndex;
    LinearLayout loadingLayout;
    ImageView coverImage;
    FrameLayout videoContainer;
    JzvdStd videoPlayer;
    int pageSize = 35;// 默认35个一页
    boolean descExpanded = false;
    /**
     * The address and title last handed to the player. The address also blocks a repeat setUp of
     * the same source and is what onCastClick sends to the renderer.
     */
    private String currentUrl, currentTitle;
    /**
     * Time of the first back press; startPlayback also reads it to hold back a video found within
     * 10 seconds of that press.
     */
    private long lastBackTime = 0;
    /**
     * Carries the delayed first load; onDestroy clears its pending callbacks.
     */
    Handler handler = new Handler();
    /**
     * Episode number of the chosen link, used to find that episode again on another page or
     * platform; empty means none has been chosen yet.
     */
    String lastLinkNumber = "";
    View headerView;
    WebView webView;
    /**
     * Goes up by 2 on each poll tick as a rough count of seconds; polling gives up once it passes
     * 16.
     */
    int pollCount;
    /**
     * The running poll. onVideoUrlFound reads null as already handled and ignores any later
     * address.
     */
    Disposable pollDisposable;
    /**
     * Holds PARSE_URL or PARSE_VIDEO; each JsBridge method acts only in its own state.
     */
    int loadState;
    // loading the link page and waiting for its iframe source
    final static int PARSE_URL = 301;
    // loading the iframe page and waiting for the video source
    final static int PARSE_VIDEO = 303;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_yueyuju_player);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // These player settings are static on Jzvd, so they apply to every player in the process:
        // landscape in full screen, portrait otherwise, and the Wi-Fi tip dialog marked as already
        // shown.
        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;

        Jzvd.setMediaInterface(new JZMediaSystem());
        progressBar = findViewById(R.id.content_progress_bar);
        fullscreenContainer = findViewById(R.id.fullscreen_container);

        media = (MsgBean) getIntent().getSerializableExtra("media");
        // Nothing on the screen can work without the show, so it closes before any view or
        // receiver is set up.
        if (media == null) {
            finish();
            return;
        }

        setupContent();
    }

    /**
     * Reached from the JavaScript bridge thread and moved to the UI thread because it touches
     * views and the poll. Accepting an address disposes the poll and sets it to null, so only the
     * first address of a probe round counts and the other scripts of that round are dropped.
     */
    private void onVideoUrlFound(String url) {
        runOnUiThread(() -> {
            if (pollDisposable == null)
                return;
            if (pollDisposable != null && !pollDisposable.isDisposed()) {
                pollDisposable.dispose();
                pollDisposable = null;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
            // The title joins the show title and the episode number with a full-width colon;
            // linkIndex is absolute, so it indexes the platform's full link list.
            startPlayback(media.getTitle() + "：" + media.getPlatform().get(platformIndex).getLinks().get(linkIndex).getNumber(), url);
        });
    }

    /**
     * Gives up on the current link: hides the loader, puts back the default cover and stops the
     * poll. The cover keeps its click listener, so tapping it retries through playCurrentLink.
     */
    private void stopLoading() {
        if (loadingView != null) {
            loadingView.smoothToHide();
        }

        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageResource(R.drawable.default_image);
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
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            Jzvd.releaseAllVideos();
        }
        // Drops the delayed first load if the screen closes within its one-second delay.
        handler.removeCallbacksAndMessages(null);
        // Stops the probe poll so no later tick touches views after close.
        if (pollDisposable != null) pollDisposable.dispose();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }

        // Pairs with the registration in initCastViews, which a missing media extra skips.
        if (wifiReceiver != null) unregisterReceiver(wifiReceiver);
        DlnaManager.getInstance()
                .release();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // DLNA and the local player are paused together; goOnPlayOnPause pauses the Jzvd player
        // that is playing.
        DlnaManager.getInstance()
                .pause();

        if (videoPlayer != null) {
            Jzvd.goOnPlayOnPause();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        if (videoPlayer != null) {
            Jzvd.goOnPlayOnResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Jzvd.backPress returns true when the player used the press itself, such as leaving full
        // screen, and then the activity stays.
        if (Jzvd.backPress()) return;

        // Two presses within 2000 ms close the screen. Presses at 0 ms and 1500 ms finish it,
        // while presses at 0 ms and 2500 ms show the hint again.
        if ((System.currentTimeMillis() - lastBackTime) > 2000) {
            Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private void setupContent() {
        // The favorite icon shows unless the screen was opened from the collection list, and it is
        // hidden once the show is already stored.
        ImageView favorite = DownloadUtils.bindTitleBar(this, findViewById(R.id.tv_toolbar), media.getTitle());

        if (!"collection".equals(getIntent().getStringExtra("collection")))
            favorite.setVisibility(VISIBLE);
        if (FavoriteManager.getInstance().isFavorite(media, FavoriteManager.CACHE_TYPE_PAGE)) {
            favorite.setImageDrawable(getResources().getDrawable(R.drawable.playerabc_favorite_checked));
            favorite.setVisibility(INVISIBLE);
        } else
            favorite.setImageDrawable(getResources().getDrawable(R.drawable.playerabc_favorite_border));

        // Tapping stores the show with tv type yueyuju and hides the icon, so it cannot be added
        // twice from this screen.
        favorite.setOnClickListener(v -> {
            media.setTvType("yueyuju");
            FavoriteManager.getInstance().addFavorite(media, FavoriteManager.CACHE_TYPE_PAGE);
            favorite.setVisibility(INVISIBLE);
            Toast.makeText(MyApplication.getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
        });

        MediaViewHelper.setupGridList(findViewById(R.id.list), findViewById(R.id.refresh_footer), linkAdapter, this, 7);
        RecyclerView recyclerView = findViewById(R.id.list);
        // The list's layout params are replaced with SmartRefreshLayout params to add 20-pixel
        // side margins, which expects the list to sit inside a SmartRefreshLayout.
        SmartRefreshLayout.LayoutParams layoutParams = new SmartRefreshLayout.LayoutParams(recyclerView.getLayoutParams());
        layoutParams.setMargins(20, 0, 20, 0);
        recyclerView.setLayoutParams(layoutParams);

        // initHeaderViews must run first: it creates the views that startPlayback and the cast
        // code use, and it adds the header to linkAdapter.
        initHeaderViews();
        initCastViews();


        // The record saved in onItemClick restores the platform and episode number; without one,
        // the first platform and its first link are used.
        RecordBean tvRecord = RecordStore.getRecord("record_tv", media.getUrl());
        if (tvRecord != null) {
            platformIndex = tvRecord.getPlatformPosition();
            lastLinkNumber = tvRecord.getNum();
        }
        // Needs the platform to have at least one link. findLinkPage maps a saved number to its
        // page, so a saved episode at index 40 gives page 1.
        if ("".equals(lastLinkNumber)) {
            lastLinkNumber = media.getPlatform().get(platformIndex).getLinks().get(0).getNumber();
            choiceIndex = 0;
        } else
            choiceIndex = findLinkPage(lastLinkNumber, media.getPlatform().get(platformIndex).getLinks());
        linkAdapter.notifyDataSetChanged();
        refreshChoices();
        // onPlatformClick rebuilds the pages, calls onChoiceClick and starts a load, and
        // onChoiceClick then selects the restored page again. The delayed call runs
        // playCurrentLink once more a second later, which disposes the first poll and loads the
        // link afresh.
        onPlatformClick(platformIndex);
        onChoiceClick(choiceIndex);
        handler.postDelayed(TvYueyujuPlayerActivity.this::playCurrentLink, 1000);
    }

    /**
     * Sets up the casting bar and starts watching Wi-Fi by registering wifiReceiver, which
     * onDestroy unregisters.
     */
    private void initCastViews() {
        controlBar = findViewById(R.id.dlna_bar);
        controlBar.setVisibility(VISIBLE);

        playButton = findViewById(R.id.bt_play);
        // Both buttons stay hidden until startPlayback has a video; after that the play button
        // opens the player in full screen.
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(v -> videoPlayer.fullscreenButton.performClick());

        wifiText = findViewById(R.id.tv_net);
        castStatusText = findViewById(R.id.tv_device_status);

        castButton = findViewById(R.id.bt_right);
        castButton.setVisibility(View.GONE);
        // Without Wi-Fi the tap opens the Wi-Fi dialog. With exactly one renderer it opens a
        // confirm dialog, with more it opens a picker popup, and with none it does nothing.
        castButton.setOnClickListener(view -> {
            if (wifiName == null) {
                WifiHelper.showWifiDialog(this);
            } else {
                if (devices.size() == 1) {
                    showTvDialog();
                } else if (devices.size() > 1) {
                    showDevicePopup();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, filter);
        // refreshWifiState already asks DlnaManager to connect when Wi-Fi is up, and the check
        // below asks once more.
        refreshWifiState();

        if (wifiName != null)
            DlnaManager.getInstance()
                    .connect(this, this);
    }

    /**
     * Builds the list header with the show details, the player area and the platform and page
     * pickers, then attaches it to linkAdapter so it scrolls with the link grid.
     */
    private void initHeaderViews() {
        headerView = LayoutInflater.from(this).inflate(R.layout.fragment_header_tv, null, false);

        headerView.findViewById(R.id.iv_preview).setOnClickListener(v -> {
            headerView.findViewById(R.id.preview).setVisibility(GONE);
        });

        headerView.findViewById(R.id.tv_score).setVisibility(GONE);
        headerView.findViewById(R.id.tv_score_area).setVisibility(VISIBLE);

        TextView tv_pub = headerView.findViewById(R.id.tv_pub);
        tv_pub.setText(media.getSubtitle());
        tv_pub.setVisibility(VISIBLE);
        TextView tv_year = headerView.findViewById(R.id.tv_year);
        tv_year.setText(media.getNumber());
        tv_year.setVisibility(VISIBLE);
        TextView tv_area = headerView.findViewById(R.id.tv_area);
        tv_area.setText(media.getArea());
        TextView tv_star = headerView.findViewById(R.id.tv_star);
        // The actor line is hidden when the text is null or empty.
        if (media.getActor() == null || media.getActor().equals("")) {
            tv_star.setVisibility(GONE);
        } else {
            tv_star.setText(media.getActor());
        }
        // The description starts at three lines. Tapping its layout toggles between three lines
        // and no limit, and tapping the tag toggles whether that layout shows at all.
        final TextView desc = headerView.findViewById(R.id.tv_desc);
        desc.setText(media.getBrief());
        final LinearLayout descLayout = headerView.findViewById(R.id.tv_desc_doctor);
        descLayout.setVisibility(GONE);
        descLayout.setOnClickListener(v -> {
            if (descExpanded) {
                desc.setMaxLines(3);
                descExpanded = false;
            } else {
                desc.setMaxLines(Integer.MAX_VALUE);
                descExpanded = true;
            }
        });
        desc.setMaxLines(3);
        headerView.findViewById(R.id.tv_desc_tag).setOnClickListener(v -> {
            descLayout.setVisibility(descLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
        });

        loadingView = headerView.findViewById(R.id.avi);
        loadingLayout = headerView.findViewById(R.id.loading_layout);

        // The activity listens to the player so the player's cast action reaches onCastClick.
        videoPlayer = headerView.findViewById(R.id.jz_video);
        videoPlayer.setOnJzvdListener(this);
        videoContainer = headerView.findViewById(R.id.container);

        coverImage = headerView.findViewById(R.id.iv_cover);
        // The cover also serves as the retry button after stopLoading.
        coverImage.setOnClickListener(v -> playCurrentLink());

        platforms = new ArrayList<>(media.getPlatform());
        platformAdapter = new PlatformAdapter(platforms);
        MediaViewHelper.setupHorizontalPlatformList(headerView.findViewById(R.id.list_platform), platformAdapter, this);

        choices = new ArrayList<>();
        choiceAdapter = new ChoiceNumberAdapter(choices);
        MediaViewHelper.setupHorizontalChoiceList(headerView.findViewById(R.id.list_choice), choiceAdapter, this);

        SiteAdManager.getInstance().bindAdView(headerView, "ad.media");

        linkAdapter.addHeaderView(headerView);
    }

    /**
     * Starts finding the video for linkIndex on platformIndex. It releases any playing video,
     * clears currentUrl so the same source can be set up again, loads the link page in the WebView
     * and starts polling for the page's iframe address.
     */
    private void playCurrentLink() {
        loadState = PARSE_URL;
        if (castButton != null) {
            castButton.setVisibility(View.GONE);
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }

        Jzvd.releaseAllVideos();
        // A new request plays even right after a back press, and replays a released source.
        lastBackTime = 0;
        currentUrl = null;
        initWebView();
        webView.loadUrl("");
        webView.loadUrl(media.getPlatform().get(platformIndex).getLinks().get(linkIndex).getUrl());
        startUrlPolling();
    }

    /**
     * Shows the player for a found address unless that address is a placeholder, a back press
     * happened in the last 10 seconds, or the same address is already set up.
     */
    private void startPlayback(String title, String url) {
        loadingView.hide();
        loadingLayout.setVisibility(INVISIBLE);
        coverImage.setVisibility(INVISIBLE);
        videoPlayer.setVisibility(VISIBLE);
        videoContainer.setVisibility(INVISIBLE);

        // An address containing 404.mp4, or equal to the one fixed address here, is treated as no
        // video: the default cover returns and nothing plays.
        if (url.toLowerCase().contains("404.mp4") || (url.equals("http://quan.qq.com/video/1098_82c8ac4d26338fc8882bc243f89a31e5"))) {
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageResource(R.drawable.default_image);
            videoPlayer.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // A back press in the last 10 seconds drops this address and moves the window forward. A
        // press at 0 s drops an address found at 4 s, and the window then lasts until 14 s.
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastBackTime < 10 * 1000) {
            lastBackTime = currentTimeMillis;
            return;
        }

        if (url.equals(currentUrl))
            return;
        currentUrl = url;
        currentTitle = title;
        // setUp with screen type 0 followed by a start-button click starts playback at once.
        videoPlayer.setUp(url, title, 0);
        videoPlayer.startButton.performClick();
        if (playButton != null) {
            playButton.setVisibility(VISIBLE);
        }
        // The cast button shows only when a renderer is already known; otherwise onConnected shows
        // it later.
        if (devices.size() > 0) {
            if (castButton != null) {
                castButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the WebView once, inside videoContainer, and reuses it for every later load until
     * onDestroy. The bridge name Html is the one the injected scripts call as window.Html.
     */
    private void initWebView() {
        if (webView == null) {
            webView = WebViewHelper.createWebView(MyApplication.getContext(), videoContainer);
            webView.addJavascriptInterface(new JsBridge(), "Html");
            webView.getSettings().setSupportZoom(false);
            webView.setWebChromeClient(new CustomWebChromeClient());
        }
    }

    /**
     * Makes one page per 35 links plus one for any remainder. With 80 links, 80 / 35 gives 2 full
     * pages and a remainder of 10, so 3 pages; 70 links give exactly 2, and an empty link list
     * gives none.
     */
    private void refreshChoices() {
        choices.clear();
        int count = media.getPlatform().get(platformIndex).getLinks().size() / pageSize;
        for (int j = 0; j < count; j++) {
            choices.add(new ChoiceBean());
        }
        if (media.getPlatform().get(platformIndex).getLinks().size() % pageSize != 0) {
            choices.add(new ChoiceBean());
        }
        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Confirm dialog for the single renderer; confirming goes through onClick(0), the same path as
     * picking from the popup.
     */
    private void showTvDialog() {
        View content = LayoutInflater.from(this).
                inflate(R.layout.dialog_tv, null);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();
        dialog.setView(content);
        ((TextView) content.findViewById(R.id.tv_title)).setText("连接TV设备播放");
        ((TextView) content.findViewById(R.id.tv_name)).setText(devices.get(0).getName());
        TextView cancel = content.findViewById(R.id.tv_cancel);
        TextView confirm = content.findViewById(R.id.tv_confirm);
        cancel.setOnClickListener(view -> dialog.dismiss());
        confirm.setOnClickListener(view -> {
            onClick(0);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Lists all renderers in a full-screen popup anchored at the bottom that slides up from below
     * over 200 ms; tapping a device calls onClick.
     */
    private void showDevicePopup() {
        View content = LayoutInflater.from(this).
                inflate(R.layout.popup_device, null);
        devicePopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        devicePopup.setOnDismissListener(devicePopup::dismiss);
        devicePopup.setBackgroundDrawable(new BitmapDrawable());
        devicePopup.setFocusable(true);
        devicePopup.setOutsideTouchable(true);

        Animation enter = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0);
        enter.setInterpolator(new AccelerateInterpolator());
        enter.setDuration(200);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        RecyclerView list = content.findViewById(R.id.list);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setLayoutManager(manager);
        DeviceAdapter deviceAdapter = new DeviceAdapter(devices);
        deviceAdapter.setListener(this);
        list.setAdapter(deviceAdapter);

        deviceAdapter.notifyDataSetChanged();

        content.findViewById(R.id.tv_cancel).setOnClickListener(view -> devicePopup.dismiss());
        if (devicePopup.isShowing()) {
            devicePopup.dismiss();
        }
        devicePopup.showAtLocation((View) findViewById(R.id.container_view), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        content.startAnimation(enter);
    }

    // taps the view at the horizontal center, one eighth of the screen height from the top
    private void clickCenter(View view) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        long downTime = SystemClock.uptimeMillis();
        // The screen size is used as view coordinates, so on a 1080 by 1920 display the tap lands
        // at (540, 240). The up event is stamped 1000 ms after the down event.
        MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
                MotionEvent.ACTION_DOWN, screenWidth / 2, screenHeight / 8, 0);
        MotionEvent upEvent = MotionEvent.obtain(downTime + 1000, downTime + 1000,
                MotionEvent.ACTION_UP, screenWidth / 2, screenHeight / 8, 0);
        view.onTouchEvent(downEvent);
        view.onTouchEvent(upEvent);
        // Both events came from MotionEvent.obtain's pool and are returned to it after dispatch.
        downEvent.recycle();
        upEvent.recycle();
    }

    /**
     * Shows the loading state and restarts the probe poll from zero. It runs for every new link
     * and again when the iframe page is loaded in PARSE_VIDEO.
     */
    private void startUrlPolling() {
        loadingView.smoothToShow();
        loadingLayout.setVisibility(View.VISIBLE);
        coverImage.setVisibility(INVISIBLE);
        coverImage.setImageDrawable(getResources().getDrawable(R.drawable.yueyuju_loading));
        videoPlayer.setVisibility(INVISIBLE);
        videoContainer.setVisibility(INVISIBLE);

        pollCount = 0;

        // Any earlier poll is disposed first, so only one poll runs at a time.
        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
            pollDisposable = null;
        }

        // The first tick comes after 2 seconds, and ticks are handled on the main thread, where
        // the WebView must be driven.
        pollDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // pollCount is 0, 2 and so on up to 16 on the probing ticks, so nine rounds
                    // run over about 18 seconds. The tenth tick, near 20 seconds, finds 18 and
                    // calls stopLoading.
                    if (pollCount <= 16) {
                        if (webView != null) {
                            // Each script reads the src of the first video element and passes it
                            // to window.Html.getSource. js01 reads it in the page itself, js02 to
                            // js05 reach through one to four nested iframes via contentDocument,
                            // and js06 to js09 reach through one to four via
                            // contentWindow.document; a path that does not exist throws in the
                            // page and reports nothing.
                            String videoTag = "video";
                            String iframeTag = "iframe";
                            String js01 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].src);";
                            String js02 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].src);";
                            String js03 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].contentDocument.getElementsByTagName('%s')[0].src);";
                            String js04 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].contentDocument.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].src);";
                            String js05 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].contentDocument.getElementsByTagName('%s')[0].contentDocument."
                                    + "getElementsByTagName('%s')[0].contentDocument.getElementsByTagName('%s')[0].src);";
                            String js06 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentWindow."
                                    + "document.getElementsByTagName('%s')[0].src);";
                            String js07 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentWindow."
                                    + "document.getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].src);";
                            String js08 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentWindow."
                                    + "document.getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].src);";
                            String js09 = "javascript:window.Html.getSource(document.getElementsByTagName('%s')[0].contentWindow."
                                    + "document.getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].contentWindow.document."
                                    + "getElementsByTagName('%s')[0].src);";
                            // js10 reports the first iframe's own src to getSrc, which acts only
                            // in PARSE_URL.
                            String js10 = "javascript:window.Html.getSrc(document.getElementsByTagName('%s')[0].src);";

                            // All ten scripts run every round whatever the state; each bridge
                            // method ignores results meant for the other state.
                            webView.loadUrl(String.format(js01, videoTag));
                            webView.loadUrl(String.format(js02, iframeTag, videoTag));
                            webView.loadUrl(String.format(js03, iframeTag, iframeTag, videoTag));
                            webView.loadUrl(String.format(js04, iframeTag, iframeTag, iframeTag, videoTag));
                            webView.loadUrl(String.format(js05, iframeTag, iframeTag, iframeTag, iframeTag, videoTag));

                            webView.loadUrl(String.format(js06, iframeTag, videoTag));
                            webView.loadUrl(String.format(js07, iframeTag, iframeTag, videoTag));
                            webView.loadUrl(String.format(js08, iframeTag, iframeTag, iframeTag, videoTag));
                            webView.loadUrl(String.format(js09, iframeTag, iframeTag, iframeTag, iframeTag, videoTag));
                            webView.loadUrl(String.format(js10, iframeTag));
                        }
                        pollCount += 2;
                    } else
                        stopLoading();
                });
    }

    //-----------------  Listener ---------------------//

    @Override
    public void onConnected() {
        // Once connected, listens for renderer updates and rebuilds devices from each update,
        // keeping only MediaRenderer devices. The cast button appears when a video is already set
        // up.
        RendererRegistryListener listener = new RendererRegistryListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> deviceInfos) {
                new Handler().post(() -> {
                    devices.clear();
                    for (int i = 0; i < deviceInfos.size(); i++) {
                        if (deviceInfos.get(i).getDevice().getType().getType().equals("MediaRenderer")) {
                            devices.add(deviceInfos.get(i));
                        }
                    }

                    // When no renderer is found, the status text keeps its earlier value.
                    if (devices.size() > 0) {
                        castStatusText.setText("检索到" + devices.size() + "个TV设备");
                        if (currentUrl != null) castButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        DlnaManager.getInstance()
                .registerRendererListener(listener);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPlayEnded() {
    }

    // 投屏当前视频
    @Override
    public void onCastClick() {
        // Local playback and its full-screen button go away before the current address and title
        // are sent to the selected renderer.
        playButton.setVisibility(GONE);
        Jzvd.releaseAllVideos();
        DlnaManager.getInstance().cast(currentUrl, currentTitle);
    }

    @Override
    public void onFailed() {
        castStatusText.setText("设备连接断开");
    }

    @Override
    public void onItemClick(int position) {
        // The position is within the current page, and a position past its end falls back to 0.
        // The absolute index adds the page offset, so page 1 and position 4 give 35 + 4 = 39.
        if (position + 1 > links.size())
            position = 0;
        linkIndex = choiceIndex * pageSize + position;
        lastLinkNumber = links.get(position).getNumber();
        // Tapping the link that is already chosen reloads it without changing the selection or the
        // saved record.
        if (links.get(position).isChoice()) {
            playCurrentLink();
            return;
        }

        for (int i = 0; i < links.size(); i++) {
            LinkBean link = links.get(i);
            if (i == position)
                link.setChoice(true);
            else
                link.setChoice(false);
        }
        linkAdapter.notifyDataSetChanged();
        playCurrentLink();
        // The record keeps the platform, the absolute index and the episode number, which
        // setupContent reads back.
        RecordStore.saveRecord("record_tv", media.getUrl(), platformIndex, linkIndex, lastLinkNumber);
    }

    @Override
    public void onLinkClick(int position) {
    }

    @Override
    public void onPlatformClick(int position) {
        // A show with no platforms leaves the screen unchanged.
        if (platforms.size() == 0)
            return;
        if (position + 1 > platforms.size())
            position = 0;
        platformIndex = position;

        for (int i = 0; i < platforms.size(); i++) {
            if (i == position)
                platforms.get(i).setChoice(true);
            else
                platforms.get(i).setChoice(false);
        }
        platformAdapter.notifyDataSetChanged();
        // Pages are rebuilt for the new platform, and onChoiceClick falls back to page 0 when the
        // kept choiceIndex is past the new platform's last page.
        refreshChoices();
        onChoiceClick(choiceIndex);
        // The episode stays when this line has it on the page; else the page's first link plays.
        linkIndex = choiceIndex * pageSize;
        refreshLinks();
        playCurrentLink();
    }

    /**
     * Returns the page of the last link whose number matches, or page 0 when none matches. A match
     * at index 70 gives 70 / 35 = 2.
     */
    public int findLinkPage(String lastLinkNumber, List<LinkBean> links) {
        int index = 0;
        for (int i = 0; i < links.size(); i++) {
            LinkBean link = links.get(i);
            if (lastLinkNumber.equals(link.getNumber())) {
                index = i;
            }
        }
        return index / pageSize;
    }

    @Override
    public void onChoiceClick(int position) {
        // A page past the end falls back to page 0.
        if (position + 1 > choices.size())
            position = 0;
        choiceIndex = position;

        for (int i = 0; i < choices.size(); i++) {
            ChoiceBean choice = choices.get(i);
            if (i == position)
                choice.setChoice(true);
            else
                choice.setChoice(false);
        }
        choiceAdapter.notifyDataSetChanged();
        refreshLinks();
    }

    /**
     * Copies the page's window of links, from index 35 * choiceIndex up to but not including 35 *
     * (choiceIndex + 1), which is 35 to 69 for page 1. The first link whose number equals
     * lastLinkNumber is marked chosen and sets linkIndex; later links with the same number stay
     * unmarked, and linkIndex keeps its old value when the page has no match.
     */
    private void refreshLinks() {
        links.clear();
        boolean matched = false;
        for (int i = 0; i < media.getPlatform().get(platformIndex).getLinks().size(); i++) {
            if (i >= (pageSize * choiceIndex) && i < (pageSize * (choiceIndex + 1))) {
                LinkBean item = media.getPlatform().get(platformIndex).getLinks().get(i);
                if (!matched && lastLinkNumber.equals(item.getNumber())) {
                    matched = true;
                    linkIndex = i;
                    item.setChoice(true);
                } else {
                    item.setChoice(false);
                }
                links.add(item);
            }
        }

        linkAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a page element's full-screen view over the screen in landscape, and restores portrait
     * and the system bars when that view ends.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            customView = view;
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.addView(customView);
            fullscreenContainer.bringToFront();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            fullscreenContainer.removeView(customView);
            fullscreenContainer.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At full load the progress bar hides. In PARSE_VIDEO the overlays then hide after 1
            // second, and after 2 seconds the WebView itself shows and gets a synthetic tap
            // through clickCenter.
            if (newProgress == 100) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadState == PARSE_VIDEO) {
                    new Handler().postDelayed(() -> {
                        loadingLayout.setVisibility(INVISIBLE);
                        coverImage.setVisibility(INVISIBLE);
                        videoPlayer.setVisibility(INVISIBLE);
                    }, 1000);

                    new Handler().postDelayed(() -> {
                        videoContainer.setVisibility(VISIBLE);
                        // Guards the 2-second step in case onDestroy has already cleared the
                        // WebView.
                        if (webView != null) {
                            clickCenter(webView);
                        }
                    }, 2000);
                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        }
    }

    @Override
    public void onClick(int index) {
        // Shows the chosen renderer's name, selects that renderer in DlnaManager and closes the
        // popup if it is open.
        castStatusText.setText(String.format("当前设备：%s", devices.get(index).getName()));
        DlnaManager.getInstance()
                .selectDevice(this, devices.get(index));
        if (devicePopup != null && devicePopup.isShowing())
            devicePopup.dismiss();
    }

    /**
     * Reacts to Wi-Fi network state broadcasts. Only the CONNECTED and DISCONNECTED detailed
     * states refresh the cast bar, and intermediate states are ignored.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (netInfo.getDetailedState()) {
                    case CONNECTED:
                    case DISCONNECTED:
                        refreshWifiState();
                        break;
                }
            }
        }
    }

    /**
     * Reads the Wi-Fi name and updates the bar. Without Wi-Fi it clears devices and hides the
     * status line; with Wi-Fi it shows the name and asks DlnaManager to connect on every call.
     */
    public void refreshWifiState() {
        wifiName = WifiHelper.isWifiConnected(this);
        if (wifiName == null) {
            // Checked before devices is cleared, so the text tells whether renderers had been
            // known.
            if (devices.size() > 0) {
                castStatusText.setText("设备断开连接");
            } else {
                castStatusText.setText("暂无TV设备");
            }
            castStatusText.setVisibility(GONE);
            devices.clear();

            wifiText.setText("WIFI未连接");
            wifiText.setTextColor(getResources().getColor(R.color.grey_semi_transparent));
        } else {
            castStatusText.setVisibility(VISIBLE);
            // A name wrapped in double quotes is shown without them.
            wifiText.setText("WIFI：" + wifiName.replaceAll("\"", ""));
            wifiText.setTextColor(getResources().getColor(R.color.main_color));
            DlnaManager.getInstance()
                    .connect(this, this);
        }
    }

    /**
     * Holds the methods the injected scripts call as window.Html. WebView calls them on its own
     * background thread, so any view or poll work is posted to the UI thread.
     */
    class JsBridge {
        @JavascriptInterface
        public void getSource(String url) {
            if (loadState == PARSE_VIDEO) {
                if (!url.startsWith("http")) {
                    return;
                }
                String videoUrl = url.replaceAll("https", "http");
                if (videoUrl.contains("mp4") || videoUrl.contains("m3u8")) {
                    Log.i("response", "video : " + videoUrl);
                    onVideoUrlFound(videoUrl);
                }
            }
        }

        @JavascriptInterface
        public void getSrc(String iframeSrc) {
            // Acts in PARSE_URL only. An http or https iframe address stops the current poll,
            // switches to PARSE_VIDEO and loads that address in the same WebView.
            if (loadState == PARSE_URL) {
                if (!isWebUrl(iframeSrc)) {
                    return;
                }
                runOnUiThread(() -> {
                    // The screen may have closed before this runs.
                    if (webView == null) return;
                    if (pollDisposable != null && !pollDisposable.isDisposed()) {
                        pollDisposable.dispose();
                        pollDisposable = null;
                    }

                    loadState = PARSE_VIDEO;
                    webView.loadUrl("");
                    webView.loadUrl(iframeSrc);
                    // The frame's page is probed for its video from here on.
                    startUrlPolling();
                });
            }
        }

        /**
         * True only for a non-null string whose scheme, after trimming, is http or https in any
         * letter case.
         */
        private boolean isWebUrl(String url) {
            if (url == null) {
                return false;
            }
            String scheme = Uri.parse(url.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
    }
}
