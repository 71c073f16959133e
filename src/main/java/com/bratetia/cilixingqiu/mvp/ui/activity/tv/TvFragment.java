/*
 * Shows a browsable list of shows from one site by loading its pages in an off-screen WebView
 * rather than fetching them directly. onRefresh and onLoadMore set the page and call
 * loadCurrentPage, which builds a URL for the current category, year or search keyword (or takes a
 * clicked item's URL) and starts a two-second timer. Each tick runs script that sends the page
 * HTML to HtmlBridge, which picks a HanjutvParser method by isListRequest, category and
 * selectedYear and parses on an io thread. Results go to showMediaEntries or showMsgBeans on the
 * main thread, or start the player for a detail page. The first non-empty result calls
 * stopLoading, which ends the timer and destroys the WebView.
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
import com.bratetia.cilixingqiu.app.SimpleObserver;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.parser.hanjutv.HanjutvParser;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceListAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.MediaAdapter;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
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
 * Acts as its own pull-to-refresh and load-more listener, and handles clicks on list items, on
 * sub-items and on category chips.
 */
public class TvFragment extends BaseFragment implements OnLoadMoreListener, OnRefreshListener, MediaAdapter.OnMediaClickListener, ChoiceListAdapter.OnNumberClickListener {
    RefreshLayout refreshLayout;
    RecyclerView recyclerView;
    ImageView emptyView;
    LinearLayout topBar;
    /**
     * Mutated in place and never reassigned, because mediaAdapter was built around this exact list
     * instance.
     */
    List<MediaEntry> mediaEntries = new ArrayList<>();
    /**
     * Holds every MsgBean received since the last page-1 result. showMsgBeans creates it afresh on
     * page 1 and reads only windows of it afterwards.
     */
    List<MsgBean> allMessages;
    MediaAdapter mediaAdapter = new MediaAdapter(mediaEntries);
    List<ChoiceBean> categories = new ArrayList<>();
    ChoiceListAdapter categoryAdapter = new ChoiceListAdapter(categories);
    List<ChoiceBean> yearChoices = new ArrayList<>();
    ChoiceListAdapter yearAdapter = new ChoiceListAdapter(yearChoices);
    View categoryView;
    View yearHeader;
    View footerView;
    View adView;
    RegionTvFragment host;
    /**
     * One-based page number: onRefresh sets it to 1 and onLoadMore adds one before loading.
     */
    int page;
    Disposable refreshTimer;
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Rises by 2 on each polling tick. The tick that finds it above 14 stops loading, so a page
     * gets at most eight HTML grabs.
     */
    int loadAttempts;
    /**
     * Position of the clicked item in mediaEntries and in that entry's message list. Both
     * loadCurrentPage and the detail branch of HtmlBridge read them.
     */
    int selectedGroup, selectedItem;
    /**
     * True for list pages (refresh, load more) and false after an item click. HtmlBridge reads it
     * when the HTML arrives to choose list parsing or detail parsing.
     */
    boolean isListRequest;
    int category;                      // index into categoryNames, 3 is search
    /**
     * Title of the active year chip. It goes into the category URL, and HtmlBridge compares it
     * with 热门 to choose a parser.
     */
    String selectedYear = "";
    private View rootView;
    private String[] categoryNames = {"首页", "韩剧", "电影", "搜索"};
    WebView webView;
    View searchView;
    EditText searchInput;
    String searchKeyword;
    InputMethodManager inputManager;

    public static TvFragment newInstance() {
        TvFragment fragment = new TvFragment();
        return fragment;
    }

    /**
     * createGridAdView's result is used as returned. Each header rebuild adds it only when it is
     * not null.
     */
    private void loadAd() {
        adView = SiteAdManager.getInstance().createGridAdView(getContext());
    }

    /**
     * The fab is hidden first so a fresh view starts without it. Later scrolls decide whether it
     * shows.
     */
    @SuppressLint("RestrictedApi")
    private void setupScrollListener() {
        if (host != null) {
            host.hideFab();
        }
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
                if (dy > 0) {
                    if (host == null) return;
                    host.hideFab();
                    return;
                }
                if (recyclerView.canScrollVertically(-1)) {
                    if (host != null) {
                        host.showFab();
                    }
                } else {
                    if (host == null) return;
                    host.hideFab();
                }
            }
        });
    }

    /**
     * Pressing the keyboard's search key stores the typed text in searchKeyword and starts a full
     * refresh. Empty text only shows a toast and keeps the current list.
     */
    private void setupSearch() {
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchView = LayoutInflater.from(getContext()).inflate(R.layout.search_bar_tv, null, false);
        searchInput = searchView.findViewById(R.id.inputEdit);
        searchInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKeyword = searchInput.getText().toString();
                if (searchKeyword.length() == 0) {
                    Toast.makeText(getContext(), "请输入搜索内容！", Toast.LENGTH_SHORT).show();
                } else {
                    onRefresh(refreshLayout);
                }
            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        });
    }

    /**
     * Without a network the refresh indicators are closed and nothing is loaded. Otherwise the
     * WebView is built if needed before any URL is given to it.
     */
    private void loadCurrentPage() {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        setupWebView();
        if (isListRequest) {
            // Search mode loads nothing while searchKeyword is null. This is the case after a
            // category switch until the user submits a keyword.
            if (category == 3) {
                if (searchKeyword != null) {
                    webView.loadUrl(new HanjutvParser().buildSearchUrl(page, searchKeyword));
                }
            } else {
                webView.loadUrl(new HanjutvParser().buildCategoryUrl(categoryNames[category], page, selectedYear));
            }
        } else {
            // A detail load needs the clicked entry, so it is skipped when the list is empty.
            if (mediaEntries.size() > 0) {
                webView.loadUrl(mediaEntries.get(selectedGroup).getMsg().get(selectedItem).getUrl());
            }
        }
        // Polling starts after loadUrl so the ticks read the page that is being loaded.
        startPolling();
    }

    /**
     * Builds the WebView lazily inside the container view. stopLoading destroys it and sets it to
     * null, so the next load after a finished one gets a new instance.
     */
    private void setupWebView() {
        if (webView == null) {
            webView = WebViewHelper.createWebView(MyApplication.getContext(), rootView.findViewById(R.id.container));
            // The name "Html" is what the polling script calls as window.Html.getSource.
            webView.addJavascriptInterface(new HtmlBridge(), "Html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Pages with certificate errors are not loaded, so no HTML reaches the bridge
                    // for them and polling simply runs out.
                    handler.cancel();
                }

            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Relays load progress to the host fragment, which hides its progress display
                    // at 100.
                    super.onProgressChanged(view, newProgress);
                    if (newProgress == 100) {
                        if (host == null) return;
                        host.hideProgress();
                    } else {
                        if (host == null) return;
                        host.showProgress(newProgress);
                    }

                }
            });
        }

    }

    // Every 2 seconds hands the page HTML to the JS bridge until the attempts run out
    private void startPolling() {
        // The previous timer is disposed first so that only one timer sends HTML at a time. The
        // counter restarts at zero for the new page.
        loadAttempts = 0;
        if (refreshTimer != null && !refreshTimer.isDisposed()) {
            refreshTimer.dispose();
            refreshTimer = null;
        }
        // interval first emits after two seconds. Trace: grabs at 2, 4, … 16 s raise loadAttempts
        // to 2, 4, … 16, and the tick at 18 s sees 16 > 14 and stops. A parse that returns an
        // empty list leaves the timer running, so the next grab tries again.
        refreshTimer = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (loadAttempts <= 14) {
                        if (webView != null) {
                            webView.loadUrl("javascript:window.Html.getSource(" +
                                    "document.getElementsByTagName('html')[0].innerHTML);");
                        }
                        loadAttempts += 2;
                    } else {
                        stopLoading();
                    }
                });
    }

    @Override
    public void onSubItemClick(int groupPosition, int childPosition) {
        // Sub-item clicks only show the item's title in a snackbar and load nothing.
        ArmsUtils.snackbarText(mediaEntries.get(groupPosition).getMsg().get(childPosition).getTitle());
    }

    /**
     * Category chip click. Any page still loading is stopped first, so HTML from the old category
     * is not parsed under the new one.
     */
    @Override
    public void onNumberClick(int position) {
        stopLoading();
        for (int i = 0; i < yearChoices.size(); i++) {
            ChoiceBean bean = yearChoices.get(i);
            // Switching category resets the year row to the first entry, 热门 after the initial
            // setup.
            if (i == 0) {
                bean.setChoice(true);
                selectedYear = yearChoices.get(i).getTitle();
            } else {
                bean.setChoice(false);
            }
        }
        // category is set before refresh so that the header layout and URL use the new index.
        category = position;
        for (int i = 0; i < categories.size(); i++) {
            ChoiceBean bean = categories.get(i);
            if (i == position) {
                bean.setChoice(true);
            } else {
                bean.setChoice(false);
            }
        }
        // The keyword is cleared, so choosing the search chip shows an empty search bar and loads
        // nothing until a keyword is submitted.
        searchKeyword = null;
        yearAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
        onRefresh(refreshLayout);
    }

    /**
     * Ends the whole current load: refresh and load-more spinners, the polling timer, the WebView
     * and the host's progress. Each step checks for null first, so repeated calls (every result
     * display calls it) do nothing more.
     */
    public void stopLoading() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        if (refreshTimer != null && !refreshTimer.isDisposed()) {
            refreshTimer.dispose();
            refreshTimer = null;
        }
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (host != null) host.hideProgress();
    }

    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {

    }

    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept across view recreation, so the list, headers' data and scroll
        // state come back with it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tv_list, null);
        }

        // The kept root may still be attached to the container of an earlier view, and Android
        // refuses to add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Used for grouped sections (home page and the 热门 year). It replaces the whole list and turns
     * load-more off, because these views are one page only. An empty result returns before
     * stopLoading, so polling continues.
     */
    public void showMediaEntries(List<MediaEntry> newEntries) {
        if (newEntries.size() == 0) return;
        if (page == 1) {
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if (adView != null) {
                mediaAdapter.addHeaderView(adView);
            }
            mediaAdapter.addHeaderView(categoryView);
            // The year row appears only for the middle categories, not for index 0 or search (3).
            if (category != 3 && category != 0) {
                mediaAdapter.addHeaderView(yearHeader);
            }
            mediaAdapter.addFooterView(footerView);
        }
        mediaEntries.clear();
        mediaEntries.addAll(newEntries);
        refreshLayout.setEnableLoadMore(false);
        emptyView.setVisibility(this.mediaEntries.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    /**
     * Used for flat item lists (search and non-热门 years). Each call adds one MediaEntry, titled by
     * its page number, holding the new window of items. Load-more stays on only while a page looks
     * full.
     */
    public void showMsgBeans(List<MsgBean> values) {
        if (values.size() == 0) return;
        if (page == 1) {
            allMessages = new ArrayList<>();
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if (adView != null) {
                mediaAdapter.addHeaderView(adView);
            }
            mediaAdapter.addHeaderView(categoryView);
            if (category != 3 && category != 0) {
                mediaAdapter.addHeaderView(yearHeader);
            }
            if (category == 3) {
                mediaAdapter.addHeaderView(searchView);
            }
            mediaAdapter.addFooterView(footerView);
        }
        allMessages.addAll(values);
        List<MsgBean> subMessages;
        // Each call appends to allMessages and shows only the current page's 30-item window. Page
        // 2 with 45 messages gives subList(30, 45). The window starts no later than this page's
        // own first item, as search pages hold fewer than 30.
        int start = Math.min((page - 1) * 30, allMessages.size() - values.size());
        if (page * 30 < allMessages.size()) {
            subMessages = allMessages.subList(start, page * 30);
        } else {
            subMessages = allMessages.subList(start, allMessages.size());
        }
        MediaEntry entry = new MediaEntry();
        if (category == 3) {
            entry.setList(true);
        }
        // The label counts existing entries, so the third page added is labelled 第3页.
        entry.setType("第" + (this.mediaEntries.size() + 1) + "页");
        // The window is copied because subList is a view of allMessages. A later addAll to that
        // list would make an old view fail.
        entry.setMsg(new ArrayList<>(subMessages));
        this.mediaEntries.add(entry);
        refreshLayout.setEnableLoadMore(true);
        // Category lists are treated as ended below 30 items and search below 10. In the search
        // trace above, 12 items keep load-more enabled.
        if (subMessages.size() < 30 && category != 3) {
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        if (subMessages.size() < 10 && category == 3) {
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        emptyView.setVisibility(this.mediaEntries.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    /**
     * A refresh runs only when nothing is shown, so existing results are not reloaded.
     */
    public void loadIfEmpty() {
        if (mediaEntries.size() == 0) {
            onRefresh(refreshLayout);
        }
    }

    /**
     * Rebuilds the search-mode headers around the kept results and puts the last keyword back into
     * the search field.
     */
    public void restoreSearch() {
        mediaAdapter.removeAllHeaderView();
        mediaAdapter.removeAllFooterView();
        if (adView != null) {
            mediaAdapter.addHeaderView(adView);
        }
        mediaAdapter.addHeaderView(categoryView);
        mediaAdapter.addHeaderView(searchView);
        mediaAdapter.addFooterView(footerView);
        mediaAdapter.notifyDataSetChanged();
        searchInput.setText(searchKeyword);
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // The root view is kept by initView, but initData runs again for each view. The views are
        // looked up again and the header views are inflated again.
        refreshLayout = rootView.findViewById(R.id.scroll_view);
        recyclerView = rootView.findViewById(R.id.list_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        topBar = rootView.findViewById(R.id.title_bar_view);
        // The category and year lists live as fields beyond the view, so they are filled only the
        // first time. Later runs keep the user's selection.
        if (categories.size() == 0) {
            for (int i = 0; i < categoryNames.length; i++) {
                ChoiceBean bean = new ChoiceBean();
                bean.setTitle(categoryNames[i]);
                if (i == 0) {
                    bean.setChoice(true);
                } else {
                    bean.setChoice(false);
                }
                categories.add(bean);
            }
        }

        categoryView = LayoutInflater.from(getContext()).inflate(R.layout.item_choice_row, null, false);
        View titleView = categoryView.findViewById(R.id.title_view);
        titleView.setVisibility(View.VISIBLE);
        RecyclerView categoryRecyclerView = categoryView.findViewById(R.id.list_view);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getContext());
        categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        // Chip clicks in the category row go to onNumberClick.
        categoryAdapter.setListener(this);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();
        yearHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_choice_row, null, false);
        RecyclerView yearRecyclerView = yearHeader.findViewById(R.id.list_view);
        LinearLayoutManager yearLayoutManager = new LinearLayoutManager(getContext());
        yearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        yearRecyclerView.setItemAnimator(new DefaultItemAnimator());
        yearRecyclerView.setLayoutManager(yearLayoutManager);

        yearRecyclerView.setAdapter(yearAdapter);
        // The first built-in entry becomes the active year, matching the reset in
        // onNumberClick.
        if (yearChoices.size() == 0) {
            ChoiceBean bean = new ChoiceBean();
            bean.setTitle("热门");
            selectedYear = bean.getTitle();
            bean.setChoice(true);
            yearChoices.add(bean);
            bean = new ChoiceBean();
            bean.setTitle("全部");
            yearChoices.add(bean);
            yearAdapter.notifyDataSetChanged();
        }
        // A year chip click marks only that chip, records its title as selectedYear and reloads
        // from page 1 in the same category.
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

        topBar.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.empty));
        emptyView.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.drawable.no_content));
        emptyView.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.gray_bg));
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_paging, null, false);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getContext());
        listLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(listLayoutManager);
        mediaAdapter.setListener(this);
        recyclerView.setAdapter(mediaAdapter);

        // Load-more stays off until a result or kept entries turn it on. The checks below can turn
        // it off again.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        setupSearch();
        // The parent fragment is cast directly, so this fragment must sit inside a
        // RegionTvFragment. Without any parent, host is null, and every use of it checks for that.
        host = (RegionTvFragment) getParentFragment();
        // Runs after host is set, so the initial hideFab reaches the host.
        setupScrollListener();
        loadAd();
        if (mediaEntries.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            mediaAdapter.removeAllHeaderView();
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            refreshLayout.setEnableLoadMore(true);
            // In search mode the search bar header and the kept keyword are restored along with
            // the results.
            if (category == 3) {
                restoreSearch();
            }
        }
        // A last search page below 10 results or the home category mean there is nothing more to
        // page.
        if (category == 3 && (mediaEntries.size() == 0 || mediaEntries.get(mediaEntries.size() - 1).getMsg().size() < 10)) {
            refreshLayout.setEnableLoadMore(false);
        }
        if (this.category == 0) {
            refreshLayout.setEnableLoadMore(false);
        }
    }

    @Override
    public void onItemClick(int groupPosition, int childPosition) {
        // The clicked position is stored before loading because the HTML arrives later and
        // HtmlBridge looks the item up again by these indices.
        selectedGroup = groupPosition;
        selectedItem = childPosition;
        isListRequest = false;
        loadCurrentPage();
    }

    @Override
    public void onLoadMore(RefreshLayout layout) {
        isListRequest = true;
        page++;
        loadCurrentPage();
    }

    @Override
    public void onDestroy() {
        // The timer and WebView are released before the fragment goes away, so no tick or callback
        // runs for a dead fragment.
        stopLoading();
        super.onDestroy();
    }

    @Override
    public void onRefresh(RefreshLayout layout) {
        isListRequest = true;
        page = 1;
        this.mediaEntries.clear();
        mediaAdapter.removeAllHeaderView();
        mediaAdapter.removeAllFooterView();
        if (adView != null) {
            mediaAdapter.addHeaderView(adView);
        }
        mediaAdapter.addHeaderView(categoryView);
        if (category != 3 && category != 0) {
            mediaAdapter.addHeaderView(yearHeader);
        }
        mediaAdapter.addFooterView(footerView);
        // In search mode the search bar goes below the category row. The search field gets focus,
        // the soft keyboard opens, and the cursor moves to the end of any kept text.
        if (category == 3) {
            mediaAdapter.addHeaderView(searchView);
            mediaAdapter.notifyDataSetChanged();
            searchInput.requestFocus();
            inputManager.showSoftInput(searchInput, 0);
            searchInput.setSelection(searchInput.getText().toString().length());
        } else {
            mediaAdapter.notifyDataSetChanged();
        }
        loadCurrentPage();
    }

    // Receives the page HTML from the WebView and parses it for the current mode
    class HtmlBridge {
        /**
         * The WebView calls this on its own bridge thread, not the main thread. Parsing runs on an
         * io thread and only the observer's onNext touches views, on the main thread.
         */
        @JavascriptInterface
        public void getSource(String html) {
            Observable observable;
            SimpleObserver subscriber;
            // The mode is read when the HTML arrives, not when the load started. Code that changes
            // isListRequest, category or selectedYear should stop loading first, as onNumberClick
            // does.
            if (isListRequest) {
                if (category == 0) {
                    observable = Observable.create(e -> e.onNext(new HanjutvParser().parseFeaturedSections(
                            org.jsoup.Jsoup.parse(html)))).subscribeOn(io.reactivex.schedulers.Schedulers
                            .io()).observeOn(AndroidSchedulers.mainThread());
                    subscriber = new SimpleObserver<List<MediaEntry>>() {
                        @Override
                        public void onNext(List<MediaEntry> values) {
                            showMediaEntries(values);
                        }
                    };
                } else {
                    if (category == 3) {
                        observable = Observable.create(e -> e.onNext(new HanjutvParser().parseSearchResults(
                                org.jsoup.Jsoup.parse(html)))).subscribeOn(io.reactivex.schedulers.Schedulers
                                .io()).observeOn(AndroidSchedulers.mainThread());
                        subscriber = new SimpleObserver<List<MsgBean>>() {
                            @Override
                            public void onNext(List<MsgBean> values) {
                                showMsgBeans(values);
                            }
                        };
                    } else {
                        // The first year entry (热门) is parsed as grouped sections; any other is
                        // a flat item list paged 30 at a time.
                        if ("热门".equals(selectedYear)) {
                            observable = Observable.create(e -> e.onNext(new HanjutvParser().parseMediaSections(
                                    org.jsoup.Jsoup.parse(html)))).subscribeOn(io.reactivex.schedulers.Schedulers
                                    .io()).observeOn(AndroidSchedulers.mainThread());
                            subscriber = new SimpleObserver<List<MediaEntry>>() {
                                @Override
                                public void onNext(List<MediaEntry> values) {
                                    showMediaEntries(values);
                                }
                            };
                        } else {
                            // The year chips found on a category page are added once. The list
                            // holds exactly the two built-in chips until then, so a size below 3
                            // means they are not yet added. This runs on the UI thread because the
                            // adapter is changed.
                            ThreadUtils.runOnUiThread(() -> {
                                if (yearChoices.size() < 3) {
                                    yearChoices.addAll(new HanjutvParser().parseSwiperChoices(
                                            org.jsoup.Jsoup.parse(html)));
                                    yearAdapter.notifyDataSetChanged();
                                }
                            });
                            observable = Observable.create(e -> e.onNext(new HanjutvParser().parseItems(
                                    org.jsoup.Jsoup.parse(html)))).subscribeOn(io.reactivex.schedulers.Schedulers
                                    .io()).observeOn(AndroidSchedulers.mainThread());
                            subscriber = new SimpleObserver<List<MsgBean>>() {
                                @Override
                                public void onNext(List<MsgBean> values) {
                                    showMsgBeans(values);
                                }
                            };
                        }
                    }
                }
            } else {
                // Detail mode: the show type is taken from the clicked item's URL. "dianying" wins
                // over "hanju", and "zongyi" counts only when "dianying" is absent, so a URL with
                // both hanju and zongyi gives 综艺.
                observable = Observable.create(e -> {
                    String url = mediaEntries.get(selectedGroup).getMsg().get(selectedItem).getUrl();
                    String typeName = url.contains("hanju") ? "韩剧" : "";
                    if (url.contains("dianying")) {
                        typeName = "电影";
                    } else {
                        if (url.contains("zongyi")) {
                            typeName = "综艺";
                        }
                    }
                    e.onNext(new HanjutvParser().parseDetail(typeName, org.jsoup.Jsoup.parse(html)));
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                subscriber = new SimpleObserver<MsgBean>() {
                    @Override
                    public void onNext(MsgBean value) {
                        // The result is used only once loadAttempts exceeds 1, that is after the
                        // first polling tick has counted. Results before then are dropped and
                        // polling continues.
                        if (loadAttempts > 1) {
                            stopLoading();
                            // A null platform means the page gave nothing playable. Loading has
                            // already stopped, so the user only sees the toast.
                            if (value.getPlatform() == null) {
                                Toast.makeText(getContext(), "该视频暂无直播，可搜索下载", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String url = mediaEntries.get(selectedGroup).getMsg().get(selectedItem).getUrl();
                            String typeName = url.contains("hanju") ? "韩剧" : "";
                            if (url.contains("dianying")) {
                                typeName = "电影";
                            } else {
                                if (url.contains("zongyi")) {
                                    typeName = "综艺";
                                }
                            }
                            // Type, title, cover and URL are taken from the clicked list item
                            // rather than the parsed page, and the filled bean goes to the player
                            // under the key "media".
                            value.setType(typeName);
                            value.setTitle(mediaEntries.get(selectedGroup).getMsg().get(selectedItem).getTitle());
                            value.setCover(mediaEntries.get(selectedGroup).getMsg().get(selectedItem).getCover());
                            value.setUrl(url);
                            Intent intent = new Intent(getContext(), TvHanJuPlayerActivity.class);
                            intent.putExtra("media", value);
                            startActivity(intent);
                        }
                    }
                };
            }
            // Each HTML grab starts its own parse, so several parses can be in flight. The first
            // non-empty result stops loading.
            observable.subscribe(subscriber);
        }
    }
}
