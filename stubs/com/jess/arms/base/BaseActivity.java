// Stand-in for MVPArms' BaseActivity (com.jess.arms.base.BaseActivity): the members the app's activities use.
package com.jess.arms.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.utils.ArmsUtils;
import com.jess.arms.mvp.BasePresenter;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {
    /** The presenter the component injects; may stay null. */
    public P mPresenter;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArmsUtils.track(this);
        setupActivityComponent(((App) getApplication()).getAppComponent());
        int layoutId = initView(savedInstanceState);
        if (layoutId != 0) {
            setContentView(layoutId);
            unbinder = ButterKnife.bind(this);
        }
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null && unbinder != Unbinder.EMPTY) unbinder.unbind();
        unbinder = null;
        if (mPresenter != null) mPresenter.onDestroy();
        mPresenter = null;
    }

    public abstract void setupActivityComponent(@NonNull AppComponent appComponent);

    /** The layout to show, or 0 for none. */
    public abstract int initView(@Nullable Bundle savedInstanceState);

    /** Runs once the layout is shown and bound. */
    public abstract void initData(@Nullable Bundle savedInstanceState);
}
