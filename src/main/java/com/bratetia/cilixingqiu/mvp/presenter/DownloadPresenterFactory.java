package com.bratetia.cilixingqiu.mvp.presenter;

import c.b.b_2;

import com.bratetia.cilixingqiu.contract.DownloadModel2;
import com.bratetia.cilixingqiu.contract.DownloadView;

public final class DownloadPresenterFactory implements b_2<DownloadPresenter> {
    /**
     * This only constructs the presenter. The four fields stay null until
     * DownloadPresenterInjector sets them.
     */
    public static DownloadPresenter newInstance(DownloadModel2 model, DownloadView rootView) {
        return new DownloadPresenter(model, rootView);
    }
}
