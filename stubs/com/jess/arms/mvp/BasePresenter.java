// Stand-in for MVPArms' BasePresenter (com.jess.arms.mvp): holds the root view until onDestroy.
package com.jess.arms.mvp;

public class BasePresenter<M, V> {
    protected V mRootView;

    public BasePresenter(M model, V rootView) {
        // The model argument is dropped here, unlike MVPArms, whose BasePresenter keeps it in
        // mModel.
        this.mRootView = rootView;
    }

    public BasePresenter() {
    }

    public void onDestroy() {
        this.mRootView = null;
    }
}
