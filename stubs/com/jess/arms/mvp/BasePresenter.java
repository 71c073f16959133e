// Stand-in for MVPArms' BasePresenter (com.jess.arms.mvp): holds the root view c until onDestroy.
package com.jess.arms.mvp;

public class BasePresenter<M, V> {
    protected V c;

    public BasePresenter(M model, V rootView) {
        this.c = rootView;
    }

    public BasePresenter() {
    }

    public void onDestroy() {
        this.c = null;
    }
}
