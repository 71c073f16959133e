// Stand-in for MVPArms' AppComponent (com.jess.arms.di.component): the app-wide objects, under the names the app calls.
package com.jess.arms.di.component;

import android.app.Application;

import com.google.gson.Gson;
import com.jess.arms.c.e.b_2;
import com.jess.arms.d.d_2;
import com.jess.arms.d.i;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public class AppComponent {
    private final Application application;
    private final Gson gson = new Gson();
    private final RxErrorHandler errorHandler = new RxErrorHandler();
    private final b_2 imageLoader = new b_2();
    private final d_2 appManager = new d_2();
    private final i repositoryManager = new i();

    public AppComponent(Application application) {
        this.application = application;
    }

    public Application a() {
        return application;
    }

    public Gson b() {
        return gson;
    }

    public RxErrorHandler c() {
        return errorHandler;
    }

    public b_2 d() {
        return imageLoader;
    }

    public d_2 f() {
        return appManager;
    }

    public i h() {
        return repositoryManager;
    }
}
