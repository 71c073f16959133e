package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.LoadView;
import com.bratetia.cilixingqiu.mvp.ui.activity.collection.CollectionFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.VideoListFragment;

/**
 * The builder needs the app component and a LoadView before build() will succeed.
 */
public interface ViewComponent {
    void inject(CollectionFragment collectionFragment);

    void inject(VideoListFragment videoListFragment);

    public interface Builder {
        Builder appComponent(AppComponent appComponent);

        Builder viewModule(LoadView loadView);

        ViewComponent build();
    }
}
