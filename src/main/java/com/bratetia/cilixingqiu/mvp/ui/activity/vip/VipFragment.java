/*
 * Hosts four video-list pages in a ViewPager kept in step with a CommonTabLayout, plus a floating
 * button and a progress bar. The button either scrolls the current page to the top or opens a
 * popup of genre, region and year grids. The grids show the current page's filters, and confirming
 * writes the chosen labels back to that page before it refreshes. initView must run before
 * initData, which looks up every view in rootView. currentPage, set by page changes, picks which
 * page the button and popup act on.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.vip;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.jess.arms.base.BaseFragment;
import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.SimpleLinkAdapter;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.TabEntry;

import java.util.ArrayList;
import java.util.List;

public class VipFragment extends BaseFragment implements ViewPager.OnPageChangeListener, OnTabSelectListener {
    /**
     * Its length sets how many pages and tabs are built, and both icon arrays are indexed in
     * parallel with it, so they need at least as many entries.
     */
    private final String[] tabTitles = new String[]{"电影", "电视剧", "综艺", "动漫"};
    /**
     * The first entry doubles as the default: indexOfName returns 0 for an unknown filter, so that
     * entry is shown as chosen.
     */
    private final String[] genres = {"全部", "剧情", "喜剧", "动作", "爱情", "科幻", "动画", "悬疑",
            "惊悚", "恐怖", "犯罪", "同性", "音乐", "歌舞", "传记", "历史", "战争", "西部", "奇幻",
            "冒险", "灾难", "武侠", "情色"};
    private final String[] regions = {"全部", "中国大陆", "美国", "香港", "台湾", "日本", "韩国", "英国", "印度", "泰国"};
    private View rootView;
    ViewPager viewPager;
    /**
     * Index equals page position and tab position; filled once and reused when the view is
     * rebuilt.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    CommonTabLayout tabLayout;
    private int[] tabSelectedIcons = {R.mipmap.tab_search_on, R.mipmap.tab_vip_on, R.mipmap.tab_video_on, R.mipmap.tab_collect_on};
    private int[] tabUnselectedIcons = {R.mipmap.tab_search_off, R.mipmap.tab_vip_off, R.mipmap.tab_video_off, R.mipmap.tab_collect_off};
    /**
     * Its emptiness is the guard that keeps initData from building pages and tabs a second time.
     */
    private ArrayList<CustomTabEntity> tabEntries = new ArrayList<>();
    FloatingActionButton fab;

    /**
     * Each adapter is built once over its list, so later changes reach the grid through clear/add
     * and notifyDataSetChanged on that same list.
     */
    List<LinkBean> genreItems = new ArrayList<>();
    SimpleLinkAdapter genreAdapter = new SimpleLinkAdapter(genreItems);

    List<LinkBean> regionItems = new ArrayList<>();
    SimpleLinkAdapter regionAdapter = new SimpleLinkAdapter(regionItems);

    /**
     * Unlike genre and region, this list is filled only by setYearItems and is not rebuilt per
     * popup.
     */
    List<LinkBean> yearItems = new ArrayList<>();
    SimpleLinkAdapter yearAdapter = new SimpleLinkAdapter(yearItems);
    ProgressBar progressBar;
    /**
     * Read at click time by the button's listener to choose between scrolling up and opening the
     * filter popup.
     */
    boolean scrollUpMode = false;

    /**
     * Starts at 0, the ViewPager's first page, and changes only in onPageSelected.
     */
    int currentPage;

    @Override
    public void setupFragmentComponent(@NonNull AppComponent appComponent) {

    }

    /**
     * The null checks let page fragments call this before initData has found the button.
     */
    @SuppressLint("RestrictedApi")
    public void showFilterButton() {
        scrollUpMode = false;
        if (fab != null)
            fab.setVisibility(View.VISIBLE);
        if (fab != null)
            fab.setImageResource(R.drawable.switch_btn);
    }

    @SuppressLint("RestrictedApi")
    public void showScrollUpButton() {
        scrollUpMode = true;
        if (fab != null)
            fab.setVisibility(View.VISIBLE);
        if (fab != null)
            fab.setImageResource(R.drawable.up);
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its place in the layout.
     */
    @SuppressLint("RestrictedApi")
    public void hideFab() {
        if (fab != null)
            fab.setVisibility(View.INVISIBLE);
    }

    @Nullable
    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused; detach it from any previous parent.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_region_tv, null);
        // A view can have only one parent, so the reused root is removed from the old container
        // before it is returned for attachment again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        fab = rootView.findViewById(R.id.f_region_fab_button);
        viewPager = rootView.findViewById(R.id.f_region_tv_vp_pager);
        tabLayout = rootView.findViewById(R.id.f_region_tbl_tab);
        progressBar = rootView.findViewById(R.id.f_region_pb_progress);
        // On a rebuilt view the existing pages and tab entries are reused rather than duplicated.
        if (tabEntries.size() == 0) {
            for (int i = 0; i < tabTitles.length; i++) {
                fragments.add(VideoListFragment.newInstance(tabTitles[i]));
                tabEntries.add(new TabEntry(tabTitles[i], tabUnselectedIcons[i], tabSelectedIcons[i]));
            }
        }
        viewPager.setAdapter(new CategoryPagerAdapter(getChildFragmentManager()));
        tabLayout.setTabData(tabEntries);
        tabLayout.setOnTabSelectListener(this);
        // Removing first means repeated initData calls leave exactly one registration, not
        // duplicate onPageSelected callbacks.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // ViewPager treats values below 1 as its default of 1, so neighbouring pages are still
        // kept.
        viewPager.setOffscreenPageLimit(0);
        bindFabClick();
        // bindFabClick just made the button visible; hiding it here keeps it hidden until
        // setYearItems calls showFab.
        hideFab();
    }

    public void bindFabClick() {
        // In scroll-up mode the button scrolls the current list back up, otherwise it opens the filter popup.
        fab.setOnClickListener(v -> {
            if (scrollUpMode)
                ((VideoListFragment) fragments.get(currentPage)).scrollToTop();
            else
                showFilterPopup();
        });
        // Every call resets scrollUpMode to false, so a page change always brings back the filter
        // button.
        showFilterButton();
    }

    /**
     * Items are taken only while the year list is empty; later calls are ignored. showFab runs
     * even when the given list is empty.
     */
    public void setYearItems(List<LinkBean> items) {
        if (yearItems.size() == 0) {
            yearItems.addAll(items);
            yearAdapter.notifyDataSetChanged();
            showFab();
        }
    }

    @SuppressLint("RestrictedApi")
    public void showFab() {
        if (fab != null)
            fab.setVisibility(View.VISIBLE);
    }

    public void showFilterPopup() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_filter, null);
        PopupWindow pw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable plus outside-touchable with a background drawable lets a tap outside the popup
        // close it.
        pw.setOnDismissListener(pw::dismiss);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // Slides the content from one parent height below its place (fromY 1) up to 0 over 200 ms,
        // speeding up as it goes.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        VideoListFragment fragment = (VideoListFragment) fragments.get(currentPage);

        // Five columns: the 23 genres fill 5 rows, the last holding 3.
        GridLayoutManager gm = new GridLayoutManager(getActivity(), 5);
        genreItems.clear();
        for (int i = 0; i < genres.length; i++) {
            LinkBean bean = new LinkBean();
            // Example: with an empty or unknown genre filter indexOfName returns 0, so the first
            // genre is marked.
            if (i == indexOfName(genres, fragment.getGenreFilter())) {
                bean.setChoice(true);
            } else {
                bean.setChoice(false);
            }
            // The label is stored through setNumber; findSelectedName reads it back with
            // getNumber.
            bean.setNumber(genres[i]);
            genreItems.add(bean);
        }

        RecyclerView rv = contentView.findViewById(R.id.rv_type);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(gm);
        rv.setAdapter(genreAdapter);

        // Single choice: a tap marks only the tapped position and clears every other entry.
        genreAdapter.setListener(position -> {
            for (int i = 0; i < genreItems.size(); i++) {
                LinkBean bean = genreItems.get(i);
                if (i == position) {
                    bean.setChoice(true);
                } else {
                    bean.setChoice(false);
                }
            }
            genreAdapter.notifyDataSetChanged();
        });
        genreAdapter.notifyDataSetChanged();

        {
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 5);
            regionItems.clear();
            for (int i = 0; i < regions.length; i++) {
                LinkBean bean = new LinkBean();
                if (i == indexOfName(regions, fragment.getRegionFilter())) {
                    bean.setChoice(true);
                } else {
                    bean.setChoice(false);
                }
                bean.setNumber(regions[i]);
                regionItems.add(bean);
            }
            rv = contentView.findViewById(R.id.rv_area);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setLayoutManager(manager);
            rv.setAdapter(regionAdapter);

            regionAdapter.setListener(position -> {
                for (int i = 0; i < regionItems.size(); i++) {
                    LinkBean bean = regionItems.get(i);
                    if (i == position) {
                        bean.setChoice(true);
                    } else {
                        bean.setChoice(false);
                    }
                }
                regionAdapter.notifyDataSetChanged();
            });
            regionAdapter.notifyDataSetChanged();
        }

        // Years match by equality with the page's year filter; with no match nothing is marked,
        // and confirming then saves an empty string. getYearFilter must not return null here,
        // since equals is called on it.
        for (int i = 0; i < yearItems.size(); i++) {
            if (fragment.getYearFilter().equals(yearItems.get(i).getNumber())) {
                yearItems.get(i).setChoice(true);
            } else {
                yearItems.get(i).setChoice(false);
            }
        }
        {
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 5);
            rv = contentView.findViewById(R.id.rv_year);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setLayoutManager(manager);
            rv.setAdapter(yearAdapter);

            yearAdapter.setListener(position -> {
                for (int i = 0; i < yearItems.size(); i++) {
                    LinkBean bean = yearItems.get(i);
                    if (i == position) {
                        bean.setChoice(true);
                    } else {
                        bean.setChoice(false);
                    }
                }
                yearAdapter.notifyDataSetChanged();
            });
            yearAdapter.notifyDataSetChanged();
        }

        // Each filter gets the chosen label or an empty string, and the page reloads with all
        // three before the popup closes.
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            fragment.setGenreFilter(findSelectedName(genreItems));
            fragment.setRegionFilter(findSelectedName(regionItems));
            fragment.setYearFilter(findSelectedName(yearItems));
            fragment.refreshData();
            if (pw.isShowing())
                pw.dismiss();
        });

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            if (pw.isShowing())
                pw.dismiss();
        });

        if (pw.isShowing())
            pw.dismiss();

        // Shown at the bottom centre of the activity's R.id.app view, so the fragment must be
        // attached to an activity that has it.
        pw.showAtLocation((View) getActivity().findViewById(R.id.app), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        contentView.startAnimation(animation);
    }

    /**
     * Shows the bar and sets the value; percent is passed straight to the ProgressBar.
     */
    public void setProgress(int percent) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (progressBar != null)
            progressBar.setProgress(percent);
    }

    /**
     * Resets to 0 so the next setProgress starts from an empty bar.
     */
    public void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setProgress(0);
    }

    @Override
    public void onTabSelect(int position) {
        // The ViewPager then calls onPageSelected when the page changes, which updates currentPage
        // and the button.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // currentPage is updated first so the popup and scroll action target the new page.
        // bindFabClick puts the button back into filter mode, setCurrentTab syncs the tabs after a
        // swipe, and the page loads only if it has no data yet.
        currentPage = position;
        bindFabClick();
        tabLayout.setCurrentTab(position);
        ((VideoListFragment) fragments.get(position)).loadDataIfEmpty();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns the label of the first chosen entry, or an empty string when none is chosen.
     */
    private static String findSelectedName(List<LinkBean> items) {
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j).isChoice()) {
                return items.get(j).getNumber();
            }
        }
        return "";
    }

    /**
     * A miss, including a null name, returns 0 and cannot be told apart from a match on the first
     * entry.
     */
    private static int indexOfName(String[] array, String name) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(name))
                return i;
        }
        return 0;
    }

    /**
     * Pages come from the shared fragments list and titles from tabTitles by the same index.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Pages are kept alive: no state is restored and no item is destroyed.
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
