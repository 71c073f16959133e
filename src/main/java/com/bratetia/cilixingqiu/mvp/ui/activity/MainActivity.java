/*
 * Hosts the app's four main tabs: a CommonTabLayout, one shared fragment container and a header
 * whose title and right-hand button follow the selected tab. initData builds one TabEntry per
 * title from the three parallel arrays, registers this activity as the tab listener and then
 * selects currentTab, which starts at 0. Every selection, from startup or a tap, runs through
 * onTabSelect, which calls showFragment to swap the container's content and then updates
 * currentTab, the header button and the title. Each fragment is created on first use and kept in a
 * field, so returning to a tab reuses the same instance. The Dagger component built in
 * setupActivityComponent injects this activity.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.contract.SearchView;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.di.DaggerMainComponent;
import com.bratetia.cilixingqiu.di.MainComponent;
import com.bratetia.cilixingqiu.util.MagnetPopupHelper;
import com.bratetia.cilixingqiu.mvp.presenter.MainPresenter;
import com.bratetia.cilixingqiu.mvp.ui.activity.collection.CollectionFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.listing.SearchFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.tv.RegionTvFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.VipFragment;
import com.bratetia.cilixingqiu.spider.entry.TabEntry;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;

public class MainActivity extends BaseActivity<MainPresenter> implements SearchView, OnTabSelectListener {
    /**
     * Filled by MainActivity_ViewBinding from the activity layout, together with progressBar; the
     * binder requires both views, so neither is null while bound.
     */
    @BindView(R.id.f_region_tbl_tab)
    CommonTabLayout tabLayout;
    @BindView(R.id.f_region_pb_progress)
    ProgressBar progressBar;

    /**
     * Set in initData and then used without null checks by onTabSelect and showHomeButton, so they
     * must be assigned before the first tab selection, which initData also makes.
     */
    TextView titleView;
    ImageView  homeButton;

    /**
     * Index of the last tab shown; its default of 0 makes the first tab the one opened when
     * initData runs.
     */
    int currentTab;

    /**
     * tabTitles, selectedIcons and unselectedIcons are read by the same index. All three must keep
     * the same length and order. That index also picks the fragment in showFragment and the title
     * in onTabSelect.
     */
    private  String[] tabTitles = {"磁力搜索", "热门VIP", "精品影视", "我的收藏"};
    private int[] selectedIcons = {
            R.mipmap.tab_search_on,
            R.mipmap.tab_vip_on,
            R.mipmap.tab_video_on,
            R.mipmap.tab_collect_on
    };
    private int[] unselectedIcons = {
            R.mipmap.tab_search_off,
            R.mipmap.tab_vip_off,
            R.mipmap.tab_video_off,
            R.mipmap.tab_collect_off
    };
    /**
     * Filled once in initData; each entry is built with the unselected icon passed before the
     * selected one.
     */
    private ArrayList<CustomTabEntity> tabEntries = new ArrayList<>();

    /**
     * One fragment per tab, created lazily in showFragment and kept, so selecting a tab again puts
     * the same instance back in the container.
     */
    private SearchFragment homeFragment;
    private VipFragment vipFragment;
    private RegionTvFragment videoFragment;
    private CollectionFragment collectFragment;

    /**
     * Starting at 0 means the first press is always more than 2000 ms after it, so it only shows
     * the toast.
     */
    private long lastBackPressTime=0;//记录上次点击返回键的时间

    /**
     * The null checks let this be called while the bar is not bound, in which case it does
     * nothing.
     */
    public void showProgress(int progress){
        if (progressBar!=null) progressBar.setVisibility(View.VISIBLE);
        if (progressBar!=null) progressBar.setProgress(progress);
    }
    /**
     * Resetting to 0 means the next showProgress starts from its own value rather than the last
     * one shown.
     */
    public void hideProgress(){
        if (progressBar!=null) progressBar.setVisibility(View.GONE);
        if (progressBar!=null) progressBar.setProgress(0);
    }

    /**
     * Replaces whatever is in R.id.container with the fragment for index 0 to 3, creating it on
     * first use. replace removes the previous fragment from the container, but its instance stays
     * in its field for reuse. An index outside 0..3 commits an empty transaction and still returns
     * true.
     */
    public boolean showFragment(int index){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (index) {
            case 0:
                if (homeFragment == null) {
                    homeFragment = SearchFragment.newInstance();
                }
                transaction.replace(R.id.container, homeFragment);
                break;
            case 1:
                if (vipFragment == null) {
                    vipFragment = new VipFragment();
                }
                transaction.replace(R.id.container, vipFragment);
                break;
            case 2:
                if (videoFragment == null) {
                    videoFragment = new RegionTvFragment();
                }
                transaction.replace(R.id.container, videoFragment);
                break;
            case 3:
                if (collectFragment == null) {
                    collectFragment = new CollectionFragment();
                }
                transaction.replace(R.id.container, collectFragment);
                break;
            default:
                break;
        }
        transaction.commit();
        return true;
    }


    /**
     * 绑定tabLayout数据
     */
    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // The header lookups below come before the tab setup because onTabSelect, called at the
        // end, writes to titleView and homeButton.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // 调用Bugly的sdk检查更新
        Beta.checkUpgrade(false, false);
        // The header view and its children are used without null checks. They must exist in the
        // layout returned by initView.
        View head = findViewById(R.id.title_layout);
        View left = head.findViewById(R.id.head_option_back);
        left.setVisibility(View.INVISIBLE);
        titleView = head.findViewById(R.id.head_txt_option);
        titleView.setText("磁力搜索");
        homeButton = head.findViewById(R.id.head_option_down);
        // For i = 2 this pairs the third title with the third unselected and third selected icon.
        for(int i=0;i<tabTitles.length;i++){
            tabEntries.add(new TabEntry(tabTitles[i], unselectedIcons[i],selectedIcons[i]));
        }
        // Tab data is set before the listener and the first selection so the layout has tabs to
        // select.
        tabLayout.setTabData(tabEntries);
        tabLayout.setOnTabSelectListener(this);
        // Opens the starting tab through the same method user taps use, so the fragment, title and
        // header button are set up in one place.
        onTabSelect(currentTab);
    }
    /**
     * Shows the header's right button with the share icon and opens the popup menu from
     * MagnetPopupHelper on tap. It runs each time tab 0 is selected, so the click listener is set
     * again each time.
     */
    public void showHomeButton() {
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setImageDrawable(getResources().getDrawable(R.drawable.share_black));
        homeButton.setOnClickListener((v) -> {
            MagnetPopupHelper.showMenuPopup(MainActivity.this);
        });
    }
    /**
     * Called by the tab layout on taps and once by initData. index picks both the fragment and the
     * title, so it must be within 0..3 or tabTitles[index] throws. Only tab 0 shows the header
     * button; every other tab hides it.
     */
    @Override
    public void onTabSelect(int index) {
        if(!showFragment(index)) return;
        currentTab = index;
        if(index==0){
            showHomeButton();
        }else{
            homeButton.setVisibility(View.INVISIBLE);
        }
        titleView.setText(tabTitles[index]);
    }

    @Override
    public void setupActivityComponent(@NonNull AppComponent appComponent) {
        // The module receives this activity, and the built component then injects fields into it.
        MainComponent.Builder builder = DaggerMainComponent.builder();
        builder.appComponent(appComponent);
        builder.mainModule(this);
        builder.build().injectMainActivity(this);
    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_main;
    }

    /**
     * Tapping the already selected tab does nothing.
     */
    @Override
    public void onTabReselect(int index) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The site fetch is requested on every resume, not only at startup.
        SiteManager.getInstance().fetchSites();
    }

    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000)//当两次点击间隔时间大于2秒时，不退出并提示"再按一次退出程序"
        {
            // Storing the time opens a new 2000 ms window: presses at 10000 and 11500 ms exit,
            // while presses at 10000 and 12500 ms only show the toast again.
            lastBackPressTime=System.currentTimeMillis();
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
        }
        else//否则（两次点击间隔时间小于2秒时），直接退出程序
        {
            finish();
            // finish closes this activity; System.exit then ends the whole process.
            System.exit(0);
        }
    }
}
