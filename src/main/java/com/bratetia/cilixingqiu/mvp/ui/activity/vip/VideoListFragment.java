/*
 * Shows a paged list of titles scraped from the Douban tag page, which is loaded in a hidden
 * WebView. A refresh builds a tag URL from the category, sort code and filters, loads it, and
 * starts a two-second poll. Each poll runs JavaScript that sends the list markup and the whole
 * page back through HtmlBridge. The list markup is parsed off the main thread and passed to
 * showMediaList, which stops the poll once a non-empty list of a new size arrives and regroups the
 * items into pages. Load-more reuses the same page: it clicks the page's 'more' element and polls
 * again. The parent VipFragment gets progress, button and tag updates.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.vip;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jess.arms.base.BaseFragment;
import com.jess.arms.utils.ArmsUtils;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.app.SimpleObserver;
import com.bratetia.cilixingqiu.contract.LoadView;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.parser.DoubanParser;
import com.bratetia.cilixingqiu.di.DaggerViewComponent;
import com.bratetia.cilixingqiu.di.ViewComponent;
import com.bratetia.cilixingqiu.mvp.presenter.NewPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceListAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.MediaAdapter;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own refresh and load-more listener, and as the item-click and sort-choice listener
 * for both adapters.
 */
public class VideoListFragment extends BaseFragment<NewPresenter> implements LoadView, MediaAdapter.OnMediaClickListener, ChoiceListAdapter.OnNumberClickListener, OnLoadMoreListener, OnRefreshListener {
    private View rootView;

    RecyclerView recyclerView;
    ImageView emptyView;
    LinearLayout tabLayout;
    RefreshLayout refreshLayout;

    /**
     * Each of these views is inflated or created without a parent and attached to mediaAdapter
     * only when the first page of results is shown.
     */
    View footerView, choiceHeader, headerView;

    WebView webView;
    /**
     * Set in initData from the parent fragment; every use checks it for null except the tag
     * hand-off in HtmlBridge.getHtml.
     */
    VipFragment callback;

    MediaAdapter mediaAdapter;
    List<MediaEntry> mediaGroups;
    List<ChoiceBean> choices = new ArrayList<>();
    ChoiceListAdapter choiceAdapter;

    /**
     * The poll's state: pollCount measures elapsed seconds within the time budget, and pollActive
     * decides whether page progress is reported or hidden.
     */
    Disposable pollSubscription;
    int pollCount;
    boolean pollActive = true;

    /**
     * Filters hold the empty string when unset. The getters swap that for "全部", and loadData swaps
     * it back before building tags.
     */
    String category = "";
    String genreFilter = "";
    String regionFilter = "";
    String yearFilter = "";

    /**
     * loadedItems is the last accepted scrape. pageSize is the item count expected so far: it
     * starts at 20 and grows by 20 per load-more.
     */
    List<MsgBean> loadedItems = new ArrayList<>();
    int pageSize = 20;

    /**
     * Index into sortCodes and choices, so it must stay within 0 to 2. It picks the sort parameter
     * of the tag URL.
     */
    int selectedSort;
    String[] sortCodes = { "U", "T", "S" };

    /**
     * Clearing pollActive first means that later page progress below 100 hides the parent's
     * progress bar instead of updating it.
     */
    private void stopPolling() {
        pollActive = false;
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        finishRefresh();
    }

    /**
     * The category is set directly on the instance rather than passed through arguments.
     */
    public static VideoListFragment newInstance(String cat) {
        VideoListFragment fragment = new VideoListFragment();
        fragment.category = cat;
        return fragment;
    }

    /**
     * The adapters keep these list objects, which is why the code clears and refills them in place
     * rather than replacing them.
     */
    public VideoListFragment() {
        mediaGroups = new ArrayList<>();
        mediaAdapter = new MediaAdapter(mediaGroups);
        choiceAdapter = new ChoiceListAdapter(choices);
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.data_list);
        emptyView = rootView.findViewById(R.id.space_iv);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        // Styles come from the application context, not from the fragment's own context.
        tabLayout.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.recycler_bg));
        emptyView.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.drawable.ic_empty));
        emptyView.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.loginBgColor));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        mediaAdapter.setListener(this);
        recyclerView.setAdapter(mediaAdapter);

        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        // The choices are built only once per fragment instance, so a recreated view keeps the
        // current sort selection.
        if (choices.size() == 0) {
            for (int i = 0; i < sortCodes.length; i++) {
                ChoiceBean item = new ChoiceBean();
                if (i == 0) {
                    item.setTitle("近期热门");
                }
                if (i == 1) {
                    item.setTitle("浏览最多");
                }
                if (i == 2) {
                    item.setTitle("评分最高");
                }
                if (i == selectedSort) {
                    item.setChoice(true);
                } else {
                    item.setChoice(false);
                }
                choices.add(item);
            }
        }

        // The horizontal sort-choice list goes into its own view, which later becomes a list
        // header.
        choiceHeader = LayoutInflater.from(getContext()).inflate(R.layout.layout_recycler_view, null, false);
        choiceHeader.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
        RecyclerView choiceRecyclerView = choiceHeader.findViewById(R.id.data_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        choiceRecyclerView.setItemAnimator(new DefaultItemAnimator());
        choiceRecyclerView.setLayoutManager(linearLayoutManager);
        choiceAdapter.setListener(this);
        choiceRecyclerView.setAdapter(choiceAdapter);

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_footer, null, false);

        // With no data, only the "电影" category starts loading by itself; other categories wait for
        // refreshData or loadDataIfEmpty. With data kept from an earlier view, load-more is
        // enabled straight away.
        if (mediaGroups.size() == 0) {
            mediaAdapter.removeAllHeaderView();
            emptyView.setVisibility(View.VISIBLE);
            if (category.equals("电影")) {
                onRefresh(refreshLayout);
            }
        } else {
            refreshLayout.setEnableLoadMore(true);
            emptyView.setVisibility(View.INVISIBLE);
        }

        // Throws ClassCastException if the parent fragment is not a VipFragment.
        callback = (VipFragment) getParentFragment();
        attachScrollListener();
        initHeaderView();
    }

    private void initHeaderView() {
        // May return null; showMediaList adds this header only when it is non-null.
        headerView = SiteAdManager.getInstance().createGridAdView(getContext());
    }

    @SuppressLint("RestrictedApi")
    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down, or being at the top, shows the filter button. Scrolling up
                // anywhere below the top shows the scroll-up button.
                if (dy > 0) {
                    if (callback == null) {
                        return;
                    }
                } else {
                    if (recyclerView.canScrollVertically(-1)) {
                        if (callback != null) {
                            callback.showScrollUpButton();
                        }
                        return;
                    }
                    if (callback == null) {
                        return;
                    }
                }
                callback.showFilterButton();
            }
        });
    }

    /**
     * The same rootView is kept across view recreation. It is detached from any previous parent
     * first, because a view with a parent cannot be added again.
     */
    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler_view, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Two paths. When results are already shown, the call is a load-more on the current page.
     * Otherwise it is a fresh load in a new WebView.
     */
    private void loadData() {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            finishRefresh();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }

        // The click asks the loaded page for more entries in place, and the poll then picks up the
        // longer list.
        if (mediaGroups.size() > 0) {
            ensureWebView();
            webView.loadUrl("javascript:document.getElementsByClassName('more')[0].click();");
            startPolling();
            return;
        }

        // A fresh load throws away the old WebView so that no earlier page state remains.
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        ensureWebView();

        if (mediaGroups.size() == 0) {
            // The getters may have stored "全部" for display, and that must not reach the URL tags.
            if ("全部".equals(genreFilter)) {
                genreFilter = "";
            }
            if ("全部".equals(yearFilter)) {
                yearFilter = "";
            }
            if ("全部".equals(regionFilter)) {
                regionFilter = "";
            }
            // Tags are the category followed by each non-empty filter, joined by commas. An empty
            // category with any filter set gives a leading comma.
            String tags;
            if (!"".equals(category)) {
                tags = category;
            } else {
                tags = "";
            }
            if (!"".equals(genreFilter)) {
                tags = tags + "," + genreFilter;
            }
            if (!"".equals(regionFilter)) {
                tags = tags + "," + regionFilter;
            }
            if (!"".equals(yearFilter)) {
                tags = tags + "," + yearFilter;
            }
            // Example: sort index 1 with a category and one genre filter gives
            // sort=T&tags=category,genre.
            webView.loadUrl("https://movie.douban.com/tag/#/?range=0,10&playable=1&sort=" + sortCodes[selectedSort] + "&tags=" + tags);
        }
        startPolling();
    }

    /**
     * Creates the WebView lazily inside the layout's container. The bridge is registered under the
     * name "Html", which matches the window.Html calls made by the polling scripts.
     */
    private void ensureWebView() {
        if (webView == null) {
            FrameLayout container = rootView.findViewById(R.id.container);
            webView = WebViewHelper.createWebView(MyApplication.getContext(), container);
            webView.addJavascriptInterface(new HtmlBridge(), "Html");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the progress is hidden. Below 100 it is shown only while polling is
                    // active, and hidden otherwise.
                    if (newProgress == 100) {
                        if (callback == null) {
                            return;
                        }
                    } else if (pollActive) {
                        if (callback != null) {
                            callback.setProgress(newProgress);
                        }
                        return;
                    } else if (callback == null) {
                        return;
                    }
                    callback.hideProgress();
                }
            });
        }
    }

    // Scrapes the page every two seconds until the time budget is used up.
    private void startPolling() {
        // Any earlier poll is disposed first, so only one interval subscription drives the WebView
        // at a time.
        pollCount = 0;
        pollActive = true;
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        pollSubscription = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // pollCount goes up by 2 per tick: scrapes run at pollCount 0, 2, …, 14, eight
                    // scrapes from 2 s to 16 s, and the ninth tick at 18 s stops polling.
                    if (pollCount <= 14) {
                        if (webView != null) {
                            // The first script sends the result list's markup to getSource; the
                            // second sends the whole page to getHtml for tag parsing.
                            webView.loadUrl("javascript:window.Html.getSource(document.getElementsByClassName('list-wp')[0].innerHTML);");
                            webView.loadUrl("javascript:window.Html.getHtml(document.getElementsByTagName('html')[0].innerHTML);");
                        }
                        pollCount += 2;
                    } else {
                        stopPolling();
                    }
                });
    }

    /**
     * The page calls these methods on a WebView background thread, so each one moves its work onto
     * RxJava schedulers before touching the UI.
     */
    class HtmlBridge {
        @JavascriptInterface
        public void getSource(String html) {
            // Parsing runs on the io scheduler, and the parsed list reaches showMediaList on the
            // main thread.
            Observable.<List<MsgBean>>create(emitter -> {
                DoubanParser parser = new DoubanParser();
                List<MsgBean> items = parser.parseRecommendations(org.jsoup.Jsoup.parse(html));
                emitter.onNext(items);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SimpleObserver<List<MsgBean>>() {
                        @Override
                        public void onNext(List<MsgBean> list) {
                            showMediaList(list);
                        }
                    });
        }

        @JavascriptInterface
        public void getHtml(String html) {
            Observable.<List<MsgBean>>create(emitter -> {
                DoubanParser parser = new DoubanParser();
                // The tags are parsed on the io thread and handed to the parent on the main thread.
                // This observable emits nothing, so its onNext never runs.
                List<LinkBean> tags = parser.parseTags(org.jsoup.Jsoup.parse(html));
                // callback is read when this task runs on the main thread.
                AndroidSchedulers.mainThread().scheduleDirect(() -> callback.setYearItems(tags));
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SimpleObserver<List<MsgBean>>() {
                        @Override
                        public void onNext(List<MsgBean> list) {
                        }
                    });
        }
    }

    @Override
    public void onItemClick(int groupPosition, int childPosition) {
        // No item type is set and no navigation happens when the network is down.
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            // The type is set on the item itself before navigating: "电影" for that category and
            // "电视剧" for every other one.
            if ("电影".equals(category)) {
                MsgBean item = mediaGroups.get(groupPosition).getMsg().get(childPosition);
                item.setType("电影");
            } else {
                MsgBean item = mediaGroups.get(groupPosition).getMsg().get(childPosition);
                item.setType("电视剧");
            }
            NavigationHelper.openMedia(mediaGroups.get(groupPosition).getMsg().get(childPosition));
        }
    }

    @Override
    public void onSubItemClick(int groupPosition, int childPosition) {
        // Only shows the item's title; nothing is opened.
        MediaEntry group = mediaGroups.get(groupPosition);
        MsgBean item = group.getMsg().get(childPosition);
        ArmsUtils.snackbarText(item.getTitle());
    }

    @Override
    public void onNumberClick(int position) {
        // Marks just the chosen entry, redraws the choices, and then runs a full refresh, which
        // builds a new URL with the new sort code.
        selectedSort = position;
        for (int i = 0; i < choices.size(); i++) {
            ChoiceBean choice = choices.get(i);
            if (i == position) {
                choice.setChoice(true);
            } else {
                choice.setChoice(false);
            }
        }
        choiceAdapter.notifyDataSetChanged();
        onRefresh(refreshLayout);
    }

    /**
     * The three filter getters store "全部" in place of an empty filter, so reading a filter changes
     * the field until the next load normalises it.
     */
    public String getRegionFilter() {
        if ("".equals(regionFilter)) {
            regionFilter = "全部";
        }
        return regionFilter;
    }

    public String getGenreFilter() {
        if ("".equals(genreFilter)) {
            genreFilter = "全部";
        }
        return genreFilter;
    }

    public String getYearFilter() {
        if ("".equals(yearFilter)) {
            yearFilter = "全部";
        }
        return yearFilter;
    }

    /**
     * Safe to call more than once: it disposes the poll if one is still live, ends both refresh
     * and load-more animations, and hides the parent's progress.
     */
    public void finishRefresh() {
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        if (callback != null) {
            callback.hideProgress();
        }
    }

    /**
     * Gets the whole list scraped so far, not only the new items.
     */
    public void showMediaList(List<MsgBean> items) {
        if (items.size() == 0) {
            return;
        }
        // A list the same size as the accepted one carries nothing new, so polling goes on until
        // the page grows or the time runs out.
        if (items.size() == loadedItems.size()) {
            return;
        }
        stopPolling();
        loadedItems.clear();
        loadedItems.addAll(items);
        // Headers and the footer are attached only for the first page, which keeps later loads
        // from adding them twice.
        if (pageSize == 20) {
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if (headerView != null) {
                mediaAdapter.addHeaderView(headerView);
            }
            mediaAdapter.addHeaderView(choiceHeader);
            mediaAdapter.addFooterView(footerView);
        }
        // Items are grouped into pages of 18.
        int pageCount = loadedItems.size() / 18;
        // Example: 40 scraped items give pageCount 2, so the groups hold items 0–17 and 18–35.
        mediaGroups.clear();
        for (int i = 0; i < pageCount; i++) {
            MediaEntry entry = new MediaEntry();
            entry.setType("第" + (i + 1) + "页");
            entry.setMsg(new ArrayList<>(loadedItems.subList(i * 18, (i + 1) * 18)));
            mediaGroups.add(entry);
        }
        refreshLayout.setEnableLoadMore(true);
        // A short list means the page has nothing more to give. Example: 15 items with pageSize 20
        // give pageCount 0, so one group "第1页" holds all 15 items and load-more is turned off.
        if (items.size() < pageSize) {
            MediaEntry entry = new MediaEntry();
            entry.setType("第" + (pageCount + 1) + "页");
            entry.setMsg(new ArrayList<>(loadedItems.subList(pageCount * 18, loadedItems.size())));
            mediaGroups.add(entry);
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        if (mediaGroups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        mediaAdapter.notifyDataSetChanged();
        finishRefresh();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // The expected count grows only when the last load filled the current page size, so a
        // load-more that brought back a short list does not raise it again.
        if (loadedItems.size() == pageSize) {
            pageSize += 20;
        }
        loadData();
    }

    @Override
    public void onDestroy() {
        // Polling is stopped before the WebView is destroyed, so no further scrape scripts are
        // sent to it.
        stopPolling();
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        super.onDestroy();
    }

    public void refreshData() {
        onRefresh(refreshLayout);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Resets to the first-page state, so the next load counts as page one and rebuilds the
        // headers.
        pageSize = 20;
        mediaGroups.clear();
        loadedItems.clear();
        mediaAdapter.notifyDataSetChanged();
        loadData();
    }

    /**
     * Loads only when nothing is shown, which avoids scraping again for a tab that already has
     * results.
     */
    public void loadDataIfEmpty() {
        if (mediaGroups.size() == 0) {
            onRefresh(refreshLayout);
        }
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {
        ViewComponent.Builder builder = DaggerViewComponent.builder();
        builder.appComponent(appComponent);
        builder.viewModule(this);
        builder.build().inject(this);
    }

    /**
     * The three filter setters store "全部" as the empty string. The new value takes effect on the
     * next fresh load.
     */
    public void setRegionFilter(String region) {
        if ("全部".equals(region)) {
            region = "";
        }
        regionFilter = region;
    }

    public void setGenreFilter(String genre) {
        if ("全部".equals(genre)) {
            genre = "";
        }
        genreFilter = genre;
    }

    public void setYearFilter(String year) {
        if ("全部".equals(year)) {
            year = "";
        }
        yearFilter = year;
    }
}
