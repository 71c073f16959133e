/*
 * Assigns dependencies directly to ListPresenter's package-private fields from inside the same
 * package. Each call overwrites its field with the value given, null included;
 * ListPresenterFactory.newInstance() calls all four in a fixed order after construction.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class ListPresenterInjector {
  public static void injectErrorHandler(ListPresenter instance,
      RxErrorHandler errorHandler) {
    instance.errorHandler = errorHandler;
  }

  public static void injectApplication(ListPresenter instance,
      Application application) {
    instance.application = application;
  }

  public static void injectImageLoader(ListPresenter instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectAppManager(ListPresenter instance, AppManager appManager) {
    instance.appManager = appManager;
  }
}
