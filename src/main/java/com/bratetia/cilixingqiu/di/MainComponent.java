/*
 * Declares how MainActivity gets its presenter: a Builder takes the app component and a
 * SearchView, and the built component fills the activity when injectMainActivity is called.
 */
package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.SearchView;
import com.bratetia.cilixingqiu.mvp.ui.activity.MainActivity;

/**
 * Injection contract for MainActivity. The builder needs the app component and a SearchView before
 * build().
 */
public interface MainComponent {
    void injectMainActivity(MainActivity mainActivity);

    public interface Builder {
        Builder appComponent(AppComponent appComponent);

        MainComponent build();

        Builder mainModule(SearchView searchView);
    }
}
