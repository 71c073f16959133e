/*
 * Shows lists of shows from a website by loading each page in a WebView, pulling the rendered HTML
 * back through a JavaScript interface and parsing it with Jsoup via MeijuttSiteParser. A load
 * starts in onRefresh, onLoadMore or onItemClick, which call loadCurrentPage or load a detail URL
 * directly. startPolling then asks the page for its source every 2 seconds.
 * HtmlInterface.getSource sends each result by requestType and categoryIndex to onMediaLoaded,
 * onPageMessagesLoaded, onSearchResultLoaded or the player screen. stopLoading ends every cycle by
 * disposing the poller and destroying the WebView. Header rows, filter choices and loaded pages
 * live in fields that outlive the view, so a recreated view keeps its state.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.bratetia.cilixingqiu.parser.hanjutv.MeijuttSiteParser;
import com.bratetia.cilixingqiu.sitecache.SiteAdManager;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WebViewHelper;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceListAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.MediaAdapter;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The fragment itself handles paging, pull-to-refresh, taps on media items and taps on the
 * category row through onNumberClick. The area and year rows use their own anonymous listeners
 * instead.
 */
public class TvMeiJuFragment extends BaseFragment implements OnLoadMoreListener, OnRefreshListener, MediaAdapter.OnMediaClickListener, ChoiceListAdapter.OnNumberClickListener {
    /**
     * Created lazily by initWebView and nulled by stopLoading, so it exists only while a request
     * is running. Any code that touches it must check for null.
     */
    WebView webView;

    /**
     * Paging footer, added again after the headers on every header rebuild.
     */
    View footerView;
    /**
     * Ad header from SiteAdManager. It may be null, and every header rebuild skips it in that
     * case.
     */
    View adView;

    /**
     * Parent fragment that shows load progress and the scroll button. It is null when there is no
     * parent fragment, and every use checks for that.
     */
    RegionTvFragment callback;

    //刷新控件
    RefreshLayout refreshLayout;
    //消息列表
    RecyclerView mediaList;
    //当前分类索引
    int categoryIndex;
    //当前页数
    int pageNumber;
    //媒体组
    List<MediaEntry> mediaGroups = new ArrayList<>();
    //列表适配器
    MediaAdapter mediaAdapter = new MediaAdapter(mediaGroups);
    //空数据提示
    ImageView emptyView;

    //101:列表 102:详情
    int requestType;

    //点击的位置
    int selectedGroup;
    /**
     * Together with selectedGroup, indexes into mediaGroups to find the tapped item. It is read
     * again when the detail page source arrives.
     */
    int selectedItem;

    //背景容器
    LinearLayout container;

    //轮询计时（秒）
    int pollCount;
    /**
     * Subscription of the current poller. Each startPolling replaces it and stopLoading disposes
     * it.
     */
    Disposable pollDisposable;
    /**
     * Kept so that a later initScrollListener can remove it before adding a new one.
     */
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Main-thread handler that runs the 5-second delayed start of polling. Its pending callbacks
     * are cleared in onDestroy.
     */
    Handler handler = new Handler();

    /**
     * Used to open the keyboard when the search tab is refreshed.
     */
    InputMethodManager inputManager;
    /**
     * Area filter row. It is shown only for ordinary categories, and only once areaChoices has
     * been filled.
     */
    View areaHeader;

    /**
     * Year/type filter row. Only category 1 shows it.
     */
    View yearHeader;


    //头部Header
    View categoryHeader;

    //头部分类列表
    List<ChoiceBean> categoryChoices = new ArrayList<>();
    //头部分类列表适配器
    ChoiceListAdapter categoryAdapter = new ChoiceListAdapter(categoryChoices);

    /**
     * Filled once, from the first category list page that parses, and empty until then.
     */
    List<ChoiceBean> areaChoices = new ArrayList<>();
    //地区列表适配器
    ChoiceListAdapter areaAdapter = new ChoiceListAdapter(areaChoices);
    /**
     * Title of the chosen area, passed to buildListUrl. It stays empty until an area is tapped or
     * a category change picks the first parsed area.
     */
    String selectedArea = "";

    /**
     * Filled in the same single pass as areaChoices.
     */
    List<ChoiceBean> yearChoices = new ArrayList<>();
    //头部分类列表类型适配器
    ChoiceListAdapter yearAdapter = new ChoiceListAdapter(yearChoices);
    /**
     * Title of the chosen year/type, passed to buildListUrl the same way as selectedArea.
     */
    String selectedYear = "";


    /**
     * Index 0 is the home page, 1 is the only category with a type row, and 4 must stay equal to
     * searchCategoryIndex. The name itself is passed to buildListUrl.
     */
    private String[] categoryNames = new String[]{"首页", "美剧", "综艺", "卡通", "搜索"};

    /**
     * Input box inside searchView. Its IME search action starts a search.
     */
    EditText searchEdit;
    /**
     * Null means no search has been submitted in the current search tab. It is set on the IME
     * search action and cleared on every category change.
     */
    String searchKeyword;
    /**
     * Compared with categoryIndex everywhere to switch to search URLs, search parsing and the
     * search header.
     */
    int searchCategoryIndex = 4;
    /**
     * Search bar header. It is added to the list only while the search tab is selected.
     */
    View searchView;
    /**
     * Search pages end when a page has fewer than 5 results. Search results have no repeated-title
     * check.
     */
    int minPageSize = 5;

    /**
     * Takes no arguments. All state starts from field defaults, with category 0 and page 0 until
     * the first refresh sets page 1.
     */
    public static TvMeiJuFragment newInstance() {
        return new TvMeiJuFragment();
    }

    /**
     * Cached inflated root. initData and initWebView also look up child views through it.
     */
    private View rootView;

    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused, so the list and headers survive when the view
        // is created again.
        if (rootView == null) {
            // Inflated without a parent, because the framework attaches the returned view itself.
            rootView = inflater.inflate(R.layout.fragment_tv_list, null);
        }
        // A view can have only one parent. It is detached from the old container before being
        // returned, otherwise adding it again would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * No dependency injection is used here. All collaborators are created directly in this class.
     */
    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {

    }

    /**
     * Runs after initView each time the view is created. The header views are inflated fresh each
     * time, while the adapters, choice lists and loaded pages are kept in fields.
     */
    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        refreshLayout = rootView.findViewById(R.id.scroll_view);
        mediaList = rootView.findViewById(R.id.list_view);
        emptyView = rootView.findViewById(R.id.empty_view);
        container = rootView.findViewById(R.id.title_bar_view);
        // The title bar and the empty placeholder are styled from application resources, so no
        // activity context is needed.
        container.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.empty));
        emptyView.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.drawable.no_content));
        emptyView.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.gray_bg));

        // The choices are built only once, with the first entry selected, so a recreated view
        // keeps the current category.
        if (categoryChoices.size() == 0) {
            // One choice per category name, with only index 0 marked. This matches the default
            // categoryIndex of 0.
            for (int i = 0; i < categoryNames.length; i++) {
                ChoiceBean choiceBean = new ChoiceBean();
                choiceBean.setTitle(categoryNames[i]);
                if (i == 0) {
                    choiceBean.setChoice(true);
                } else {
                    choiceBean.setChoice(false);
                }
                categoryChoices.add(choiceBean);
            }
        }

        //建立分类headerView
        categoryHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_choice_row, null, false);
        // Only the category row shows its title view. The area and year rows keep the layout's
        // default visibility.
        categoryHeader.findViewById(R.id.title_view).setVisibility(View.VISIBLE);
        RecyclerView categoryRecyclerView = categoryHeader.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setLayoutManager(layoutManager);
        // Category taps go to this fragment's onNumberClick, which resets the filters and reloads.
        categoryAdapter.setListener(this);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();

        //建立footerView
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_paging, null, false);

        //建立消息列表
        LinearLayoutManager mediaLayoutManager = new LinearLayoutManager(getContext());
        // The media list is vertical, while the three choice rows are horizontal.
        mediaLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mediaList.setItemAnimator(new DefaultItemAnimator());
        mediaList.setLayoutManager(mediaLayoutManager);

        // onItemClick and onSubItemClick are called back through this listener.
        mediaAdapter.setListener(this);
        mediaList.setAdapter(mediaAdapter);

        // Paging stays off until a page of results arrives. onPageMessagesLoaded and
        // onSearchResultLoaded turn it on.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        //建立搜索框SearchView
        initSearchView();
        // The cast assumes the parent is a RegionTvFragment. With no parent fragment, callback is
        // null.
        callback=(RegionTvFragment)getParentFragment();
        // Must run after mediaList is found and callback is set, because the listener uses both.
        initScrollListener();

        // The ad view is created before the onRefresh call below, so the first header rebuild can
        // include it.
        initAdView();

        //建立地区headerView
        areaHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_choice_row, null, false);
        RecyclerView areaRecyclerView = areaHeader.findViewById(R.id.list_view);
        LinearLayoutManager areaLayoutManager = new LinearLayoutManager(getContext());
        areaLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        areaRecyclerView.setItemAnimator(new DefaultItemAnimator());
        areaRecyclerView.setLayoutManager(areaLayoutManager);
        areaRecyclerView.setAdapter(areaAdapter);
        // A tap marks only the chosen area, stores its title for buildListUrl and reloads from
        // page 1 with the new filter.
        areaAdapter.setListener(new ChoiceListAdapter.OnNumberClickListener() {
            @Override
            public void onNumberClick(int position) {
                //选中指定地区
                for (int i = 0; i < areaChoices.size(); i++) {
                    ChoiceBean choiceBean = areaChoices.get(i);
                    if (i == position) {
                        choiceBean.setChoice(true);
                        selectedArea = areaChoices.get(i).getTitle();
                    } else {
                        choiceBean.setChoice(false);
                    }
                }
                areaAdapter.notifyDataSetChanged();
                onRefresh(refreshLayout);
            }
        });

        //建立分类类型headerView
        yearHeader = LayoutInflater.from(getContext()).inflate(R.layout.item_choice_row, null, false);
        RecyclerView yearRecyclerView = yearHeader.findViewById(R.id.list_view);
        LinearLayoutManager yearLayoutManager = new LinearLayoutManager(getContext());
        yearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        yearRecyclerView.setItemAnimator(new DefaultItemAnimator());
        yearRecyclerView.setLayoutManager(yearLayoutManager);
        yearRecyclerView.setAdapter(yearAdapter);
        // Works like the area listener, but stores the title in selectedYear.
        yearAdapter.setListener(new ChoiceListAdapter.OnNumberClickListener() {
            @Override
            public void onNumberClick(int position) {
                //选中指定Type
                for (int i = 0; i < yearChoices.size(); i++) {
                    ChoiceBean choiceBean = yearChoices.get(i);
                    if (i == position) {
                        choiceBean.setChoice(true);
                        selectedYear = yearChoices.get(i).getTitle();
                    } else {
                        choiceBean.setChoice(false);
                    }
                }
                yearAdapter.notifyDataSetChanged();
                onRefresh(refreshLayout);
            }
        });

        //根据数据状态作出变更
        if (mediaGroups.size() == 0) {
            // With no data, the headers are cleared here and onRefresh rebuilds them before
            // requesting page 1.
            mediaAdapter.removeAllHeaderView();
            emptyView.setVisibility(View.VISIBLE);
            onRefresh(refreshLayout);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            // Pages kept from an earlier view are shown again, so paging resumes where it stopped.
            refreshLayout.setEnableLoadMore(true);

            // With data already present in the search tab, only the search box and keyword are
            // restored and no new request is made.
            if (categoryIndex == searchCategoryIndex) {
                restoreSearchText();
            }
        }

        // The home category is loaded as one page, so paging is kept off there.
        if (categoryIndex == 0) {
            refreshLayout.setEnableLoadMore(false);
        }
    }

    /**
     * createGridAdView may return null. All header rebuilds check adView before adding it.
     */
    private void initAdView(){
        adView=SiteAdManager.getInstance().createGridAdView(getContext());
    }

    /**
     * The scroll listener keeps the parent's button in step with the list position.
     */
    @SuppressLint("RestrictedApi")
    private void initScrollListener(){
        // Hides the button at setup, as the list starts at the top.
        if(callback!=null){
            callback.hideFab();
        }

        // The list outlives the view, so the listener of an earlier view is taken off.
        if (scrollListener != null) mediaList.removeOnScrollListener(scrollListener);
        // The listener is stored as it is added so a later call can remove it.
        mediaList.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scrolling down hides the button. Scrolling up shows it while the list is away
                // from the top, and hides it again at the top.
                if (dy>0) {
                    //向上滚动
                    if(callback==null){
                        return;
                    }
                    callback.hideFab();
                } else if (recyclerView.canScrollVertically(-1)) {
                    if(callback!=null){
                        callback.showFab();
                    }
                } else {
                    if(callback==null){
                        return;
                    }
                    callback.hideFab();
                }
            }
        });
    }

    private void initSearchView() {
        // Needs an attached activity, which is why this runs from initData.
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The bar is inflated without a parent. onRefresh and the search loaders add it to the
        // list as a header.
        searchView = LayoutInflater.from(getContext()).inflate(R.layout.search_bar_tv, null, false);
        searchEdit = searchView.findViewById(R.id.inputEdit);
        // Only the IME search action is handled. An empty keyword shows a prompt instead of
        // reloading.
        searchEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKeyword = searchEdit.getText().toString();

                if (searchKeyword.length() == 0) {
                    Toast.makeText(getContext(), "请输入搜索内容！", Toast.LENGTH_SHORT).show();
                } else {
                    onRefresh(refreshLayout);
                }
            }
            // Returning false lets the default editor action run as well.
            return false;
        });
    }

    /**
     * 加载当前页面的内容
     */
    private void loadCurrentPage() {
        // Each load sets requestType to list mode, then creates a WebView if stopLoading destroyed
        // the previous one. Polling begins 5 seconds later even if onPageFinished never fires.
        requestType = 101;
        initWebView();
        // In the search tab with no keyword yet, no URL is loaded.
        if (categoryIndex == searchCategoryIndex) {
            if (searchKeyword != null) {
                // The search URL depends only on the page number and the keyword. Area and year
                // filters are ignored.
                webView.loadUrl(new MeijuttSiteParser().buildSearchUrl(pageNumber, searchKeyword));
            }
        } else {
            // categoryIndex comes from a tap on the category row, so it is always between 0 and 4,
            // a valid index into categoryNames.
            webView.loadUrl(new MeijuttSiteParser().buildListUrl(categoryNames[categoryIndex], pageNumber, selectedYear, selectedArea));
        }

        //5秒后执行轮询操作
        handler.postDelayed(() -> startPolling(), 5000);
    }

    /**
     * Nothing happens while a WebView exists. Otherwise a new one is built and given the JS
     * bridge, the page-finished trigger for polling and progress reporting.
     */
    private void initWebView() {
        if (webView == null) {
            // The WebView is placed inside the container view of this fragment's root, using the
            // application context.
            webView = WebViewHelper.createWebView(MyApplication.getContext(), rootView.findViewById(R.id.container));
            // The page's JavaScript reaches HtmlInterface under the name "Html", which the polling
            // script calls.
            webView.addJavascriptInterface(new HtmlInterface(), "Html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    startPolling();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Progress of 100 hides the parent's indicator. Any lower value is passed on
                    // as a percentage.
                    if (newProgress == 100) {
                        if(callback!=null){
                            callback.hideProgress();
                        }
                    } else {
                        if(callback!=null){
                            callback.showProgress(newProgress);
                        }
                    }
                }
            });
        }
    }

    private void startPolling() {
        pollCount = 0;
        // Both onPageFinished and the 5-second timer call startPolling, so it can run twice for
        // one load. Disposing the earlier subscription and zeroing pollCount leaves only one
        // poller, and the 20-second window restarts from the latest call.
        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
            pollDisposable = null;
        }
        // The interval ticks on a background scheduler and observeOn moves each tick to the main
        // thread. WebView.loadUrl must be called from the UI thread.
        pollDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
                    // pollCount counts seconds and grows by 2 on each 2-second tick. The source is
                    // requested while it is 0 to 16, which makes nine requests. The tenth tick,
                    // about 20 seconds after polling starts, calls stopLoading and gives up.
                    if (pollCount <= 8 * 2) {
                        //执行轮询，通过JS接口回传页面源码
                        if (webView != null) {
                            // The object name "Html" must match the name passed to
                            // addJavascriptInterface in initWebView. The whole innerHTML of the
                            // html element is sent on every tick.
                            webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                        }
                        pollCount += 2;
                    } else {
                        stopLoading();
                    }
                }
        );
    }


    class HtmlInterface {
        @JavascriptInterface
        public void getSource(String htmlSource) {
            // requestType is read when the source arrives, not when the page was requested. It
            // must be set before loadUrl in loadCurrentPage and onItemClick.
            if (requestType == 101) {
                //列表页
                if (categoryIndex == 0) {
                    // The home page is parsed into ready-made groups, which replace the whole
                    // list.
                    Document doc = Jsoup.parse(htmlSource);
                    MeijuttSiteParser siteParser = new MeijuttSiteParser();
                    List<MediaEntry> mediaEntries = siteParser.parseMediaEntries(doc);
                    // An early return does not stop polling. The next tick sends the source again,
                    // so a page that is still rendering is retried until it parses or the 20
                    // seconds run out.
                    if (mediaEntries == null) {
                        return;
                    }
                    ThreadUtils.runOnUiThread(() -> onMediaLoaded(mediaEntries));
                } else if (categoryIndex == searchCategoryIndex) {
                    // The site's no-results text ends the search at once instead of polling until
                    // the timeout.
                    if (htmlSource.contains("没有找到任何记录")) {
                        ThreadUtils.runOnUiThread(() -> {
                            Toast.makeText(getContext(), "无相关内容", Toast.LENGTH_SHORT).show();
                            stopLoading();
                        });
                        return;
                    }
                    Document doc = Jsoup.parse(htmlSource);
                    MeijuttSiteParser siteParser = new MeijuttSiteParser();
                    // Search results use the same item parser as category list pages.
                    List<MsgBean> books = siteParser.parseBookItems(doc);
                    if (books == null || books.size() == 0) {
                        return;
                    }
                    // An empty result returns above and never gets here, so onSearchResultLoaded
                    // always receives at least one item.
                    ThreadUtils.runOnUiThread(() -> onSearchResultLoaded(books));
                } else {
                    //解析列表及地区
                    Document doc = Jsoup.parse(htmlSource);
                    MeijuttSiteParser siteParser = new MeijuttSiteParser();
                    List<MsgBean> books = siteParser.parseBookItems(doc);
                    if (books == null || books.size() == 0) {
                        return;
                    }
                    // Area and year choices are parsed once, from the first non-empty list page of
                    // any non-home category, on the UI thread that reads them. They are then kept
                    // for every later category and page.
                    ThreadUtils.runOnUiThread(() -> {
                        if (areaChoices.size() == 0) {
                            //解析地区信息
                            areaChoices.addAll(new MeijuttSiteParser().parseAreaChoices(doc));
                            yearChoices.addAll(new MeijuttSiteParser().parseYearChoices(doc));
                        }
                        yearAdapter.notifyDataSetChanged();
                        areaAdapter.notifyDataSetChanged();
                        onPageMessagesLoaded(books);
                    });
                }
            } else if (requestType == 102) {
                //详情
                Document doc = Jsoup.parse(htmlSource);
                // A null platform means the detail page is not ready yet. The next polling tick
                // sends the source again.
                MsgBean msgItemBean = new MeijuttSiteParser().parseDetail(doc);

                if (msgItemBean.getPlatform() == null) {
                    return;
                }

                // The list is read on the UI thread, where a refresh clears it and leaves detail
                // mode.
                ThreadUtils.runOnUiThread(() -> {
                    if (requestType != 102) return;
                    // The detail page supplies the platform data, while title, cover and url come
                    // from the list item that was tapped. selectedGroup and selectedItem are set in
                    // onItemClick before the page loads.
                    msgItemBean.setTitle(mediaGroups.get(selectedGroup).getMsg().get(selectedItem).getTitle());
                    msgItemBean.setCover(mediaGroups.get(selectedGroup).getMsg().get(selectedItem).getCover());
                    msgItemBean.setUrl(mediaGroups.get(selectedGroup).getMsg().get(selectedItem).getUrl());

                    // Every item opened from here is labelled with the same fixed type.
                    msgItemBean.setType("电视剧");

                    Intent intent = new Intent(getContext(), TvMeiJuPlayerActivity.class);
                    // The parsed item travels to the player screen as the "media" extra.
                    intent.putExtra("media", msgItemBean);
                    startActivity(intent);

                    // stopLoading destroys the detail WebView and ends polling, so the player
                    // starts only once per tap.
                    stopLoading();
                });
            }
        }
    }

    @Override
    public void onItemClick(int group, int position) {
        // Stored before the network check so the detail callback later reads the tapped position.
        selectedGroup = group;
        selectedItem = position;
        // When offline, any running load and its spinners are stopped and nothing new is
        // requested.
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        requestType = 102;
        initWebView();
        // requestType was switched to detail mode above, so the source of this page goes to
        // parseDetail.
        webView.loadUrl(mediaGroups.get(group).getMsg().get(position).getUrl());
        //5秒后执行轮询操作
        handler.postDelayed(() -> startPolling(), 5000);
    }

    @Override
    public void onSubItemClick(int group, int position) {
        // Only shows the item's title in a snackbar. No page is loaded.
        ArmsUtils.snackbarText(mediaGroups.get(group).getMsg().get(position).getTitle());
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // The same offline handling as onRefresh and onItemClick.
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // pageNumber is raised only after the network check, so a failed attempt retries the same
        // page next time.
        pageNumber++;
        //根据页码刷新网页
        loadCurrentPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending delayed startPolling so it cannot run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        stopLoading();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // The header sequence below is also rebuilt in onPageMessagesLoaded, onSearchResultLoaded
        // and restoreSearchText. Change all four together.
        pageNumber = 1;
        // The list is cleared before reloading, so the first group's page title is numbered 1
        // again.
        mediaGroups.clear();
        mediaAdapter.removeAllHeaderView();
        mediaAdapter.removeAllFooterView();
        if(adView!=null){
            mediaAdapter.addHeaderView(adView);
        }
        mediaAdapter.addHeaderView(categoryHeader);
        // The area row is only for ordinary categories, not home or search. It appears only after
        // the choices have been parsed.
        if (areaChoices.size() > 0 && categoryIndex != searchCategoryIndex && categoryIndex != 0) {
            mediaAdapter.addHeaderView(areaHeader);
        }
        // Only category 1 gets the year/type row.
        if (yearChoices.size() > 0 && categoryIndex == 1) {
            mediaAdapter.addHeaderView(yearHeader);
        }
        mediaAdapter.addFooterView(footerView);

        // The search bar is added last, after the category row, so it sits below the categories.
        if (categoryIndex == searchCategoryIndex) {
            mediaAdapter.addHeaderView(searchView);
            mediaAdapter.notifyDataSetChanged();
            searchEdit.requestFocus();
            // In the search tab, the keyboard opens with the cursor at the end of any existing
            // text.
            inputManager.showSoftInput(searchEdit, 0);
            searchEdit.setSelection(searchEdit.getText().toString().length());
        } else {
            mediaAdapter.notifyDataSetChanged();
        }
        // Even with no keyword in the search tab, this still sets up a WebView and schedules
        // polling.
        loadCurrentPage();
    }

    /**
     * Ends a load cycle. It stops the refresh and load-more spinners, the poller and the WebView,
     * and hides the parent's progress. It is public, and every step checks for null.
     */
    public void stopLoading() {
        if(refreshLayout!=null){
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }

        // stopLoading checks each field for null, so it can run repeatedly, for example after a
        // load and again in onDestroy.
        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
            pollDisposable = null;
        }
        // The WebView is destroyed after every finished or failed load, and initWebView makes a
        // new one for the next request.
        if (webView != null) {
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if(callback!=null){
            callback.hideProgress();
        }
    }

    /**
     * An empty home result is ignored and polling keeps going. A non-empty one replaces the whole
     * list rather than adding a page.
     */
    public void onMediaLoaded(List<MediaEntry> mediaGroups) {
        // The parameter shadows the field. Plain mediaGroups here means the argument, and
        // this.mediaGroups means the list shown.
        if (mediaGroups.size() == 0) {
            return;
        }

        this.mediaGroups.clear();
        this.mediaGroups.addAll(mediaGroups);

        // The home result is a single page, so paging is turned off after it loads.
        refreshLayout.setEnableLoadMore(false);

        if (this.mediaGroups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        mediaAdapter.notifyDataSetChanged();
        stopLoading();
    }

    //All Messages
    List<MsgBean> allMessages = new ArrayList<>();
    /**
     * Expected number of items on a full category list page. Search results use minPageSize
     * instead.
     */
    int pageSize=20;
    /**
     * 追加一页内容，首条标题已存在时视为全部加载完成
     *
     * @param items 页面内容
     */
    public void onPageMessagesLoaded(List<MsgBean> items) {
        // mediaGroups was already cleared by onRefresh, and only allMessages needs clearing here. On page
        // 1 this rebuild adds the area header as soon as the choices parsed from this page exist.
        if (pageNumber == 1) {
            // On page 1 the seen-title list restarts, so the repeat check compares only pages of
            // the current category and filter.
            allMessages.clear();

            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if(adView!=null){
                mediaAdapter.addHeaderView(adView);
            }
            mediaAdapter.addHeaderView(categoryHeader);
            if (areaChoices.size() > 0) {
                mediaAdapter.addHeaderView(areaHeader);
            }
            if (yearChoices.size() > 0 && categoryIndex == 1) {
                mediaAdapter.addHeaderView(yearHeader);
            }
            mediaAdapter.addFooterView(footerView);
        }

        // The caller passes only non-empty pages, so items.get(0) exists. If that first title
        // already appears on an earlier page, the site has served a page seen before. This is
        // treated as the end, and the page is not appended.
        boolean repeat=false;
        // A linear scan over every earlier title, so each check costs more as pages are added.
        for(int i=0;i<allMessages.size();i++){
            if(allMessages.get(i).getTitle().equals(items.get(0).getTitle())){
                //重复
                repeat=true;
                break;
            }
        }

        if(repeat){
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }else{
            allMessages.addAll(items);
            MediaEntry mediaEntry = new MediaEntry();
            mediaEntry.setList(true);
            // Group titles are numbered from the current group count. After three pages the next
            // group is titled page 4.
            mediaEntry.setType("第" + (this.mediaGroups.size() + 1) + "页");
            // The page is copied into its own list, so later changes to the caller's list do not
            // affect the group.
            mediaEntry.setMsg(new ArrayList<>(items));
            mediaGroups.add(mediaEntry);

            // Paging is turned on first and then off again if this page looks like the last one.
            refreshLayout.setEnableLoadMore(true);
            // A page shorter than pageSize is taken as the last one. For example, 20 items means
            // more may follow, while 13 items ends loading and shows the done message.
            if(items.size()<pageSize){
                refreshLayout.setEnableLoadMore(false);
                Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
            }

            if (this.mediaGroups.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
            }

            mediaAdapter.notifyDataSetChanged();
        }

        stopLoading();
    }

    /**
     * Appends one search page as a new group. Unlike category pages, there is no repeat check, and
     * only the page size decides when paging ends.
     */
    public void onSearchResultLoaded(List<MsgBean> items) {
        if (items.size() == 0) {
            return;
        }

        // On page 1 the headers are rebuilt with the search bar and without the filter rows.
        if (pageNumber == 1) {
            mediaAdapter.removeAllHeaderView();
            mediaAdapter.removeAllFooterView();
            if(adView!=null){
                mediaAdapter.addHeaderView(adView);
            }
            mediaAdapter.addHeaderView(categoryHeader);
            mediaAdapter.addHeaderView(searchView);
            mediaAdapter.addFooterView(footerView);
        }

        MediaEntry mediaEntry = new MediaEntry();
        mediaEntry.setList(true);
        mediaEntry.setType("第" + (this.mediaGroups.size() + 1) + "页");
        mediaEntry.setMsg(new ArrayList<>(items));
        mediaGroups.add(mediaEntry);

        refreshLayout.setEnableLoadMore(true);
        //如果到底了
        if (items.size() < minPageSize) {
            refreshLayout.setEnableLoadMore(false);
            Toast.makeText(getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }

        if (this.mediaGroups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }

        mediaAdapter.notifyDataSetChanged();

        stopLoading();
    }

    /**
     * 列表为空时重新加载
     */
    public void loadIfEmpty() {
        // Public hook that reloads only when nothing has been loaded. Otherwise the current pages
        // stay.
        if (mediaGroups.size() == 0) {
            onRefresh(refreshLayout);
        }
    }

    /**
     * 只加载搜索框，不要加载搜索内容
     */
    public void restoreSearchText() {
        // Rebuilds the headers without loading, then puts the last keyword back into the box.
        mediaAdapter.removeAllHeaderView();
        // The same header order as onRefresh uses for the search tab, but no page is requested.
        mediaAdapter.removeAllFooterView();
        if(adView!=null){
            mediaAdapter.addHeaderView(adView);
        }
        mediaAdapter.addHeaderView(categoryHeader);
        mediaAdapter.addHeaderView(searchView);
        mediaAdapter.addFooterView(footerView);
        mediaAdapter.notifyDataSetChanged();
        // Called only from initData, when data exists and the search tab is selected, so the
        // keyword comes from the last submitted search.
        searchEdit.setText(searchKeyword);
    }

    /**
     * Selecting a category resets area and type to their first entry. If those lists are still
     * empty, selectedArea and selectedYear keep their earlier values.
     */
    @Override
    public void onNumberClick(int position) {
        //停止轮询和加载
        stopLoading();

        //重置类型选择
        for (int i = 0; i < yearChoices.size(); i++) {
            // The first year entry becomes the selection and its title the filter value for the
            // next URL.
            ChoiceBean choiceBean = yearChoices.get(i);
            if (i == 0) {
                choiceBean.setChoice(true);
                selectedYear = yearChoices.get(i).getTitle();
            } else {
                choiceBean.setChoice(false);
            }
        }

        //重置地区选择
        for (int i = 0; i < areaChoices.size(); i++) {
            // The first area entry becomes the selection in the same way.
            ChoiceBean choiceBean = areaChoices.get(i);
            if (i == 0) {
                choiceBean.setChoice(true);
                selectedArea = areaChoices.get(i).getTitle();
            } else {
                choiceBean.setChoice(false);
            }
        }

        // categoryIndex must be updated before onRefresh runs, because onRefresh picks the headers and URL from
        // it.
        categoryIndex = position;
        // Only the tapped category stays marked, so the row highlights it after
        // notifyDataSetChanged.
        for (int i = 0; i < categoryChoices.size(); i++) {
            ChoiceBean choiceBean = categoryChoices.get(i);
            if (i == position) {
                choiceBean.setChoice(true);
            } else {
                choiceBean.setChoice(false);
            }
        }

        // Pull-to-refresh is off in the search tab, so a search starts only from the keyboard
        // action.
        if (categoryIndex == searchCategoryIndex) {
            refreshLayout.setEnableRefresh(false);
        } else {
            refreshLayout.setEnableRefresh(true);
        }
        // Clearing the keyword means entering the search tab loads nothing until a search is
        // submitted.
        searchKeyword = null;
        //刷新分类选择
        yearAdapter.notifyDataSetChanged();
        // All three choice rows are redrawn before the reload, so the reset selections show at
        // once.
        areaAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
        //重载
        onRefresh(refreshLayout);
    }

    /**
     * Smoothly scrolls the list back to adapter position 0, its first entry.
     */
    public void scrollToTop(){
        mediaList.smoothScrollToPosition(0);
    }
}
