/*
 * Holds a LoadModel and a LoadView through BasePresenter, plus four fields that
 * NewPresenterInjector fills after construction. It has no loading logic of its own, and onDestroy
 * only runs BasePresenter's teardown.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.mvp.BasePresenter;
import com.bratetia.cilixingqiu.contract.LoadModel;
import com.bratetia.cilixingqiu.contract.LoadView;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public class NewPresenter extends BasePresenter<LoadModel, LoadView> {

    RxErrorHandler errorHandler;
    Application application;
    ImageLoader imageLoader;
    AppManager appManager;

    public NewPresenter(LoadModel model, LoadView rootView) {
        super(model, rootView);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
