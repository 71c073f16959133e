// Stand-in for MVPArms' AppComponent (com.jess.arms.di.component): the app-wide objects.
package com.jess.arms.di.component;

import android.app.Application;

import com.google.gson.Gson;
import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.integration.IRepositoryManager;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

/**
 * Builds each object itself with default constructors, unlike MVPArms, where AppComponent is a
 * Dagger component interface supplied by its modules.
 */
public class AppComponent {
    private final Application application;
    private final Gson gson = new Gson();
    private final RxErrorHandler errorHandler = new RxErrorHandler();
    private final ImageLoader imageLoader = new ImageLoader();
    private final AppManager appManager = new AppManager();
    private final IRepositoryManager repositoryManager = new IRepositoryManager() {
    };

    public AppComponent(Application application) {
        this.application = application;
    }

    public Application application() {
        return application;
    }

    public Gson gson() {
        return gson;
    }

    public RxErrorHandler rxErrorHandler() {
        return errorHandler;
    }

    public ImageLoader imageLoader() {
        return imageLoader;
    }

    public AppManager appManager() {
        return appManager;
    }

    public IRepositoryManager repositoryManager() {
        return repositoryManager;
    }
}
