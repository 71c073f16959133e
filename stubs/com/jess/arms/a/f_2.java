// Stand-in for MVPArms' BaseFragment_MembersInjector (obfuscated com.jess.arms.a.f): puts the presenter into a fragment.
package com.jess.arms.a;

import com.jess.arms.base.BaseFragment;
import com.jess.arms.mvp.BasePresenter;

public final class f_2 {
    private f_2() {
    }

    public static <P extends BasePresenter> void a(BaseFragment<P> fragment, P presenter) {
        fragment.c = presenter;
    }
}
