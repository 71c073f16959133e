/*
 * Shows four tab pages in a ViewPager and keeps it in step with a CommonTabLayout tab bar, in both
 * directions: a tab tap moves the pager, and a page change moves the tab bar. The page fragments
 * and tab entries are built once and kept on the fragment instance. The root view is cached too,
 * so a later view creation reuses them. Each page change records the page, points the floating
 * button at that page's scroll-to-top, and asks that page to load if it is empty. Public methods
 * let callers show or hide the button and a progress bar.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.jess.arms.base.BaseFragment;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.TabEntry;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class RegionTvFragment extends BaseFragment implements ViewPager.OnPageChangeListener, OnTabSelectListener {

    /**
     * Tab titles by position. Their count sets how many pages initData builds and how many icon
     * pairs it reads.
     */
    private final String[] regionNames = new String[]{"美国", "日本", "韩国", "香港"};
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Indexed by tab position, in parallel with regionNames and unselectedIconIds.
     */
    private int[] selectedIconIds = new int[]{
            R.mipmap.tab_search_on,
            R.mipmap.tab_vip_on,
            R.mipmap.tab_video_on,
            R.mipmap.tab_collect_on,
            R.mipmap.tab_collect_on};
    private int[] unselectedIconIds = new int[]{
            R.mipmap.tab_search_off,
            R.mipmap.tab_vip_off,
            R.mipmap.tab_video_off,
            R.mipmap.tab_collect_off,
            R.mipmap.tab_collect_off};

    private View rootView;
    /**
     * Last selected page index. It is kept on the instance, so initData reopens this page when the
     * view is created again.
     */
    int currentPage;

    ViewPager viewPager;
    CommonTabLayout tabLayout;
    FloatingActionButton fab;
    ProgressBar progressBar;

    @Override
    public void onTabSelect(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Makes the button visible and sets its icon back to the up arrow.
     */
    @SuppressLint("RestrictedApi")
    public void resetFab() {
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
        if (fab != null) {
            fab.setImageResource(R.drawable.up);
        }
    }

    @SuppressLint("RestrictedApi")
    public void hideFab() {
        if (fab != null) {
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the bar and resets its progress to 0, so the next showProgress starts from a clean
     * bar.
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    /**
     * The parameter shadows the field, and the lambda keeps this value. The click therefore always
     * targets the page it was bound for, which is why every page change binds it again. The casts
     * rely on fragments holding the four page types in their build order. An index above 3 makes
     * the click do nothing.
     */
    public void bindFabClick(final int currentPage) {
        fab.setOnClickListener(view -> {
            if (currentPage == 0) {
                ((TvMeiJuFragment) fragments.get(currentPage)).scrollToTop();
            } else if (currentPage == 1) {
                ((TvListFragment) fragments.get(currentPage)).scrollToTop();
            } else if (currentPage == 2) {
                ((TvFragment) fragments.get(currentPage)).scrollToTop();
            } else if (currentPage == 3) {
                ((TvVideoListFragment) fragments.get(currentPage)).scrollToTop();
            }
        });
        resetFab();
    }

    @SuppressLint("RestrictedApi")
    public void showFab() {
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    public void showProgress(int progress) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // All lookups go through the cached rootView, so initView must run first.
        fab = rootView.findViewById(R.id.f_region_fab_button);
        viewPager = rootView.findViewById(R.id.f_region_tv_vp_pager);
        tabLayout = rootView.findViewById(R.id.f_region_tbl_tab);
        AVLoadingIndicatorView stateLoadingView = rootView.findViewById(R.id.state_loading_view);
        LinearLayout stateErrorView = rootView.findViewById(R.id.state_error_view);
        progressBar = rootView.findViewById(R.id.f_region_pb_progress);
        // The empty check keeps a second view creation from adding another set of pages and tabs
        // to the existing lists.
        if (tabEntities.size() == 0) {
            for (int i = 0; i < regionNames.length; i++) {
                if (i == 0) {
                    fragments.add(TvMeiJuFragment.newInstance());
                } else if (i == 1) {
                    fragments.add(TvListFragment.newInstance());
                } else if (i == 2) {
                    fragments.add(TvFragment.newInstance());
                } else if (i == 3) {
                    fragments.add(TvVideoListFragment.newInstance());
                }
                tabEntities.add(new TabEntry(regionNames[i], unselectedIconIds[i], selectedIconIds[i]));
            }
        }
        // A fresh adapter is made for each view, but it serves the same fragment instances from
        // the fragments list.
        viewPager.setAdapter(new RegionPagerAdapter(getChildFragmentManager()));
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(this);
        // The pager outlives the view, so the listener is taken off before it is added again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // ViewPager raises a limit below 1 to 1, so the pages next to the current one are still
        // created.
        viewPager.setOffscreenPageLimit(0);
        // When this is already the pager's current item, no page-selected callback arrives. So the
        // button is bound directly on the next line.
        viewPager.setCurrentItem(currentPage);
        bindFabClick(currentPage);
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stored so the page survives the view being recreated.
        currentPage = position;
        tabLayout.setCurrentTab(position);
        bindFabClick(position);
        // The load method differs by page type. Each is only asked to fill its page when that page
        // is empty, so going back to a loaded page does not fetch it again.
        if (position == 0) {
            ((TvMeiJuFragment) fragments.get(position)).loadIfEmpty();
        } else if (position == 1) {
            ((TvListFragment) fragments.get(position)).reloadIfEmpty();
        } else if (position == 2) {
            ((TvFragment) fragments.get(position)).loadIfEmpty();
        } else if (position == 3) {
            ((TvVideoListFragment) fragments.get(position)).refreshIfEmpty();
        }
    }

    @Override
    public void setupFragmentComponent(@NonNull com.jess.arms.di.component.AppComponent appComponent) {

    }

    @Override
    public View initView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once with a null parent and reused after that, which keeps page state across
        // view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_region_tv, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A view can belong to only one parent, so the cached view is detached from its old
        // container before it is returned again.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private class RegionPagerAdapter extends FragmentStatePagerAdapter {

        public RegionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Pages are kept alive instead of being destroyed.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        /**
         * Counts and items come from the fragment's own lists, so the pages and tabs always match
         * one-to-one.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return regionNames[position];
        }

        // Saved adapter state is ignored.
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }
}
