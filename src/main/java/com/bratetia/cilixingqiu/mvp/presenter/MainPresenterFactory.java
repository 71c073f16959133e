/*
 * Creates MainPresenter objects for Dagger. get() resolves the model and view providers, builds
 * the presenter with newInstance(), then passes the resolved errorHandler, application,
 * imageLoader and appManager to MainPresenterInjector one after another. Every get() call returns
 * a new presenter and calls get() once on each of the six providers.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.integration.AppManager;
import com.jess.arms.http.imageloader.ImageLoader;
import dagger.internal.Factory;
import javax.inject.Provider;

import com.bratetia.cilixingqiu.contract.BannerModel;
import com.bratetia.cilixingqiu.contract.SearchView;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class MainPresenterFactory implements Factory<MainPresenter> {
  /**
   * Kept as providers so that each get() pulls current values instead of values captured when the
   * factory was created.
   */
  private final Provider<BannerModel> modelProvider;

  private final Provider<SearchView> rootViewProvider;

  private final Provider<RxErrorHandler> errorHandlerProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<AppManager> appManagerProvider;

  public MainPresenterFactory(Provider<BannerModel> modelProvider, Provider<SearchView> rootViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider, Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<AppManager> appManagerProvider) {
    this.modelProvider = modelProvider;
    this.rootViewProvider = rootViewProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.applicationProvider = applicationProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public MainPresenter get() {
    // Only the model and view go through the constructor; the remaining dependencies are
    // field-injected below, once the object exists.
    MainPresenter instance = newInstance(modelProvider.get(), rootViewProvider.get());
    MainPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    MainPresenterInjector.injectApplication(instance, applicationProvider.get());
    MainPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    MainPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }

  /**
   * Same as calling the constructor; no provider is resolved until get() runs.
   */
  public static MainPresenterFactory create(Provider<BannerModel> modelProvider, Provider<SearchView> rootViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider, Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<AppManager> appManagerProvider) {
    return new MainPresenterFactory(modelProvider, rootViewProvider, errorHandlerProvider, applicationProvider,
        imageLoaderProvider, appManagerProvider);
  }

  /**
   * Returns a presenter whose four injected fields are still null.
   */
  public static MainPresenter newInstance(BannerModel model, SearchView rootView) {
    return new MainPresenter(model, rootView);
  }
}
