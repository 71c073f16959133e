/*
 * Shows lists of shows, films and anime taken from web pages, with a tab row, an optional year
 * row, paging and search. A refresh, load-more, tab, year or search action sets page, category,
 * selectedYear or keyword, then calls requestPage. requestPage loads a parser-built URL into a
 * hidden WebView, and startPolling injects script every two seconds to pass the page HTML to
 * HtmlBridge.getSource. The bridge parses the HTML for the current category and calls
 * showMediaList, appendPage or appendGroupPage on the UI thread; each of them ends with
 * stopLoading, which stops the poll and destroys the WebView. Clicking an item runs the same
 * load-and-poll path in detail mode and opens the player, while the parent RegionTvFragment
 * receives progress and floating-button updates.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.se_bastiaan.torrentstream.utils.ThreadUtils;
import com.jess.arms.base.BaseFragment;
import com.jess.arms.utils.ArmsUtils;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceListAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.MediaAdapter;
import com.bratetia.cilixingqiu.parser.hanjutv.RijutvSiteParser;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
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

import org.jsoup.nodes.Document;

public class TvListFragment extends BaseFragment implements OnLoadMoreListener, OnRefreshListener,
        MediaAdapter.OnMediaClickListener,
        ChoiceListAdapter.OnNumberClickListener {

    /**
     * Inflated once and reused by initView, so every field below keeps its value when the
     * fragment's view is recreated.
     */
    private View rootView;

    RefreshLayout refreshLayout;
    RecyclerView recyclerView;
    ImageView emptyView;
    LinearLayout tabBar;

    View headerView;
    View yearHeader;
    View footerView;
    View searchView;

    EditText searchInput;

    WebView webView;
    RegionTvFragment parentCallback;

    /**
     * The adapter holds this exact list, so the code changes it only with clear, addAll and add
     * and then notifies, and never reassigns it.
     */
    List<MediaEntry> mediaGroups = new ArrayList<>();
    MediaAdapter mediaAdapter = new MediaAdapter(mediaGroups);

    List<ChoiceBean> tabChoices = new ArrayList<>();
    ChoiceListAdapter tabAdapter = new ChoiceListAdapter(tabChoices);

    List<ChoiceBean> yearChoices = new ArrayList<>();
    ChoiceListAdapter yearAdapter = new ChoiceListAdapter(yearChoices);
    /**
     * Title of the selected year entry; it is sent in the list URL, and when it is the first fixed
     * entry the bridge uses the grouped parse path instead of the paged one.
     */
    String selectedYear = "";

    /**
     * The index into this array is the category: 0 is the home tab and 4 is the search tab,
     * matching searchTab.
     */
    private String[] tabNames = {"首页", "日剧", "电影", "动漫", "搜索"};

    /**
     * Set to 1 by onRefresh and incremented by onLoadMore; the page-1 checks in the show methods
     * rebuild headers only for a fresh list.
     */
    int page;
    int category;
    int requestType;
    /**
     * groupIndex and itemIndex record the clicked item, so the bridge can read its URL, title and
     * cover once the detail page arrives.
     */
    int groupIndex;
    int itemIndex;
    int searchTab = 4;
    int searchPageSize = 10;
    int categoryPageSize = 30;

    /**
     * Counts elapsed poll time in steps of two, one step per timer tick.
     */
    int pollProgress;
    Disposable pollTimer;
    RecyclerView.OnScrollListener scrollListener;
    String keyword;
    InputMethodManager inputMethodManager;
    /**
     * Holds every item of the current paged category from page 1 onward; appendPage cuts each
     * page's slice out of it.
     */
    List<MsgBean> messages;

    View adView;

    public static TvListFragment newInstance() {
        return new TvListFragment();
    }

    /**
     * Derives the type label from the detail URL: "dianying" gives the film tab's name, "dongman"
     * the anime tab's name, and anything else the second tab's name.
     */
    private String categoryOf(String url) {
        if (url.contains("dianying")) { return "电影"; }
        else if (url.contains("dongman")) { return "动漫"; }
        return "日剧";
    }

    private void initAdView() {
        adView = SiteAdManager.getInstance().createGridAdView(getContext());
    }

    @SuppressLint("RestrictedApi")
    private void setupScrollListener() {
        // Starts hidden, because a new list begins at the top.
        if (parentCallback != null) parentCallback.hideFab();
        // The list outlives the view, so the listener of an earlier view is taken off.
        if (scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the button. Scrolling up shows it only while rows remain
                // above, because canScrollVertically(-1) is false at the top, where it is hidden
                // again.
                if (dy > 0 && parentCallback != null) parentCallback.hideFab();
                else if (recyclerView.canScrollVertically(-1)) { if (parentCallback != null) parentCallback.showFab(); }
                else if (parentCallback != null) parentCallback.hideFab();
            }
        });
    }

    private void setupSearch() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A new search view is inflated on each initData call, which is why restoreSearch copies
        // the keyword back into it.
        searchView = LayoutInflater.from(getContext()).inflate(R.layout.search_view, null, false);
        searchInput = searchView.findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The keyword is read only when the search key is pressed. An empty entry gives a
                // toast and starts no request, and returning false lets the default editor
                // handling run as well.
                keyword = searchInput.getText().toString();
                if (keyword.length() == 0) {
                    Toast.makeText(getContext(), "请输入搜索内容！", Toast.LENGTH_SHORT).show();
                } else {
                    onRefresh(refreshLayout);
                }
            }
            return false;
        });
    }

    private void requestPage() {
        // 101 marks a list request for the bridge.
        requestType = 101;
        initWebView();
        if (category == searchTab) {
            // With no keyword, no URL is loaded, yet polling still starts and ends itself at its
            // time limit.
            if (keyword != null) {
                String url = new RijutvSiteParser().buildSearchUrl(page, keyword);
                webView.loadUrl(url);
            }
        } else {
            String url = new RijutvSiteParser().buildListUrl(tabNames[category], page, selectedYear);
            webView.loadUrl(url);
        }
        startPolling();
    }

    private void initWebView() {
        // The WebView is created only when needed, because stopLoading destroys it after every
        // finished or timed-out request.
        if (webView == null) {
            webView = WebViewHelper.createWebView(MyApplication.getContext(), rootView.findViewById(R.id.container));
            // The name "Html" matches window.Html in the script that startPolling injects.
            webView.addJavascriptInterface(new HtmlBridge(), "Html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A page with a certificate error is not loaded, so polling then runs until
                    // its time limit.
                    handler.cancel();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Sends progress to the parent's indicator and hides it at 100.
                    if (newProgress == 100) {
                        if (parentCallback != null) parentCallback.hideProgress();
                    } else {
                        if (parentCallback != null) parentCallback.showProgress(newProgress);
                    }
                }
            });
        }
    }

    // Asks the page for its HTML every two seconds; gives up after about twenty seconds.
    private void startPolling() {
        pollProgress = 0;
        // Disposing an earlier timer keeps a single poll running, so two requests never inject
        // script into the same WebView.
        if (pollTimer != null && !pollTimer.isDisposed()) {
            pollTimer.dispose();
            pollTimer = null;
        }
        pollTimer = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> {
                    // Ticks come at 2, 4, … 20 seconds while pollProgress goes 0 to 18, so script
                    // is injected ten times. The tick at 22 seconds sees 20 and calls stopLoading,
                    // unless a successful parse has already stopped the timer.
                    if (pollProgress <= 18) {
                        if (webView != null) {
                            // Hands the innerHTML of the html element to HtmlBridge.getSource; it
                            // is read again on each tick, so content rendered late by the page is
                            // still caught.
                            webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                        }
                        pollProgress += 2;
                    } else {
                        stopLoading();
                    }
                });
    }

    @Override
    public void onItemClick(int groupPosition, int childPosition) {
        groupIndex = groupPosition;
        itemIndex = childPosition;
        // Offline, the refresh animations and any running poll are stopped rather than left
        // spinning.
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            // 102 sends the next HTML to the detail branch of the bridge.
            requestType = 102;
            initWebView();
            webView.loadUrl(mediaGroups.get(groupPosition).getMsg().get(childPosition).getUrl());
            startPolling();
        }
    }

    @Override
    public void onSubItemClick(int groupPosition, int childPosition) {
        // A sub-item click only shows its title in a snackbar and loads nothing.
        ArmsUtils.snackbarText(mediaGroups.get(groupPosition).getMsg().get(childPosition).getTitle());
    }

    @Override
    public void onNumberClick(int position) {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            // Switching tabs resets the year row to its first entry.
            for (int i = 0; i < yearChoices.size(); i++) {
                ChoiceBean choice = yearChoices.get(i);
                if (i == 0) {
                    choice.setChoice(true);
                    selectedYear = yearChoices.get(i).getTitle();
                } else {
                    choice.setChoice(false);
                }
            }
            yearAdapter.notifyDataSetChanged();
            // The category is set only after the year row is reset, so the refresh uses the first
            // year entry for the new tab.
            category = position;
            for (int i = 0; i < tabChoices.size(); i++) {
                ChoiceBean choice = tabChoices.get(i);
                if (i == position) choice.setChoice(true);
                else choice.setChoice(false);
            }
            tabAdapter.notifyDataSetChanged();
            // Clearing the keyword means switching to the search tab loads nothing until the user
            // submits a search.
            keyword = null;
            onRefresh(refreshLayout);
        }
    }

    /**
     * Called on success, timeout, no network and destroy, so every step checks for null and the
     * method can run repeatedly.
     */
    public void stopLoading() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        if (pollTimer != null && !pollTimer.isDisposed()) {
            pollTimer.dispose();
            pollTimer = null;
        }
        if (webView != null) {
            // The WebView is destroyed and set to null, so the next request creates a fresh one
            // through initWebView.
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (parentCallback != null) parentCallback.hideProgress();
    }

    /**
     * Replaces every group. isHomeTab is true for the home tab, which has no second tab row.
     */
    public void showMediaList(List<MediaEntry> groups, boolean isHomeTab) {
        // On a first page the headers are rebuilt. The home tab gets no year row, because
        // isHomeTab leaves it out.
        if (page == 1) {
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if (adView != null) mediaAdapter.addHeaderView(adView);
            mediaAdapter.addHeaderView(headerView);
            if (!isHomeTab) mediaAdapter.addHeaderView(yearHeader);
            mediaAdapter.addFooterView(footerView);
        }
        mediaGroups.clear();
        mediaGroups.addAll(groups);
        // Grouped results arrive as one whole list, so load-more is turned off.
        refreshLayout.setEnableLoadMore(false);
        emptyView.setVisibility(mediaGroups.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    public void appendPage(List<MsgBean> items) {
        List<MsgBean> pageItems;
        // Page 1 starts a new message store and rebuilds the headers, adding the year row for
        // every category except home.
        if (page == 1) {
            messages = new ArrayList<>();
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            mediaAdapter.notifyDataSetChanged();
            if (adView != null) mediaAdapter.addHeaderView(adView);
            mediaAdapter.addHeaderView(headerView);
            if (category != 0) mediaAdapter.addHeaderView(yearHeader);
            mediaAdapter.addFooterView(footerView);
        }
        messages.addAll(items);
        // With 30 items per page, a first page of 30 gives subList(0, 30) and load-more stays on.
        // A second page of 12 leaves 42 stored; since 60 is not below 42, it takes subList(30,
        // 42), and 12 items turn load-more off with a toast.
        if (page * categoryPageSize < messages.size()) {
            pageItems = messages.subList((page - 1) * categoryPageSize, page * categoryPageSize);
        } else {
            pageItems = messages.subList((page - 1) * categoryPageSize, messages.size());
        }
        MediaEntry group = new MediaEntry();
        // Each page becomes its own group, labelled with the next page number, counted from the
        // groups already shown.
        group.setType("第" + (mediaGroups.size() + 1) + "页");
        // The slice is a view backed by messages. It is copied, because the next addAll would make
        // the view unusable.
        group.setMsg(new ArrayList<>(pageItems));
        mediaGroups.add(group);
        refreshLayout.setEnableLoadMore(true);
        if (pageItems.size() < categoryPageSize) {
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        emptyView.setVisibility(mediaGroups.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    public void appendGroupPage(List<MsgBean> items) {
        // An empty result returns without changing the list, so the poll keeps asking until its
        // time limit.
        if (items.size() == 0) return;
        if (page == 1) {
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if (adView != null) mediaAdapter.addHeaderView(adView);
            mediaAdapter.addHeaderView(headerView);
            // In search mode the search box is a header below the tab row, and there is no year
            // row.
            mediaAdapter.addHeaderView(searchView);
            mediaAdapter.addFooterView(footerView);
        }
        MediaEntry group = new MediaEntry();
        // Search groups are flagged as lists, unlike the paged category groups.
        group.setList(true);
        group.setType("第" + (mediaGroups.size() + 1) + "页");
        group.setMsg(new ArrayList<>(items));
        mediaGroups.add(group);
        refreshLayout.setEnableLoadMore(true);
        // Search pages hold 10 items, so a shorter page means the results have run out.
        if (items.size() < searchPageSize) {
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        emptyView.setVisibility(mediaGroups.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    public void reloadIfEmpty() {
        // Starts a refresh only when nothing is shown, leaving an existing list and its page in
        // place.
        if (mediaGroups.size() == 0) onRefresh(refreshLayout);
    }

    /**
     * Rebuilds the search-mode headers around the newly inflated search view and refills it with
     * the kept keyword, without making a request.
     */
    public void restoreSearch() {
        mediaAdapter.removeAllHeaderView();
        mediaAdapter.removeAllFooterView();
        if (adView != null) mediaAdapter.addHeaderView(adView);
        mediaAdapter.addHeaderView(headerView);
        mediaAdapter.addHeaderView(searchView);
        mediaAdapter.addFooterView(footerView);
        mediaAdapter.notifyDataSetChanged();
        searchInput.setText(keyword);
    }

    public void scrollToTop() { recyclerView.smoothScrollToPosition(0); }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        refreshLayout = rootView.findViewById(R.id.TwinklingRefreshLayout);
        recyclerView = rootView.findViewById(R.id.pull_refresh_list);
        emptyView = rootView.findViewById(R.id.img_no_date);
        tabBar = rootView.findViewById(R.id.tab_bar);

        // Fields outlive the view because initView reuses rootView. This guard stops the tabs being added
        // twice.
        if (tabChoices.size() == 0) {
            for (int i = 0; i < tabNames.length; i++) {
                ChoiceBean choice = new ChoiceBean();
                choice.setTitle(tabNames[i]);
                if (i == 0) choice.setChoice(true);
                else choice.setChoice(false);
                tabChoices.add(choice);
            }
        }

        // headerView carries the tab row as a horizontal list inside the main list's headers.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.recyclerview, null, false);
        headerView.findViewById(R.id.header_title).setVisibility(View.VISIBLE);
        RecyclerView tabRecyclerView = headerView.findViewById(R.id.pull_refresh_list);
        LinearLayoutManager tabLayoutManager = new LinearLayoutManager(getContext());
        tabLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        tabRecyclerView.setItemAnimator(new DefaultItemAnimator());
        tabRecyclerView.setLayoutManager(tabLayoutManager);
        tabAdapter.setListener(this);
        tabRecyclerView.setAdapter(tabAdapter);
        tabAdapter.notifyDataSetChanged();

        // yearHeader carries the year row. It is added only for tabs other than home and search.
        yearHeader = LayoutInflater.from(getContext()).inflate(R.layout.recyclerview, null, false);
        RecyclerView yearRecyclerView = yearHeader.findViewById(R.id.pull_refresh_list);
        LinearLayoutManager yearLayoutManager = new LinearLayoutManager(getContext());
        yearLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        yearRecyclerView.setItemAnimator(new DefaultItemAnimator());
        yearRecyclerView.setLayoutManager(yearLayoutManager);
        yearRecyclerView.setAdapter(yearAdapter);

        // The two fixed year entries are added once, the first selected by default. The bridge
        // later adds parsed years after them.
        if (yearChoices.size() == 0) {
            ChoiceBean choice = new ChoiceBean();
            choice.setTitle("热门");
            selectedYear = choice.getTitle();
            choice.setChoice(true);
            yearChoices.add(choice);
            ChoiceBean choice2 = new ChoiceBean();
            choice2.setTitle("全部");
            yearChoices.add(choice2);
            yearAdapter.notifyDataSetChanged();
        }
        // Picking a year marks only that entry, stores its title and reloads from page 1.
        yearAdapter.setListener(position -> {
            for (int i = 0; i < yearChoices.size(); i++) {
                ChoiceBean choice = yearChoices.get(i);
                if (i == position) {
                    choice.setChoice(true);
                    selectedYear = yearChoices.get(i).getTitle();
                } else {
                    choice.setChoice(false);
                }
            }
            yearAdapter.notifyDataSetChanged();
            onRefresh(refreshLayout);
        });

        tabBar.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.big_tab_bg));
        emptyView.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.drawable.no_data_important));
        emptyView.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.tint_bg));

        // Main list setup. The inner header lists reuse the same layout and view ids.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footview, null, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        mediaAdapter.setListener(this);
        recyclerView.setAdapter(mediaAdapter);

        // Load-more stays off until a page result turns it on.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        setupSearch();
        // The parent must be a RegionTvFragment or this cast throws.
        parentCallback = (RegionTvFragment) getParentFragment();
        setupScrollListener();
        initAdView();

        // When the view is recreated with groups already kept, they are shown again with load-more
        // on. The search tab also gets its headers and keyword back.
        if (mediaGroups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            mediaAdapter.removeAllHeaderView();
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            refreshLayout.setEnableLoadMore(true);
            if (category == searchTab) restoreSearch();
        }
        // The home tab never pages, so load-more is turned off whatever was restored.
        if (category == 0) refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {}

    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept, and on reuse it is detached from its old parent, because a
        // view with a parent cannot be added to a new one.
        if (rootView == null) rootView = inflater.inflate(R.layout.pull_refresh_list, null);
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) parent.removeView(rootView);
        return rootView;
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            // The page number rises before the request, so the list URL asks for the next page.
            ++page;
            requestPage();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the poll and destroys the WebView, so no tick or bridge call runs after the
        // fragment is gone.
        stopLoading();
        super.onDestroy();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
        } else {
            // A refresh always restarts at page 1 with an empty list and a fresh set of headers,
            // in the same order the show methods use.
            page = 1;
            mediaGroups.clear();
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            mediaAdapter.notifyDataSetChanged();
            if (adView != null) mediaAdapter.addHeaderView(adView);
            mediaAdapter.addHeaderView(headerView);
            if (category != searchTab && category != 0) mediaAdapter.addHeaderView(yearHeader);
            mediaAdapter.addFooterView(footerView);
            if (category == searchTab) {
                // The search view is added after the footer call, but as a header it still shows
                // below the tab row. Focus and the keyboard are then given to it, with the cursor
                // at the end of any kept text.
                mediaAdapter.addHeaderView(searchView);
                mediaAdapter.notifyDataSetChanged();
                searchInput.requestFocus();
                inputMethodManager.showSoftInput(searchInput, 0);
                searchInput.setSelection(searchInput.getText().toString().length());
            } else {
                mediaAdapter.notifyDataSetChanged();
            }
            requestPage();
        }
    }

    // Receives the page HTML; request type 101 is a list page, 102 is a detail page.
    class HtmlBridge {
        @JavascriptInterface
        public void getSource(String html) {
            // This method runs on a WebView background thread, so every list and view change below
            // is posted to the UI thread.
            Document document = org.jsoup.Jsoup.parse(html);
            if (requestType == 101) {
                if (category == 0) {
                    List<MediaEntry> entries = new RijutvSiteParser().parseInnerMediaEntries(document);
                    // An empty parse leaves the poll running, so a page still loading is asked
                    // again on the next tick.
                    if (entries == null || entries.size() == 0) return;
                    ThreadUtils.runOnUiThread(() -> showMediaList(entries, true));
                } else if (category == searchTab) {
                    List<MsgBean> items = new RijutvSiteParser().parseSearchResults(document);
                    if (items == null) return;
                    ThreadUtils.runOnUiThread(() -> appendGroupPage(items));
                } else if ("热门".equals(selectedYear)) {
                    List<MediaEntry> entries = new RijutvSiteParser().parseMediaEntries(document);
                    if (entries == null || entries.size() == 0) return;
                    ThreadUtils.runOnUiThread(() -> showMediaList(entries, false));
                } else {
                    List<MsgBean> items = new RijutvSiteParser().parseMediaItems(document);
                    if (items != null && items.size() != 0) {
                        ThreadUtils.runOnUiThread(() -> {
                            // Fewer than three entries means only the two fixed ones exist. The
                            // parsed years are then added once, from the first page that has
                            // items.
                            if (yearChoices.size() < 3) {
                                yearChoices.addAll(new RijutvSiteParser().parseYearChoices(document));
                                yearAdapter.notifyDataSetChanged();
                            }
                            appendPage(items);
                        });
                    }
                }
            } else if (requestType == 102) {
                // The list is read on the UI thread, where a refresh clears it and leaves detail
                // mode.
                ThreadUtils.runOnUiThread(() -> {
                    if (requestType != 102) return;
                    String url = mediaGroups.get(groupIndex).getMsg().get(itemIndex).getUrl();
                    MsgBean item = new RijutvSiteParser().parseDetail(categoryOf(url), document);
                    // While the detail parse finds no platform, nothing happens and polling
                    // continues; once one is found, loading stops before the player opens.
                    if (item.getPlatform() != null) {
                        stopLoading();
                        // Title and cover come from the clicked list entry, and the type label
                        // comes from the URL through categoryOf.
                        item.setTitle(mediaGroups.get(groupIndex).getMsg().get(itemIndex).getTitle());
                        item.setCover(mediaGroups.get(groupIndex).getMsg().get(itemIndex).getCover());
                        item.setUrl(url);
                        item.setType(categoryOf(url));
                        Intent intent = new Intent(getContext(), TvRiJuPlayerActivity.class);
                        intent.putExtra("media", item);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
