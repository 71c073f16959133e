/*
 * Writes each dependency straight into the matching package-private field of a DownloadPresenter
 * from inside the same package. Each method stores whatever it is given, null included, and
 * replaces any earlier value; DownloadPresenterFactory.get() calls all four after construction.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class DownloadPresenterInjector {
  public static void injectErrorHandler(DownloadPresenter instance,
      RxErrorHandler errorHandler) {
    instance.errorHandler = errorHandler;
  }

  public static void injectApplication(DownloadPresenter instance,
      Application application) {
    instance.application = application;
  }

  public static void injectImageLoader(DownloadPresenter instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectAppManager(DownloadPresenter instance, AppManager appManager) {
    instance.appManager = appManager;
  }
}
