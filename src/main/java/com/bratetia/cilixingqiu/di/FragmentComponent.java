package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.mvp.ui.activity.listing.SearchFragment;

/**
 * Injection contract for SearchFragment. The builder needs the app component and a BannerView.
 */
public interface FragmentComponent {
    void injectSearchFragment(SearchFragment searchFragment);

    public interface Builder {
        Builder appComponent(AppComponent appComponent);

        FragmentComponent build();

        Builder fragmentModule(BannerView bannerView);
    }
}
