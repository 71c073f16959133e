package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import c.b.b_2;

import com.jess.arms.d.d_2;
import com.bratetia.cilixingqiu.contract.LoadModel;
import com.bratetia.cilixingqiu.contract.LoadView;

import d.a.a_2;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

/**
 * Keeps one provider per dependency and builds a fully injected NewPresenter on every get call.
 */
public final class NewPresenterFactory implements b_2<NewPresenter> {
  private final a_2<LoadModel> loadModelProvider;

  private final a_2<LoadView> loadViewProvider;

  private final a_2<RxErrorHandler> errorHandlerProvider;

  private final a_2<Application> applicationProvider;

  private final a_2<com.jess.arms.c.e.b_2> imageLoaderProvider;

  private final a_2<d_2> appManagerProvider;

  public NewPresenterFactory(
      a_2<LoadModel> loadModelProvider,
      a_2<LoadView> loadViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    this.loadModelProvider = loadModelProvider;
    this.loadViewProvider = loadViewProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.applicationProvider = applicationProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public NewPresenter get() {
    // Calls newInstance every time, so each get returns a new presenter and calls every provider's
    // get again.
    return newInstance(loadModelProvider, loadViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  /**
   * Static counterpart of the constructor. It takes the same six providers in the same order.
   */
  public static NewPresenterFactory create(
      a_2<LoadModel> loadModelProvider,
      a_2<LoadView> loadViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    return new NewPresenterFactory(loadModelProvider, loadViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  public static NewPresenter newInstance(
      a_2<LoadModel> loadModelProvider,
      a_2<LoadView> loadViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    // The presenter is constructed before its fields are injected, so those fields are still null
    // inside the constructor. Provider get calls run in this order: model, view, errorHandler,
    // application, imageLoader, appManager.
    NewPresenter instance = new NewPresenter(loadModelProvider.get(), loadViewProvider.get());
    NewPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    NewPresenterInjector.injectApplication(instance, applicationProvider.get());
    NewPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    NewPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }
}
