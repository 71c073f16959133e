/*
 * A paged video list inside a parent tab fragment: a horizontal row of category tabs, year and
 * type filter rows for category 1, a search bar on the search tab, and a vertical list of
 * sections. Each page is fetched by loading a URL built by PageParser into a WebView, then polling
 * every two seconds with JavaScript that hands the page HTML to HtmlSourceBridge, which parses it
 * with Jsoup and posts the result to the UI thread. requestType decides whether that HTML is read
 * as a list page (101) or as a clicked item's detail page (102), and a detail result opens
 * TvYueyujuPlayerActivity. Every display method ends in stopLoading, which cancels the poll,
 * destroys the WebView and hides the parent's progress, so the first usable parse ends a load. The
 * lists, filters, page number and rootView are fields that outlive the view, and initData rebuilds
 * the header rows around them each time the view is created.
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
import android.view.KeyEvent;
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
import android.widget.TextView;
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
import com.bratetia.cilixingqiu.parser.hanjutv.PageParser;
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
 * Serves as its own refresh and load-more listener, the list's item-click listener and the
 * category row's click listener; the year and type rows get lambdas in initData instead.
 */
public class TvVideoListFragment extends BaseFragment implements OnLoadMoreListener, OnRefreshListener, MediaAdapter.OnMediaClickListener,  ChoiceListAdapter.OnNumberClickListener {

    public static TvVideoListFragment newInstance() {
        return new TvVideoListFragment();
    }

    /**
     * Sections shown in the list, each one page of results or one home section; groupIndex and
     * childIndex pick an item out of it.
     */
    List<MediaEntry> entries = new ArrayList<>();
    MediaAdapter entryAdapter = new MediaAdapter(entries);
    List<ChoiceBean> categoryChoices = new ArrayList<>();
    ChoiceListAdapter categoryAdapter = new ChoiceListAdapter(categoryChoices);
    List<ChoiceBean> yearChoices = new ArrayList<>();
    ChoiceListAdapter yearAdapter = new ChoiceListAdapter(yearChoices);
    /**
     * Title of the chosen year, passed to buildListUrl for category 1; onNumberClick resets it to
     * the first year's title once years are loaded.
     */
    String selectedYear = "";
    List<ChoiceBean> typeChoices = new ArrayList<>();
    ChoiceListAdapter typeAdapter = new ChoiceListAdapter(typeChoices);
    String selectedType = "";
    /**
     * Inflated once and handed back again whenever the view is recreated, see initView.
     */
    private View rootView;
    RefreshLayout refreshLayout;
    RecyclerView recyclerView;
    ImageView emptyView;
    LinearLayout headerLayout;
    View categoryRow;// top category
    View yearRow;
    View typeRow;
    View adView;
    View footerView;
    /**
     * Parent fragment, cast in initData, used for progress and the fab; each use checks it for
     * null.
     */
    RegionTvFragment parentCallback;
    /**
     * Index into tabTitles and categoryChoices: 0 is the home sections, 1 the filtered list,
     * searchTabIndex the search, and any other a channel list.
     */
    int category;// category
    int groupIndex;// group index of the clicked item
    int childIndex;// child index of the clicked item
    /**
     * Set to 1 by onRefresh and incremented by onLoadMore before loadPage builds the next URL.
     */
    int pageNumber;// current page number
    /**
     * Read by HtmlSourceBridge on its own thread to pick which parser handles the polled HTML.
     */
    int requestType;// list 101, detail 102
    InputMethodManager inputMethodManager;// soft input
    View searchBarView;
    EditText searchInput;
    String searchKeyword;
    WebView webView;
    /**
     * Counts polling in steps of 2, matching the interval's seconds; see startPolling.
     */
    int pollCount;
    Disposable pollDisposable;
    RecyclerView.OnScrollListener scrollListener;
    /**
     * Created anew on page 1 by appendPagedResults; each later page appends to it.
     */
    List<MsgBean> pageBuffer;// all parse results
    private String[] tabTitles = {"首页","全部", "人气", "经典", "综艺", "搜索"};
    int searchTabIndex = 5;// should be consistent with tabTitles
    /**
     * Non-search tabs are done once a page returns fewer than 15 items. Search uses searchPageSize and
     * is done below 10.
     */
    int listPageSize = 15;// items per page of list results
    int searchPageSize = 10;// items per page of search results

    @Override
    public void onItemClick(int groupPosition, int childPosition) {
        // Switches to detail mode and loads the clicked item's URL, reusing a WebView if one is
        // still alive; the bridge's detail branch then calls openPlayer. The indices are kept so
        // openPlayer can copy the item's title, cover and URL.
        requestType = 102;
        initWebView();
        groupIndex = groupPosition;
        childIndex = childPosition;
        String url = this.entries.get(groupPosition).getMsg().get(childPosition).getUrl();
        webView.loadUrl(url);
        startPolling();
    }

    @Override
    public void onSubItemClick(int groupPosition, int childPosition) {
        // Only shows the item's title in a snackbar; nothing is loaded.
        ArmsUtils.snackbarText(this.entries.get(groupPosition).getMsg().get(childPosition).getTitle());

    }

    /**
     * Switching category puts the type and year filters back on their first choice and marks only
     * the clicked category as chosen.
     */
    @Override public void onNumberClick(int position) {
        // Ends any running load first, so a poll of the previous category cannot deliver its page
        // into the new one.
        this.stopLoading();
        for(int i = 0; i < this.typeChoices.size(); i++) {
            ChoiceBean bean = this.typeChoices.get(i);
            if (i == 0) {
                bean.setChoice(true);
                this.selectedType = this.typeChoices.get(i).getTitle();
            } else {
                bean.setChoice(false);
            }

        }
        for(int i = 0; i < this.yearChoices.size(); i++) {
            ChoiceBean bean = this.yearChoices.get(i);
            if (i == 0) {
                bean.setChoice(true);
                this.selectedYear = this.yearChoices.get(i).getTitle();
            } else {
                bean.setChoice(false);
            }

        }
        this.category = position;
        for(int i = 0; i < this.categoryChoices.size(); i++) {
            ChoiceBean bean = this.categoryChoices.get(i);
            if(i == position) {
                bean.setChoice(true);
            } else {
                bean.setChoice(false);
            }
        }
        // Pull-to-refresh is off on the search tab, where loading starts from the keyboard's
        // search action instead.
        if (category == searchTabIndex){
            refreshLayout.setEnableRefresh(false);
        }else{
            refreshLayout.setEnableRefresh(true);
        }
        this.typeAdapter.notifyDataSetChanged();
        this.yearAdapter.notifyDataSetChanged();
        this.categoryAdapter.notifyDataSetChanged();
        // With the keyword cleared, switching to the search tab loads no URL until a keyword is
        // submitted.
        this.searchKeyword = null;
       // Resets to page 1, rebuilds the headers for the new category and starts loading.
       this.onRefresh(this.refreshLayout);

    }
    /**
     * Ends every part of a load: the refresh and load-more animations, the poll, the WebView and
     * the parent's progress. The WebView is destroyed and nulled so the next load gets a new one
     * from initWebView. Each step checks for null, so it can be called when nothing is loading.
     */
    public void stopLoading(){
        if (refreshLayout != null){
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        }
        if (pollDisposable != null && pollDisposable.isDisposed() == false) {
            pollDisposable.dispose();
            pollDisposable = null;
        }
        if (webView != null){
            WebViewHelper.destroyWebView(webView);
            webView = null;
        }
        if (parentCallback != null){
            parentCallback.hideProgress();
        }


    }

    public void openPlayer(MsgBean bean) {
        // A bean without a platform list returns before stopLoading, so polling keeps going and
        // the next tick parses the detail page again.
        if (bean.getPlatform() == null)  return;

        stopLoading();
        // An empty platform list ends the load and shows a toast instead of opening the player.
        if (bean.getPlatform().size() == 0 ) {
            Toast.makeText(getContext(), "该视频暂无直播，可搜索下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // The parsed detail bean takes title, cover and URL from the clicked list item at
        // groupIndex and childIndex.
        bean.setTitle(this.entries.get(groupIndex).getMsg().get(childIndex).getTitle());
        bean.setCover(this.entries.get(groupIndex).getMsg().get(childIndex).getCover());
        bean.setUrl(this.entries.get(groupIndex).getMsg().get(childIndex).getUrl());
        Intent intent = new Intent(getContext(), TvYueyujuPlayerActivity.class);
        intent.putExtra("media", bean);
        startActivity(intent);
    }

    /**
     * Home tab result: replaces all sections at once, and load more stays off for this tab.
     */
    public void showEntries( List<MediaEntry> list) {
        this.entries.clear();
        this.entries.addAll(list);
        refreshLayout.setEnableLoadMore(false);
        if (this.entries.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        entryAdapter.notifyDataSetChanged();
        this.stopLoading();
    }

    public void appendPagedResults(List<MsgBean> list) {
        // Page 1 starts a new buffer and rebuilds the headers: the ad if present, the category
        // row, and the year and type rows only for category 1 once years are known.
        if (pageNumber == 1) {
            pageBuffer = new ArrayList<>();
            this.entryAdapter.removeAllHeaderView();
            this.entryAdapter.removeAllFooterView();
            if (adView != null){
                this.entryAdapter.addHeaderView(adView);
            }

            this.entryAdapter.addHeaderView(categoryRow);
            if (this.yearChoices.size() > 0 && category == 1) {
                this.entryAdapter.addHeaderView(yearRow);
                this.entryAdapter.addHeaderView(typeRow);
            }
            if (category == searchTabIndex) {
                this.entryAdapter.addHeaderView(searchBarView);
            }
            this.entryAdapter.addFooterView(this.footerView);
        }
        pageBuffer.addAll(list);


        List<MsgBean> pageList ;
        // The page shown is the buffer's slice for pageNumber, listPageSize wide. Example: on page
        // 2 with 35 buffered items, needShowCount is 30 < 35, so items 15 to 29 are shown; with 28
        // buffered, items 15 to 27 are shown, 13 items.
        int needShowCount = pageNumber * listPageSize;
        if (needShowCount < pageBuffer.size()) {
            pageList = pageBuffer.subList((pageNumber - 1) * listPageSize, pageNumber * listPageSize);
        } else {
            pageList = pageBuffer.subList((pageNumber- 1) * listPageSize, pageBuffer.size());

        }

        MediaEntry entry = new MediaEntry();
        if (category == searchTabIndex) {
            entry.setList(true);
        }
        // The label is numbered by position, so the third section added carries the number 3.
        entry.setType("第" + (this.entries.size() + 1) + "页");
        // A copy is stored because subList is a view of pageBuffer, and adding to pageBuffer later
        // would invalidate that view.
        entry.setMsg(new ArrayList<>(pageList));
        this.entries.add(entry);

        refreshLayout.setEnableLoadMore(true);// not all complete
        // A short page ends paging: 13 of 15 turns load more off and shows the finished toast,
        // while exactly 15 leaves it on for another request.
        if (pageList.size() < listPageSize && category != searchTabIndex) {
            refreshLayout.setEnableLoadMore(false);// all complete
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }
        if (pageList.size() < searchPageSize && category == searchTabIndex) {
            refreshLayout.setEnableLoadMore(false);// all complete
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }

        if (this.entries.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        entryAdapter.notifyDataSetChanged();
        this.stopLoading();
    }
    public void appendResults(List<MsgBean> list) {
        // Search results: on page 1 the headers always include the search bar, whatever the
        // filters.
        if (pageNumber == 1) {

            this.entryAdapter.removeAllHeaderView();
            this.entryAdapter.removeAllFooterView();
            if (adView != null){
                this.entryAdapter.addHeaderView(adView);
            }

            this.entryAdapter.addHeaderView(categoryRow);
            this.entryAdapter.addHeaderView(searchBarView);
            this.entryAdapter.addFooterView(this.footerView);
        }

        MediaEntry entry = new MediaEntry();
        entry.setList(true);
        entry.setType("第" + (this.entries.size() + 1) + "页");
        entry.setMsg(new ArrayList<>(list));

        // An empty page adds no section but still ends paging below, since 0 < searchPageSize.
        if (list.size() > 0) {
            this.entries.add(entry);
        }


        refreshLayout.setEnableLoadMore(true);// not all complete
        // Example: 7 results add a section and turn load more off; exactly 10 leaves it on for the
        // next page.
        if (list.size() < searchPageSize) {
            refreshLayout.setEnableLoadMore(false);// all complete
            Toast.makeText(MyApplication.getContext(), "全部加载完成", Toast.LENGTH_SHORT).show();
        }

        if (this.entries.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        entryAdapter.notifyDataSetChanged();
        this.stopLoading();
    }

    public void refreshIfEmpty() {
        // Loads only when nothing is shown, so repeated calls never throw away pages already
        // loaded.
        if (this.entries.size() == 0) {
            this.onRefresh(refreshLayout);
        }

    }

    public void restoreSearchState() {
        // Rebuilds the search tab's headers and puts the last submitted keyword back into the
        // input.
        this.entryAdapter.removeAllHeaderView();
        this.entryAdapter.removeAllFooterView();
        if (adView != null){
            this.entryAdapter.addHeaderView(adView);
        }
        this.entryAdapter.addHeaderView(categoryRow);
        this.entryAdapter.addHeaderView(searchBarView);
        this.entryAdapter.addFooterView(this.footerView);
        entryAdapter.notifyDataSetChanged();
        searchInput.setText(this.searchKeyword);

    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }



    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // Runs each time the view is created; the views found here belong to rootView, which
        // initView may have kept from before.
        refreshLayout = this.rootView.findViewById(R.id.adBoxLayout);
        recyclerView = this.rootView.findViewById(R.id.adRecyclerView);
        emptyView = rootView.findViewById(R.id.videoEmptyView);
        headerLayout = rootView.findViewById(R.id.nav_root);
        headerLayout.setBackground(MyApplication.getContext().getResources().getDrawable(R.drawable.bottom_rect));
        emptyView.setImageDrawable(MyApplication.getContext().getResources().getDrawable(R.drawable.smartadmin_empty));
        emptyView.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.gray_bg));

        // Filled only once. The fields outlive the view, and initData runs again whenever the view is
        // recreated.
        if (categoryChoices.size() == 0) {
            for(int i = 0; i < tabTitles.length; i++) {
                ChoiceBean bean = new ChoiceBean();
                bean.setTitle(tabTitles[i]);
                if(i == 0) {
                    bean.setChoice(true);
                } else {
                    bean.setChoice(false);
                }

                this.categoryChoices.add(bean);
            }
        }

        // Header rows are inflated anew on each call, while their adapters and choice lists are
        // the fields kept across views.
        this.categoryRow = LayoutInflater.from(this.getContext()).inflate(R.layout.support_simple_spinner_dropdown_item, null, false);
        View parentTitleTv = this.categoryRow.findViewById(R.id.title_view);
        parentTitleTv.setVisibility(View.VISIBLE);
        RecyclerView categoryRecyclerView = categoryRow.findViewById(R.id.adRecyclerView);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getContext());
        categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        categoryAdapter.setListener(this);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();




        footerView = LayoutInflater.from(this.getContext()).inflate(R.layout.doudou_paging_footer, null, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        entryAdapter.setListener(this);
        recyclerView.setAdapter(entryAdapter);
        // Load more starts off and is turned on by the first list page shown.
        refreshLayout.setEnableLoadMore(false);// forbid upward refresh
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        initSearchBar();// search bar view
        // The cast requires the parent fragment to be a RegionTvFragment.
        parentCallback = (RegionTvFragment)this.getParentFragment();
        // Runs after parentCallback is set, because it hides the parent's fab right away.
        initScrollListener();// hide or show the fab while vertical scrolling
        initAdView();


        // The year row has no visible title, unlike the category row; its choices are filled by
        // the bridge from the first category 1 page.
        this.yearRow = LayoutInflater.from(this.getContext()).inflate(R.layout.support_simple_spinner_dropdown_item, null, false);
        RecyclerView yearRecyclerView = yearRow.findViewById(R.id.adRecyclerView);
        LinearLayoutManager yearLayoutManager = new LinearLayoutManager(getContext());
        yearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        yearRecyclerView.setItemAnimator(new DefaultItemAnimator());
        yearRecyclerView.setLayoutManager(yearLayoutManager);
        yearRecyclerView.setAdapter(yearAdapter);

        // Picking a year filter keeps the type filter and reloads from page 1.
        yearAdapter.setListener(pos ->  {
            for (int i = 0; i < this.yearChoices.size(); i ++){
                ChoiceBean bean = this.yearChoices.get(i);
                if(i == pos) {
                    bean.setChoice(true);
                    this.selectedYear = this.yearChoices.get(i).getTitle();
                } else {
                    bean.setChoice(false);
                }
            }


            this.yearAdapter.notifyDataSetChanged();
            this.onRefresh(refreshLayout);
        });

        this.typeRow = LayoutInflater.from(this.getContext()).inflate(R.layout.support_simple_spinner_dropdown_item, null, false);
        RecyclerView typeRecyclerView = typeRow.findViewById(R.id.adRecyclerView);
        LinearLayoutManager typeLayoutManager = new LinearLayoutManager(getContext());
        typeLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        typeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        typeRecyclerView.setLayoutManager(typeLayoutManager);
        typeRecyclerView.setAdapter(typeAdapter);
        // Picking a type filter keeps the year filter and reloads from page 1.
        typeAdapter.setListener(pos ->  {
            for (int i = 0; i < this.typeChoices.size(); i ++){
                ChoiceBean bean = this.typeChoices.get(i);
                if(i == pos) {
                    bean.setChoice(true);
                    this.selectedType = this.typeChoices.get(i).getTitle();
                } else {
                    bean.setChoice(false);
                }
            }
            this.typeAdapter.notifyDataSetChanged();
            this.onRefresh(refreshLayout);
        });
        // restore view
        if (this.entries.size() == 0) {
            // With no entries the adapter keeps no header rows, so only the empty image shows
            // until a refresh rebuilds them.
            entryAdapter.removeAllHeaderView();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            // With entries kept, load more is turned on again, and the search tab also gets its
            // headers and keyword back.
            refreshLayout.setEnableLoadMore(true);// not all complete
            if (category == searchTabIndex) {
                restoreSearchState();
            }
        }

        // The home tab never pages, so load more is forced off last, after the branch above may
        // have turned it on.
        if (category == 0)  refreshLayout.setEnableLoadMore(false);

    }


    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {
    }


    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation and detached from its old parent first,
        // because a View that already has a parent cannot be added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ad_box_list, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ends polling and destroys the WebView before the fragment goes.
        this.stopLoading();
        super.onDestroy();
    }

    @Override
    public void onLoadMore(RefreshLayout refreshlayout) {
        // load more
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            // Offline: the load-more animation is ended and pageNumber is left unchanged.
            this.stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the page number moves; category, filters and keyword stay as they were.
        pageNumber ++;
        this.loadPage();
    }



    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // refresh
        if (!SystemUtils.isNetworkConnected(MyApplication.getContext())) {
            this.stopLoading();
            Toast.makeText(MyApplication.getContext(), "网络错误", Toast.LENGTH_SHORT).show();
            return;
        }
        // Page 1 with an empty list. Headers are rebuilt here so they show while loading, and
        // appendPagedResults or appendResults rebuild them again when page 1 arrives.
        pageNumber = 1;
        entries.clear();
        this.entryAdapter.removeAllHeaderView();
        this.entryAdapter.removeAllFooterView();
        if (adView != null){
            this.entryAdapter.addHeaderView(adView);
        }
        this.entryAdapter.addHeaderView(categoryRow);
        if (this.yearChoices.size() > 0 && category == 1) {
            this.entryAdapter.addHeaderView(yearRow);
            this.entryAdapter.addHeaderView(typeRow);
        }

        this.entryAdapter.addFooterView(this.footerView);
        if (category == searchTabIndex) {
            // On the search tab the input gets focus and the soft keyboard, with the caret after
            // the existing text.
            this.entryAdapter.addHeaderView(searchBarView);
            entryAdapter.notifyDataSetChanged();
            searchInput.requestFocus();
            inputMethodManager.showSoftInput(searchInput, 0);
            searchInput.setSelection(searchInput.getText().toString().length());
        }else{
            entryAdapter.notifyDataSetChanged();
        }

        loadPage();
    }

    private void initAdView(){
        // The ad view may be null, and every header build checks for it.
        adView = SiteAdManager.getInstance().createGridAdView(getContext());
    }

    private void initSearchBar(){
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchBarView = LayoutInflater.from(this.getContext()).inflate(R.layout.doudou_search_bar, null, false);
        searchInput = searchBarView.findViewById(R.id.searchInput);
        searchInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Only the keyboard's search action submits; an empty keyword shows a toast and
            // nothing loads. Returning false leaves the event unconsumed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                searchKeyword = searchInput.getText().toString();
                if (searchKeyword.length() == 0){
                    Toast.makeText(getContext(), "请输入搜索内容！", Toast.LENGTH_SHORT).show();
                }else{
                    onRefresh(refreshLayout);
                }
            }
            return false;
        });
    }
    private void initWebView(){
        // A WebView is created only when none exists; stopLoading nulls it, so each load after a
        // finished one gets a new WebView in the container view.
        if (webView == null){

            webView   = WebViewHelper.createWebView(MyApplication.getContext(), rootView.findViewById(R.id.container));
            // Exposes the bridge to page JavaScript as window.Html, the name the polling script
            // calls.
            webView.addJavascriptInterface(new HtmlSourceBridge(),
                    "Html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    // A certificate error cancels that page's load.
                    handler.cancel();
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView on the URL given to loadUrl: navigations
                    // the page starts by itself are not followed.
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Progress is forwarded to the parent, and 100 hides it.
                    if(newProgress == 100 ) {
                        if (parentCallback != null) {
                            parentCallback.hideProgress();
                        }

                    } else {
                        if (parentCallback != null){
                            parentCallback.showProgress( newProgress);
                        }

                    }
                }

            });
        }
    }
    private void loadPage(){
        // Chooses the URL by category: search by page and keyword, category 1 by year, type and
        // page, and any other tab by its title and page. The result arrives later through the
        // bridge, not from this call.
        requestType = 101;
        initWebView();
        if (this.category == searchTabIndex){
            if (searchKeyword != null) webView.loadUrl(new PageParser().buildSearchUrl(this.pageNumber, this.searchKeyword));
        }else if(this.category == 1){
            webView.loadUrl(new PageParser().buildListUrl( this.selectedYear,this.selectedType,this.pageNumber));
        } else{
            webView.loadUrl(new PageParser().buildChannelUrl(this.tabTitles[this.category], this.pageNumber));
        }
        startPolling();
    }
    private void startPolling(){
        // Resets the counter and drops any earlier poll, so only one interval runs at a time.
        pollCount = 0;
        if (pollDisposable != null && pollDisposable.isDisposed() == false) {
            pollDisposable.dispose();
            pollDisposable = null;
        }

        // every 2 seconds hand the page html to the bridge, give up after about 20 seconds
        pollDisposable= Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // pollCount goes 0, 2, up to 18, then 20: the script runs on ten ticks, and
                    // the eleventh tick, about 22 seconds in, sees 20 > 18 and ends the load.
                    if (pollCount > 18){
                        stopLoading();
                    }else{
                        // The interval counts on Schedulers.io, but its ticks are observed on the
                        // main thread, where WebView calls have to be made. The script passes the
                        // html element's innerHTML to getSource.
                        if  (webView != null) webView.loadUrl("javascript:window.Html.getSource(document.getElementsByTagName('html')[0].innerHTML);");

                        pollCount = pollCount + 2;
                    }

                });

    }
    /**
     * Receives the polled HTML on the WebView's JavaScript bridge thread, parses it and posts the
     * UI update through ThreadUtils.runOnUiThread. Returning without posting leaves polling
     * running, so a page that is not ready yet is parsed again on the next tick.
     */
    class HtmlSourceBridge {
        @JavascriptInterface
        public void getSource(String html) {

            Document document = Jsoup.parse(html);
            Runnable runnable;
            if(requestType == 101) {
                if (category == 0) {
                    PageParser pageParser = new PageParser();
                    List<MediaEntry> sections = pageParser.parseMediaEntries(document);
                    // Home sections: null or empty means the page is not ready yet.
                    if (sections == null) return;
                    if(sections.size() ==0) return;
                    runnable = () -> showEntries(sections);
                } else if(category == searchTabIndex) {
                    PageParser pageParser = new PageParser();
                    List<MsgBean> items = pageParser.parseSearchResults(document);
                    // Search: only null retries; an empty list is shown as no results.
                    if (items== null) return;
                    runnable = () -> appendResults(items);
                } else {
                    PageParser pageParser = new PageParser();
                    List<MsgBean> items = pageParser.parseBoxList(document);
                    if (items== null) return;
                    if (category == 1){
                        // Filter choices are filled only while empty, on the UI thread that reads
                        // them. The type list comes from PageParser, and the year list comes from
                        // the first category 1 page parsed.
                        ThreadUtils.runOnUiThread(() -> {
                            // The type list comes from PageParser alone and the year list from
                            // this page's document; both stay as first filled.
                            if (typeChoices.size() == 0) typeChoices.addAll(new PageParser().getCategoryChoices());
                            if (yearChoices.size() == 0) yearChoices.addAll(new PageParser().parseYearChoices(document));
                        });
                    }
                    runnable = () -> appendPagedResults(items);
                }

            }  else {
                // Any other requestType ignores the HTML.
                if (requestType != 102) return;
                PageParser pageParser = new PageParser();
                // The detail parse is given the clicked item's URL, read from entries on this
                // thread.
                MsgBean bean = pageParser.parseDetail(document, entries.get(groupIndex).getMsg().get(childIndex).getUrl());
                if (bean== null) return;
                // A refresh before this runs has cleared the list and left detail mode.
                runnable = () -> { if (requestType == 102) openPlayer(bean); };
            }
            // The posted display method calls stopLoading, which ends polling once a result has
            // been used.
            ThreadUtils.runOnUiThread(runnable);
        }
    }

    @SuppressLint("RestrictedApi")
    private void initScrollListener(){
        // The fab starts hidden; the listener below keeps it hidden while scrolling down or
        // resting at the top and shows it while scrolling up away from the top.
        if (parentCallback != null) parentCallback.hideFab();
        // The list outlives the view, so the listener of an earlier view is taken off.
        if (scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);
        // The listener is stored so the next initData can remove it from the list before adding a
        // new one.
        recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 means moving toward later items; canScrollVertically(-1) turns false once
                // the top is reached.
                if (dy > 0) {
                    if (null == parentCallback) return;
                    parentCallback.hideFab();
                } else {
                    if (recyclerView.canScrollVertically(-1)) {
                        if (null != parentCallback){
                            parentCallback.showFab();
                        }

                    } else {
                        if (null == parentCallback) return;
                        parentCallback.hideFab();
                    }
                }
            }
        });
    }
}
