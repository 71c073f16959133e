package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.LoadView;
import com.bratetia.cilixingqiu.mvp.ui.activity.collection.CollectionFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.VideoListFragment;

/**
 * Both inject methods are named after activities, but both take fragments. The builder needs the
 * app component and a LoadView before build() will succeed.
 */
public interface ViewComponent {
    void injectDetailActivity(CollectionFragment collectionFragment);

    void injectVipActivity(VideoListFragment videoListFragment);

    public interface Builder {
        Builder appComponent(AppComponent appComponent);

        Builder appModule(LoadView loadView);

        ViewComponent build();
    }
}
