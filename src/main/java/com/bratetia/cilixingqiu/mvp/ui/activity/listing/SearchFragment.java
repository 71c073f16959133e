/*
 * Drives a two-stage web search inside a hidden WebView: a keyword search first loads a page whose
 * results become banner headers, then the chosen search site's result page is loaded and scraped
 * into the list, with further pages fetched on pull-up. The WebView is never read directly; once a
 * page starts loading, a 2-second poll injects JavaScript that hands the page HTML back through
 * HtmlBridge, which parses it with Jsoup and routes it to the presenter according to loadMode.
 * Results come back through showBanners, showLists and showDetail, and the last two normally end
 * in finishLoading, which stops the poll and destroys the WebView, so the next load creates a
 * fresh one. Tapping a result opens a dialog of download and copy actions, and a floating button
 * switches between scrolling to the top and reopening the search bar.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.se_bastiaan.torrentstream.utils.ThreadUtils;
import com.google.gson.Gson;
import com.jess.arms.base.BaseFragment;
import com.bratetia.cilixingqiu.app.SimpleTextWatcher;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.parser.DoubanParser;
import com.bratetia.cilixingqiu.parser.dispatch.ParserDispatcher;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.di.ListComponent;
import com.bratetia.cilixingqiu.util.MagnetPopupHelper;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.BeanCache;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.bratetia.cilixingqiu.mvp.presenter.ListPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.MainActivity;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.BannerHolder;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceListAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceTextAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadManager;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.bratetia.cilixingqiu.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * All list, banner and suggestion state lives in fields, and initView reuses rootView, so both
 * survive the view being recreated.
 */
public class SearchFragment extends BaseFragment<ListPresenter> implements BannerView, OnRefreshListener, OnLoadMoreListener, BannerHolder.OnBannerClickListener, ListAdapter.OnItemClickListener, ChoiceTextAdapter.OnTextClickListener {
    ImageView emptyImage;
    RecyclerView listView;
    LinearLayout contentLayout;
    RefreshLayout refreshLayout;
    EditText searchInput;
    FloatingActionButton scrollFab;
    RecyclerView suggestionList;
    View searchBar;

    /**
     * Obtained in initListeners; used to show the keyboard from the FAB and to hide it from the
     * hint view.
     */
    InputMethodManager inputMethodManager;
    // 101: search page, 201: result list, 202: item detail
    int pageNumber = 1, loadMode;
    /**
     * keyword is the term of the current search and is set only by search(); lastKeyword holds the
     * last tapped suggestion, so the text watcher skips fetching suggestions for it.
     */
    String keyword, lastKeyword;
    /**
     * Index into listItems of the item whose detail page is being scraped; showDetail writes the
     * scraped fields back to that item.
     */
    int selectedPosition;
    MainActivity mainActivity;
    View bannerView, adView, headerView, searchHintView;
    /**
     * Created lazily by initWebView and destroyed and nulled by finishLoading, so each load after
     * finishLoading gets a new instance.
     */
    WebView webView;
    /**
     * Interval subscription from startPolling; startPolling and finishLoading both dispose the
     * previous one, so at most one poll runs at a time.
     */
    Disposable pollSubscription;
    /**
     * Ticks of the current poll, reset to 0 at each page start; both the 15-tick cutoff and the
     * empty-page check in showLists read it.
     */
    int pollCount;

    /**
     * Results from every loaded page; the adapter wraps this same list, so each change must be
     * followed by notifyDataSetChanged.
     */
    List<ListBean> listItems = new ArrayList<>();
    ListAdapter listAdapter = new ListAdapter(listItems);

    List<ChoiceBean> choiceItems = new ArrayList<>();
    ChoiceListAdapter choiceAdapter = new ChoiceListAdapter(choiceItems);
    /**
     * scrollToTop picks what a FAB click does: true scrolls the list to position 0, false reopens
     * the search bar.
     */
    boolean scrollToTop = false, searchStarted;
    // rootView and its views outlive initData, so their listeners are added once
    boolean listening;
    /**
     * Suggestions for the typed text, at most five, shown under the search input.
     */
    List<ChoiceBean> suggestionItems = new ArrayList<>();
    ChoiceTextAdapter suggestionAdapter = new ChoiceTextAdapter(suggestionItems);

    /**
     * Banner messages from the last showBanners call; showBanners replaces the list rather than
     * clearing it, and onBannerClick indexes into it.
     */
    List<MsgBean> msgItems = new ArrayList<>();
    /**
     * Inflated once by initView and kept for the fragment's life, so the views found in it and
     * their listeners persist across initData calls.
     */
    private View rootView;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * The ad header is optional: when this returns null, the header builders skip it.
     */
    private void initAdView() {
        adView = SiteAdManager.getInstance().createListAdView(getContext());
    }

    @SuppressLint("RestrictedApi")
    private void initListeners() {
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only the scroll listener is guarded; the flag is then set on every call. initSearchBar
        // runs earlier in initData and reads the flag first, so the text watcher is also added on
        // the first pass.
        if (!listening)
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollFab.setVisibility(View.VISIBLE);
                // Scrolling down the list, or resting at the very top, puts the FAB in search
                // mode; scrolling back up anywhere else turns it into a scroll-to-top button.
                if (dy > 0 || !recyclerView.canScrollVertically(-1)) {
                    resetFab();
                } else {
                    showScrollTopFab();
                }
            }
        });
        listening = true;

        // In search mode the FAB hides itself and shows the search bar with the keyboard up and
        // the cursor placed after the current text.
        scrollFab.setOnClickListener(view -> {
            if (scrollToTop) {
                listView.smoothScrollToPosition(0);
            } else {
                scrollFab.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                inputMethodManager.showSoftInput(searchInput, 0);
                searchInput.setSelection(searchInput.getText().toString().length());
                searchHintView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the horizontal site-picker header. The choice list is filled from SiteManager only
     * while it is empty, so earlier picks survive, but a new header view is inflated on each call
     * and replaces the previous one.
     */
    private void initChoices() {
        if (choiceItems.size() == 0) {
            choiceItems.addAll(SiteManager.getInstance().getSearchSiteChoices());
            for (int i = 0; i < choiceItems.size(); i++) {
                choiceItems.get(i).isChoice();
            }
        }
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.banner_search_view, null, false);
        headerView.findViewById(R.id.choice_name).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.choice_list).setVisibility(View.VISIBLE);
        RecyclerView choiceList = headerView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        choiceList.setItemAnimator(new DefaultItemAnimator());
        choiceList.setLayoutManager(layoutManager);
        choiceList.setAdapter(choiceAdapter);
        choiceAdapter.notifyDataSetChanged();

        // Picking a site marks only that entry as chosen and saves its title as the search site.
        // It then restarts at page 1 through loadPage, which goes straight to the result-list
        // stage without reloading banners.
        choiceAdapter.setListener(position -> {
            for (int i = 0; i < choiceItems.size(); i++) {
                ChoiceBean item = choiceItems.get(i);
                if (i == position) {
                    item.setChoice(true);
                } else {
                    item.setChoice(false);
                }
            }
            choiceAdapter.notifyDataSetChanged();
            SiteManager.getInstance().saveSearchSite(choiceItems.get(position).getTitle());
            pageNumber = 1;
            listItems.clear();
            listAdapter.notifyDataSetChanged();
            loadPage();
        });
    }

    /**
     * Finds the search bar views and wires up the hint, the suggestion list, the text watcher and
     * the search key; the hint starts hidden.
     */
    @SuppressLint("RestrictedApi")
    private void initSearchBar() {
        searchBar = rootView.findViewById(R.id.search_bar);
        // scrollFab must already be found, which initData does before calling this.
        if (scrollFab.getVisibility() != View.VISIBLE) {
            searchBar.setVisibility(View.VISIBLE);
        }
        searchInput = searchBar.findViewById(R.id.search_input);
        searchHintView = searchBar.findViewById(R.id.search_hint);
        searchHintView.setVisibility(View.GONE);
        // Dismissing the hint hides the whole bar when results or banners are behind it, but only
        // the hint itself on an empty page, so the input stays reachable; it then hides the
        // keyboard and puts the FAB back in search mode.
        searchHintView.setOnClickListener(view -> {
            (listItems.size() > 0 || msgItems.size() > 0 ? searchBar : searchHintView).setVisibility(View.GONE);
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); //强制隐藏键盘
            scrollFab.setVisibility(View.VISIBLE);
            scrollFab.setImageResource(R.mipmap.scroll_top);
            scrollToTop = false;
        });

        suggestionList = searchBar.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        suggestionList.setItemAnimator(new DefaultItemAnimator());
        suggestionList.setLayoutManager(layoutManager);
        suggestionAdapter.setListener(this);
        suggestionList.setAdapter(suggestionAdapter);

        if (!listening)
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = searchInput.getText().toString();
                // Empty text clears the suggestions. Text equal to lastKeyword is a suggestion
                // just tapped in onTextClick, which sets lastKeyword before setText, so it
                // triggers no new request.
                if (keyword.length() == 0) {
                    suggestionItems.clear();
                    suggestionAdapter.notifyDataSetChanged();
                } else if (!keyword.equals(lastKeyword)) {
                    if (mPresenter != null) {
                        mPresenter.loadSuggestions(keyword);
                    }
                    searchStarted = false;
                }
            }
        });

        // Only the keyboard's search action starts a search; returning false leaves the event to
        // the default editor handling as well.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchInput.getText().toString());
            }
            return false;
        });
    }

    /**
     * Result-list stage: switches the bridge to list parsing (201) and loads the result page of
     * the saved search site for the current keyword and page. For example, after onLoadMore moves
     * from page 1, pageNumber is 2 and page 2's URL is loaded.
     */
    private void loadPage() {
        loadMode = 201;
        initWebView();
        String siteName = SiteManager.getInstance().getSearchSite();
        String url = ParserDispatcher.getInstance().buildSearchUrl(siteName, pageNumber, keyword, 0);
        webView.loadUrl(url);
    }

    /**
     * Creates the WebView only when none exists, attaches it to the container and exposes
     * HtmlBridge as window.Html, the name the polling script calls.
     */
    private void initWebView() {
        if (webView == null) {
            FrameLayout container = rootView.findViewById(R.id.container);
            webView = WebViewHelper.createWebView(getContext(), container);
            webView.addJavascriptInterface(new HtmlBridge(), "Html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each page start restarts polling and resets its counter.
                    startPolling();
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    // Any SSL certificate error cancels the load instead of proceeding.
                    sslErrorHandler.cancel();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 the activity's progress display is hidden; any other value is shown
                    // as it is.
                    if (newProgress == 100) {
                        mainActivity.hideProgress();
                    } else {
                        mainActivity.showProgress(newProgress);
                    }
                }
            });
        }
    }

    /**
     * Clears the suggestions and, for a non-empty keyword, stores it, hides the bar and calls
     * onRefresh directly, which begins the banner stage. An empty keyword only shows a toast
     * asking for input and leaves the bar open.
     */
    private void search(String keyword) {
        resetFab();
        suggestionItems.clear();
        suggestionAdapter.notifyDataSetChanged();
        searchHintView.setVisibility(View.VISIBLE);
        if (keyword.length() == 0) {
            Toast.makeText(getContext(), "请输入搜索内容！", Toast.LENGTH_SHORT).show();
        } else {
            this.keyword = keyword;
            searchBar.setVisibility(View.GONE);
            // Pull-to-refresh stays off until the first search, because onRefresh builds its URL
            // from keyword.
            refreshLayout.setEnableRefresh(true);
            onRefresh(refreshLayout);
        }
    }

    // Reads the page source every 2 seconds, giving up after 15 tries
    private void startPolling() {
        // Timing: ticks 1 to 15, at 2 s through 30 s, each inject the script; tick 16, at 32 s,
        // calls finishLoading, which disposes this subscription.
        pollCount = 0;
        // Disposing the previous subscription keeps a single poll alive when pages start back to
        // back.
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        // Ticks are delivered on the main thread because the WebView's loadUrl has to be called on
        // the thread that owns it.
        pollSubscription = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(number -> {
                    if (pollCount < 15) {
                        if (webView != null) {
                            // The banner stage sends only the inner HTML of the first element with
                            // class search-result; if that element does not exist yet, the script
                            // throws and nothing comes back on that tick. The other modes send the
                            // whole html element.
                            webView.loadUrl(loadMode == 101 ? "javascript:window.Html.getSource(document.getElementsByClassName('search-result')[0].innerHTML);" :
                                    "javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                        }
                        pollCount++;
                    } else {
                        finishLoading();
                    }
                });
    }

    @Override
    public void onBannerClick(int position) {
        // position indexes msgItems, the same list the carousel was built from in showBanners.
        NavigationHelper.openMedia(msgItems.get(position));
    }

    /**
     * Search mode of the FAB: the scroll_top icon, and a click reopens the search bar.
     */
    @SuppressLint("RestrictedApi")
    public void resetFab() {
        scrollFab.setVisibility(View.VISIBLE);
        scrollFab.setImageResource(R.mipmap.scroll_top);
        scrollToTop = false;
    }

    /**
     * Scroll mode of the FAB: the scroll_up icon, and a click smooth-scrolls the list to the top.
     */
    @SuppressLint("RestrictedApi")
    public void showScrollTopFab() {
        scrollFab.setVisibility(View.VISIBLE);
        scrollFab.setImageResource(R.mipmap.scroll_up);
        scrollToTop = true;
    }

    /**
     * Ends any load: stops polling, destroys the WebView, stops both refresh indicators and hides
     * the progress display. The poll and WebView steps check for null first, so a repeated call
     * skips them.
     */
    public void finishLoading() {
        if (pollSubscription != null && !pollSubscription.isDisposed()) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        // With nothing loaded on page 1, pull-up stays enabled so the user can retry; because the
        // list is empty, onLoadMore then reloads page 1.
        if (pageNumber == 1 && listItems.size() == 0) {
            if (refreshLayout != null) {
                refreshLayout.setEnableLoadMore(true);
            }
        }
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        mainActivity.hideProgress();
    }

    /**
     * Switches the bridge to detail parsing (202) and marks the item as clicked. If BeanCache
     * holds an entry for the item, looked up by its JSON, the cached hash, magnet link, brief and
     * image are copied onto it before the dialog opens.
     */
    @Override
    public void onItemClick(int position) {
        loadMode = 202;
        selectedPosition = position;
        listItems.get(position).setClick(true);
        ListBean cachedBean = BeanCache.getCachedBean(new Gson().toJson(listItems.get(position)));
        if (cachedBean.isCache()) {
            listItems.get(position).setHash(cachedBean.getHash());
            listItems.get(position).setMagnetUrl(cachedBean.getMagnetUrl());
            listItems.get(position).setBrief(cachedBean.getBrief());
            listItems.get(position).setImageUrl(cachedBean.getImageUrl());
        }
        listAdapter.notifyDataSetChanged();

        // finishLoading may have destroyed the previous WebView, so one is created here before it
        // is handed to the dialog actions.
        initWebView();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.item_more_view, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Dialog_No_Border).create();
        dialog.setView(dialogView);
        // Every action binder gets the same dialog view, dialog and item position; the dialog is
        // shown only after all of them are bound.
        DialogActions.bindSendToDownloader(webView, dialogView, dialog, listItems, position);
        DialogActions.bindAddToDownloads(mPresenter, webView, dialogView, dialog, listAdapter, listItems, position);
        DialogActions.bindCancelAction(dialogView, dialog);
        DialogActions.bindToPhoneDownload(webView, dialogView, dialog, listAdapter, listItems, position);
        DialogActions.bindCloseAction(dialogView, dialog);
        DialogActions.bindCopyAction(webView, dialogView, dialog, listAdapter, listItems, position);
        dialog.show();
    }

    /**
     * Fills the input with the tapped suggestion and searches for it at once.
     */
    @Override
    public void onTextClick(int position) {
        String keyword = suggestionItems.get(position).getTitle();
        this.lastKeyword = keyword;
        searchInput.setText(keyword);
        search(keyword);
    }

    /**
     * Runs after initView, so rootView already exists. initChoices must run first because it
     * creates headerView, which the later header rebuilds add. initSearchBar must run before
     * initListeners, which sets listening. The visible state is then restored from the lists,
     * which are fields and survive.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void initData(@Nullable Bundle savedInstanceState) {
        emptyImage = rootView.findViewById(R.id.empty_image);
        ImageView badgeView = rootView.findViewById(R.id.bt_badge);
        listView = rootView.findViewById(R.id.recyclerView);
        contentLayout = rootView.findViewById(R.id.content_layout);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        scrollFab = rootView.findViewById(R.id.scroll_top_fab);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setLayoutManager(layoutManager);
        listAdapter.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);

        // Both gestures stay off until there is something to refresh or extend: search() turns
        // refresh on, and a non-empty page turns load-more on.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(this);
        refreshLayout.setOnRefreshListener(this);

        initChoices();
        initAdView();
        initWebView();
        initSearchBar();
        initListeners();

        // With earlier results the list is shown and the search bar and hint are hidden; with only
        // banners, the empty image is hidden but load-more stays off.
        if (listItems.size() > 0) {
            emptyImage.setVisibility(View.INVISIBLE);
            refreshLayout.setEnableLoadMore(true);
            searchBar.setVisibility(View.GONE);
            searchHintView.setVisibility(View.GONE);
        } else {
            if (msgItems.size() > 0) {
                emptyImage.setVisibility(View.INVISIBLE);
            } else {
                emptyImage.setVisibility(View.VISIBLE);
            }
            refreshLayout.setEnableLoadMore(false);
        }
        contentLayout.setVisibility(View.VISIBLE);
        scrollFab.setVisibility(View.VISIBLE);
        scrollFab.setImageResource(R.mipmap.scroll_top);

        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Banner-stage result. The headers are rebuilt in a fixed order: the banner view (a single
     * card for one message, a carousel for more, none for zero), the site picker, then the ad if
     * there is one. loadPage then moves on to the result list for the same keyword.
     */
    @Override
    public void showBanners(List<MsgBean> items) {
        emptyImage.setVisibility(View.INVISIBLE);
        listAdapter.removeAllHeaderView();
        listAdapter.notifyDataSetChanged();
        // A new ArrayList is made, so later changes to the caller's list do not shift the indexes
        // onBannerClick uses.
        msgItems = new ArrayList<>(items);
        if (items.size() == 1) {
            bannerView = BannerViews.getInstance().createMsgView(msgItems.get(0));
            if (bannerView != null) {
                listAdapter.addHeaderView(bannerView);
            }
        } else if (items.size() > 1) {
            bannerView = BannerViews.getInstance().createBannerView(msgItems, this);
            if (bannerView != null) {
                listAdapter.addHeaderView(bannerView);
            }
        }
        listAdapter.addHeaderView(headerView);
        if (adView != null) {
            listAdapter.addHeaderView(adView);
        }
        loadPage();
    }

    /**
     * Example: with 20 items from page 1, pageNumber moves to 2; with an empty list it goes back
     * to 1, so a failed first page is tried again.
     */
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        if (listItems.size() > 0) {
            pageNumber++;
        } else {
            pageNumber = 1;
        }
        loadPage();
    }

    /**
     * Stops polling and destroys the WebView before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        finishLoading();
        super.onDestroy();
    }

    /**
     * On page 1 with results, the headers are rebuilt as banner, site picker and ad, reusing the
     * bannerView from showBanners.
     */
    @Override
    public void showLists(List<ListBean> items) {
        emptyImage.setVisibility(View.INVISIBLE);
        if (pageNumber == 1 && items.size() > 0) {
            listAdapter.removeAllHeaderView();
            listAdapter.notifyDataSetChanged();
            if (bannerView != null) {
                listAdapter.addHeaderView(bannerView);
            }
            listAdapter.addHeaderView(headerView);
            if (adView != null) {
                listAdapter.addHeaderView(adView);
            }
        }

        // An empty page 1 is ignored while pollCount is below 10, and polling keeps running so a
        // later tick can read the page once it has rendered. From 10 on, the empty page is
        // accepted and ends the load. An empty later page adds nothing and also ends the load.
        if (items.size() == 0 && pageNumber == 1) {
            if (pollCount < 10) {
                return;
            }
        } else if (items.size() != 0) {
            // Pages accumulate: page 2's results are appended after page 1's, and load-more
            // becomes available.
            listItems.addAll(items);
            refreshLayout.setEnableLoadMore(true);
        }

        listAdapter.notifyDataSetChanged();
        resetFab();
        finishLoading();
    }

    /**
     * Detail-stage result. A valid magnet link is copied onto the selected item, and the item is
     * cached. Choice 2 also queues the item for download, and choice 3 copies the link to the
     * clipboard with a success toast; 0 and 1 add nothing. Without a valid link, a toast says
     * extraction failed and can be retried. Either way the load ends.
     */
    @Override
    public void showDetail(ListBean bean) {
        if (MagnetPopupHelper.isMagnetLink(bean.getMagnetUrl())) {
            listItems.get(selectedPosition).setHash(bean.getHash());
            listItems.get(selectedPosition).setMagnetUrl(bean.getMagnetUrl());
            listItems.get(selectedPosition).setBrief(bean.getBrief());
            listItems.get(selectedPosition).setImageUrl(bean.getImageUrl());
            listItems.get(selectedPosition).setClick(true);
            if (listItems.get(selectedPosition).getChoice() != 0 && listItems.get(selectedPosition).getChoice() != 1) {
                if (listItems.get(selectedPosition).getChoice() == 2) {
                    DownloadManager.addToDownloadList(new Gson().toJson(listItems.get(selectedPosition)));
                    listItems.get(selectedPosition).setDownload(true);
                } else if (listItems.get(selectedPosition).getChoice() == 3) {
                    SystemUtils.copyToClipboard(listItems.get(selectedPosition).getMagnetUrl());
                    Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                    listItems.get(selectedPosition).setCopy(true);
                }
            }
            // The cache entry lets onItemClick restore these fields the next time this item is
            // tapped.
            BeanCache.addToCache(new Gson().toJson(listItems.get(selectedPosition)));
        } else {
            Toast.makeText(getContext(), "提取链接失败，可重试", Toast.LENGTH_SHORT).show();
        }

        listAdapter.notifyDataSetChanged();
        finishLoading();
    }

    /**
     * Banner-stage start: resets to page 1, empties the list, keeps only the site-picker header,
     * forgets the old banner and loads the banner search URL for keyword in mode 101.
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        loadMode = 101;
        pageNumber = 1;
        listItems.clear();
        listAdapter.removeAllHeaderView();
        listAdapter.notifyDataSetChanged();
        listAdapter.addHeaderView(headerView);
        // Cleared so that showLists cannot re-add a banner from an earlier search when showBanners
        // is not reached.
        bannerView = null;

        emptyImage.setVisibility(View.VISIBLE);
        initWebView();
        webView.loadUrl(new DoubanParser().buildSearchUrl(keyword));
    }

    /**
     * Builds the DI component from the app-wide one and injects this fragment.
     */
    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {
        ListComponent.builder()
                .appComponent(appComponent)
                .fragmentModule(this)
                .build()
                .injectSearchFragment(this);
    }

    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is inflated once and reused. It is detached from any previous parent first,
        // because a view that already has a parent cannot be added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_fragment, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Shows at most five suggestions: with 8 results only the first 5 appear, and with 3 all 3 do.
     */
    @Override
    public void showSuggestions(List<String> items) {
        suggestionItems.clear();
        int count = items.size();
        if (count > 5) {
            count = 5;
        }
        for (int i = 0; i < count; i++) {
            ChoiceBean item = new ChoiceBean();
            item.setTitle(items.get(i));
            suggestionItems.add(item);
        }
        suggestionAdapter.notifyDataSetChanged();
    }

    /**
     * JavaScript bridge exposed as window.Html. getSource runs on the WebView's background
     * JavaScript thread, not the main thread, so the progress update below is posted with
     * runOnUiThread. The parsed document goes to the presenter by loadMode: 101 for banners, 201
     * for the list, 202 for detail.
     */
    class HtmlBridge {
        @JavascriptInterface
        public void getSource(String html) {
            Document document = Jsoup.parse(html);
            if (loadMode == 101) {
                if (mPresenter != null) {
                    mPresenter.loadBanners(document);
                }
            } else {
                // The list and detail parsers both receive the name of the current search site.
                String siteName = SiteManager.getInstance().getSearchSite();
                if (loadMode == 201) {
                    // A page whose title contains "Just a moment..." is not parsed; the progress
                    // is set to 30, and a later poll tick reads the page again.
                    if (document != null && document.title().contains("Just a moment...")) {
                        ThreadUtils.runOnUiThread(() -> mainActivity.showProgress(30));
                    } else {
                        if (mPresenter != null) {
                            mPresenter.loadList(document, siteName, pageNumber);
                        }
                    }
                } else if (loadMode == 202) {
                    if (mPresenter != null) {
                        mPresenter.loadDetail(document, siteName);
                    }
                }
            }
        }
    }
}
