// Stand-in for MVPArms' BaseActivity (com.jess.arms.base.BaseActivity, obfuscated com.jess.arms.a.b): the members the app's activities use.
package com.jess.arms.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.e.a_2;
import com.jess.arms.mvp.BasePresenter;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {
    /** The presenter the component injects; may stay null. */
    public P d;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2.track(this);
        setupActivityComponent(((App) getApplication()).getAppComponent());
        int layoutId = j(savedInstanceState);
        if (layoutId != 0) {
            setContentView(layoutId);
            unbinder = ButterKnife.bind(this);
        }
        f(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null && unbinder != Unbinder.EMPTY) unbinder.unbind();
        unbinder = null;
        if (d != null) d.onDestroy();
        d = null;
    }

    public abstract void setupActivityComponent(@NonNull AppComponent appComponent);

    /** The layout to show, or 0 for none. */
    public abstract int j(@Nullable Bundle savedInstanceState);

    /** Runs once the layout is shown and bound. */
    public abstract void f(@Nullable Bundle savedInstanceState);
}
