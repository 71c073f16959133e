/*
 * Empty presenter: builds BasePresenter with no arguments and adds nothing beyond the base
 * teardown.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import com.jess.arms.mvp.BasePresenter;

public class ContentPresenter extends BasePresenter<Object, Object> {

    public ContentPresenter() {
        super();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
