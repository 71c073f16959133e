/*
 * Supplies ListPresenter instances to Dagger. Unlike DownloadPresenterFactory and
 * MainPresenterFactory, its newInstance() takes the six providers themselves and does the whole
 * job: it resolves the model and view, constructs the presenter, then injects errorHandler,
 * application, imageLoader and appManager through ListPresenterInjector. get() just hands its
 * stored providers to newInstance(), so every get() returns a new presenter and calls get() once
 * on each provider.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import dagger.internal.Factory;

import com.jess.arms.integration.AppManager;
import com.jess.arms.http.imageloader.ImageLoader;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.contract.SearchModel;

import javax.inject.Provider;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class ListPresenterFactory implements Factory<ListPresenter> {
  /**
   * Held unresolved; nothing is fetched from any provider until get() or newInstance() runs.
   */
  private final Provider<SearchModel> searchModelProvider;

  private final Provider<BannerView> bannerViewProvider;

  private final Provider<RxErrorHandler> errorHandlerProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<AppManager> appManagerProvider;

  public ListPresenterFactory(
      Provider<SearchModel> searchModelProvider,
      Provider<BannerView> bannerViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    this.searchModelProvider = searchModelProvider;
    this.bannerViewProvider = bannerViewProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.applicationProvider = applicationProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public ListPresenter get() {
    // Passes the providers rather than their values, so they are resolved inside newInstance in
    // the order model, view, errorHandler, application, imageLoader, appManager.
    return newInstance(searchModelProvider, bannerViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  /**
   * A static way to call the constructor; it resolves nothing and builds no presenter.
   */
  public static ListPresenterFactory create(
      Provider<SearchModel> searchModelProvider,
      Provider<BannerView> bannerViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    return new ListPresenterFactory(searchModelProvider, bannerViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  public static ListPresenter newInstance(
      Provider<SearchModel> searchModelProvider,
      Provider<BannerView> bannerViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    // The presenter has to exist before the injector can write its fields, and the loaders read
    // errorHandler when they subscribe, so all four assignments finish before the instance is
    // returned.
    ListPresenter instance = new ListPresenter(searchModelProvider.get(), bannerViewProvider.get());
    ListPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    ListPresenterInjector.injectApplication(instance, applicationProvider.get());
    ListPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    ListPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }
}
