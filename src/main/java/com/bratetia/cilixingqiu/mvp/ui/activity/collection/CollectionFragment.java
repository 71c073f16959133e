/*
 * Lists saved favorites in a three-column grid and opens them. initData fills items from
 * FavoriteManager, media entries first. A tap on a media entry starts MediaActivity at once, while
 * a page entry is loaded into a WebView made on demand. startPolling then injects a script every
 * two seconds that hands the page HTML to HtmlSourceBridge, which parses it by the entry's tvType
 * and, once a parse yields a platform, starts the matching player activity. items, selectedIndex,
 * pollCount, webView and pollSubscription are shared by these steps, stopLoading ends a load, and
 * initData needs initView to have set rootView first.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.collection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.se_bastiaan.torrentstream.utils.ThreadUtils;
import com.jess.arms.base.BaseFragment;
import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.data.FavoriteManager;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.bratetia.cilixingqiu.contract.LoadView;
import com.bratetia.cilixingqiu.di.DaggerViewComponent;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.mvp.presenter.NewPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.MsgImageAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvHanJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvMeiJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvRiJuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.TvYueyujuPlayerActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.MediaActivity;
import com.bratetia.cilixingqiu.parser.hanjutv.HanjutvParser;
import com.bratetia.cilixingqiu.parser.hanjutv.MeijuttSiteParser;
import com.bratetia.cilixingqiu.parser.hanjutv.PageParser;
import com.bratetia.cilixingqiu.parser.hanjutv.RijutvSiteParser;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;

public class CollectionFragment extends BaseFragment<NewPresenter> implements LoadView, MsgImageAdapter.MsgImageClickListener {
    RefreshLayout refreshLayout;
    Activity activity;
    ProgressBar progressBar;
    /**
     * Backing list for adapter, which is built over this same instance, so edits here followed by
     * notifyDataSetChanged redraw the grid.
     */
    List<MsgBean> items = new ArrayList<>();
    MsgImageAdapter adapter = new MsgImageAdapter(items);
    ImageView emptyImage;
    WebView webView;
    /**
     * Grows by 2 on each two-second tick, so it tracks the seconds since polling began;
     * startPolling resets it to 0 and HtmlSourceBridge reads it.
     */
    int pollCount;
    /**
     * The running poll timer, or null; disposing it before a new one is made keeps at most one
     * timer alive.
     */
    Disposable pollSubscription;
    /**
     * Index into items of the entry being opened; the bridge reads it on every poll, so deleting
     * an earlier entry has to shift it.
     */
    int selectedIndex;
    LinearLayout backgroundLayout;
    RecyclerView recyclerView;
    private View rootView;


    /**
     * Returns the selected favorite's type field. The rijutv and hanjutv parsers
     * receive it as their first argument, and it is copied into the parsed bean's type.
     * selectedIndex must be a valid index into items.
     */
    private String getSelectedType() {
        return items.get(selectedIndex).getType();
    }

    /**
     * Without a network it ends any current load and shows a toast; otherwise it loads the
     * selected entry's URL and starts the polling that later reads the page back.
     */
    private void loadCurrentPage() {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            ensureWebView();
            webView.loadUrl(items.get(selectedIndex).getUrl());
            startPolling();
        }
    }

    private void ensureWebView() {
        if (webView == null) {
            // The WebView is created lazily inside the container view and kept until stopLoading
            // destroys it, so the next load after that makes a fresh one.
            webView = WebViewHelper.createWebView(MyApplication.getContext(), rootView.findViewById(R.id.container));
            // The name Html is what the poll script calls as window.Html.getSource.
            webView.addJavascriptInterface(new HtmlSourceBridge(), "Html");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    super.onProgressChanged(webView, newProgress);
                    // Progress 100 hides and resets the bar; any lower value shows the bar at that
                    // value.
                    if (newProgress == 100) {
                        CollectionFragment.this.hideProgress();
                    } else {
                        CollectionFragment.this.showProgress(newProgress);
                    }
                }
            });
        }
    }

    private void startPolling() {
        pollCount = 0;
        // Disposing an earlier timer keeps a second tap from leaving two timers injecting the
        // script.
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        // Ticks are delivered on the main thread, where the WebView calls inside them are made.
        pollSubscription = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(interval -> {
                    // Trace: ticks at 2s, 4s and so on see pollCount 0, 2, up to 18 and inject the
                    // script, ten times in all; the eleventh tick sees 20 and calls stopLoading,
                    // about 22 seconds after the start.
                    if (pollCount > 18) {
                        stopLoading();
                        return;
                    }
                    // Read into a local so that a WebView already torn down by stopLoading is
                    // skipped rather than called.
                    WebView wv = webView;
                    if (wv != null) {
                        wv.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                    }
                    pollCount += 2;
                });
    }

    /**
     * Tears down each part of a load in turn: timer, WebView, refresh indicators and progress bar.
     * All steps but the last check for null, so a second call after a load has ended only re-hides
     * the bar.
     */
    public void stopLoading() {
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        hideProgress();
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        // Resetting to 0 keeps the next load from first showing the old value.
        progressBar.setProgress(0);
    }

    public void showProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    public void onItemClick(int position) {
        // Stored before the network check, so even a tap that fails changes which entry the bridge
        // reads.
        selectedIndex = position;

        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
        } else if (FavoriteManager.CACHE_TYPE_MEDIA.equals(items.get(position).getCacheType())) {
            Intent intent = new Intent(getContext(), MediaActivity.class);
            intent.putExtra("collection", "collection");
            intent.putExtra("media", items.get(position));
            startActivity(intent);
        } else {
            loadCurrentPage();
        }
    }

    @Override
    public void onItemLongClick(int position) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.confirm_bookmark_delete_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.alertDialog).create();
        dialog.setView(dialogView);

        TextView titleView = dialogView.findViewById(R.id.title);
        titleView.setText(R.string.confirm_bookmark_delete);

        TextView itemTitleView = dialogView.findViewById(R.id.confirm_item_title);
        itemTitleView.setText(items.get(position).getTitle());

        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView delete = dialogView.findViewById(R.id.delete);
        cancel.setOnClickListener(view -> dialog.dismiss());
        delete.setOnClickListener(view -> {
            // Storage removal uses the list entry, so it must happen before the entry is removed
            // from items below.
            FavoriteManager.getInstance().removeFavorite(items.get(position), items.get(position).getCacheType());
            // selectedIndex keeps pointing at the page being read; that page itself stops loading.
            if (position == selectedIndex) {
                stopLoading();
            } else if (position < selectedIndex) {
                selectedIndex--;
            }
            items.remove(position);
            if (items.size() == 0) {
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.INVISIBLE);
            }
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }


    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        progressBar = rootView.findViewById(R.id.progressBar1);
        recyclerView = rootView.findViewById(R.id.msg_recycler_view);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        emptyImage = rootView.findViewById(R.id.empty_image);
        backgroundLayout = rootView.findViewById(R.id.background);
        backgroundLayout.setBackground(MyApplication.getContext().getResources().getDrawable(R.mipmap.item_background));
        emptyImage.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.mipmap.empty));
        emptyImage.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.night_transparent));
        activity = this.getActivity();
        // The recycler's params are rebuilt as SmartRefreshLayout params to give it 12-pixel side
        // margins.
        ViewGroup.MarginLayoutParams params = new SmartRefreshLayout.LayoutParams(recyclerView.getLayoutParams());
        params.setMargins(12, 0, 12, 0);
        recyclerView.setLayoutParams(params);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh and load-more are both off; the list changes only through initData and
        // deletions.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        adapter.setListener(this);
        //刷新控件初始化完毕
        View empty = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null, false);
        adapter.removeAllFooterView(); // initData runs again on each return to the tab: one footer only
        adapter.addFooterView(empty);
        // The list is rebuilt from FavoriteManager each time initData runs. Clearing first keeps a second
        // run from duplicating entries.
        items.clear();
        // Media entries come first and page entries after them, so grid positions follow that
        // order.
        items.addAll(FavoriteManager.getInstance().getFavorites(FavoriteManager.CACHE_TYPE_MEDIA));
        items.addAll(FavoriteManager.getInstance().getFavorites(FavoriteManager.CACHE_TYPE_PAGE));
        if (items.size() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Stopping first disposes the timer and destroys the WebView before the fragment goes
        // away.
        stopLoading();
        super.onDestroy();
    }


    @Override
    public void setupFragmentComponent(@NonNull AppComponent appComponent) {
        // Injects the presenter through the Dagger component, with this fragment passed to
        // viewModule.
        DaggerViewComponent
                .builder()
                .appComponent(appComponent)
                .viewModule(this)
                .build()
                .inject(this);
    }


    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup group, @Nullable Bundle bundle) {
        // The root view is inflated once and reused, so the views initData looks up stay the same
        // across calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_activity_layout, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can have only one parent, so the reused root is detached from its old one before
        // being returned.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Receives the page HTML from the injected script. Its method runs on the WebView's JavaScript
     * thread, not the main thread, so stopLoading is posted to the UI thread.
     */
    class HtmlSourceBridge {

        @JavascriptInterface
        public void getSource(String html) {
            // Results are acted on only once pollCount exceeds 1, that is after the first tick's
            // increment has run.
            if (pollCount > 1) {
                MsgBean mediaBean = new MsgBean();
                // The entry's tvType picks the parser; the rijutv and hanjutv parsers also get the
                // entry's type.
                if ("yueyuju".equals(items.get(selectedIndex).getTvType())) {
                    PageParser pageParser = new PageParser();
                    mediaBean = pageParser.parseDetail(Jsoup.parse(html), items.get(selectedIndex).getUrl());
                } else if ("meijutt".equals(items.get(selectedIndex).getTvType())) {
                    MeijuttSiteParser meijuttSiteParser = new MeijuttSiteParser();
                    mediaBean = meijuttSiteParser.parseDetail(Jsoup.parse(html));
                } else if ("rijutv".equals(items.get(selectedIndex).getTvType())) {
                    RijutvSiteParser rijutvSiteParser = new RijutvSiteParser();
                    mediaBean = rijutvSiteParser.parseDetail(getSelectedType(), Jsoup.parse(html));
                } else if ("hanjutv".equals(items.get(selectedIndex).getTvType())) {
                    HanjutvParser hanjutvParser = new HanjutvParser();
                    mediaBean = hanjutvParser.parseDetail(getSelectedType(), Jsoup.parse(html));
                }
                // Only a parsed bean with a platform leads on; without one this call does nothing
                // more, and polling goes on until a later read succeeds or the timeout hits.
                if (mediaBean.getPlatform() != null) {
                    ThreadUtils.runOnUiThread(() -> stopLoading());
                    // Type, title and URL are taken from the favorite, replacing what the parser
                    // set.
                    mediaBean.setType(getSelectedType());
                    mediaBean.setTitle(items.get(selectedIndex).getTitle());
                    mediaBean.setUrl(items.get(selectedIndex).getUrl());
                    Intent intent = null;
                    // The same tvType values choose the player; a tvType matching none leaves
                    // intent null and starts nothing.
                    if ("yueyuju".equals(items.get(selectedIndex).getTvType())) {
                        intent = new Intent(activity, TvYueyujuPlayerActivity.class);
                    } else if ("meijutt".equals(items.get(selectedIndex).getTvType())) {
                        intent = new Intent(activity, TvMeiJuPlayerActivity.class);
                    } else if ("rijutv".equals(items.get(selectedIndex).getTvType())) {
                        intent = new Intent(activity, TvRiJuPlayerActivity.class);
                    } else if ("hanjutv".equals(items.get(selectedIndex).getTvType())) {
                        intent = new Intent(activity, TvHanJuPlayerActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("media", mediaBean);
                        intent.putExtra("collection", "collection");
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
