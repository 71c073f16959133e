/*
 * Writes dependencies straight into NewPresenter's package-private fields from inside the same
 * package. Each method replaces its field with the given value, null included;
 * NewPresenterFactory.newInstance() calls all four after construction.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class NewPresenterInjector {
  public static void injectErrorHandler(NewPresenter instance,
      RxErrorHandler errorHandler) {
    instance.errorHandler = errorHandler;
  }

  public static void injectApplication(NewPresenter instance,
      Application application) {
    instance.application = application;
  }

  public static void injectImageLoader(NewPresenter instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectAppManager(NewPresenter instance, AppManager appManager) {
    instance.appManager = appManager;
  }
}
