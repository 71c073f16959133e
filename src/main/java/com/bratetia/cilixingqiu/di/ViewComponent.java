package com.bratetia.cilixingqiu.di;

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
        Builder appComponent(com.jess.arms.b.a.a_2 appComponent);

        Builder appModule(LoadView loadView);

        ViewComponent build();
    }
}
