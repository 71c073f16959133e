package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.c.e.b_2;
import com.jess.arms.d.d_2;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

/**
 * Assigns NewPresenter's package-private fields directly. Each method overwrites the field with
 * the value given, including null.
 */
public final class NewPresenterInjector {
  public static void injectErrorHandler(NewPresenter instance,
      RxErrorHandler errorHandler) {
    instance.errorHandler = errorHandler;
  }

  public static void injectApplication(NewPresenter instance,
      Application application) {
    instance.application = application;
  }

  public static void injectImageLoader(NewPresenter instance, b_2 imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectAppManager(NewPresenter instance, d_2 appManager) {
    instance.appManager = appManager;
  }
}
