package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import c.b.b_2;

import com.jess.arms.d.d_2;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.contract.SearchModel;

import d.a.a_2;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

/**
 * Keeps one provider per dependency and builds a fully injected ListPresenter on every get call.
 */
public final class ListPresenterFactory implements b_2<ListPresenter> {
  private final a_2<SearchModel> searchModelProvider;

  private final a_2<BannerView> bannerViewProvider;

  private final a_2<RxErrorHandler> errorHandlerProvider;

  private final a_2<Application> applicationProvider;

  private final a_2<com.jess.arms.c.e.b_2> imageLoaderProvider;

  private final a_2<d_2> appManagerProvider;

  public ListPresenterFactory(
      a_2<SearchModel> searchModelProvider,
      a_2<BannerView> bannerViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    this.searchModelProvider = searchModelProvider;
    this.bannerViewProvider = bannerViewProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.applicationProvider = applicationProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public ListPresenter get() {
    // Calls newInstance every time, so each get returns a new presenter and calls every provider's
    // get again.
    return newInstance(searchModelProvider, bannerViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  /**
   * Static counterpart of the constructor. It takes the same six providers in the same order.
   */
  public static ListPresenterFactory create(
      a_2<SearchModel> searchModelProvider,
      a_2<BannerView> bannerViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    return new ListPresenterFactory(searchModelProvider, bannerViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  public static ListPresenter newInstance(
      a_2<SearchModel> searchModelProvider,
      a_2<BannerView> bannerViewProvider,
      a_2<RxErrorHandler> errorHandlerProvider,
      a_2<Application> applicationProvider,
      a_2<com.jess.arms.c.e.b_2> imageLoaderProvider,
      a_2<d_2> appManagerProvider) {
    // The presenter is constructed before its fields are injected, so those fields are still null
    // inside the constructor. Provider get calls run in this order: model, view, errorHandler,
    // application, imageLoader, appManager.
    ListPresenter instance = new ListPresenter(searchModelProvider.get(), bannerViewProvider.get());
    ListPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    ListPresenterInjector.injectApplication(instance, applicationProvider.get());
    ListPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    ListPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }
}
