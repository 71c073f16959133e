/*
 * Holds a BannerModel and a SearchView through BasePresenter, plus four fields that
 * MainPresenterInjector fills after construction. It has no loading logic of its own, and
 * onDestroy only defers to BasePresenter.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.mvp.BasePresenter;
import com.bratetia.cilixingqiu.contract.BannerModel;
import com.bratetia.cilixingqiu.contract.SearchView;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public class MainPresenter extends BasePresenter<BannerModel, SearchView> {
    RxErrorHandler errorHandler;
    Application application;
    ImageLoader imageLoader;
    AppManager appManager;

    public MainPresenter(BannerModel model, SearchView rootView) {
        super(model, rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
