/*
 * Produces NewPresenter instances for Dagger, built the same way as in ListPresenterFactory.
 * newInstance() receives the six providers, resolves the LoadModel and LoadView to construct the
 * presenter, then resolves errorHandler, application, imageLoader and appManager and injects them
 * through NewPresenterInjector. get() forwards the stored providers, so each call builds a new
 * presenter and calls get() once on every provider.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import dagger.internal.Factory;

import com.jess.arms.integration.AppManager;
import com.jess.arms.http.imageloader.ImageLoader;
import com.bratetia.cilixingqiu.contract.LoadModel;
import com.bratetia.cilixingqiu.contract.LoadView;

import javax.inject.Provider;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class NewPresenterFactory implements Factory<NewPresenter> {
  /**
   * Stored unresolved; values are taken only when newInstance runs.
   */
  private final Provider<LoadModel> loadModelProvider;

  private final Provider<LoadView> loadViewProvider;

  private final Provider<RxErrorHandler> errorHandlerProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<AppManager> appManagerProvider;

  /**
   * Each argument is stored as given; a null provider throws a NullPointerException only later,
   * when newInstance calls get() on it.
   */
  public NewPresenterFactory(
      Provider<LoadModel> loadModelProvider,
      Provider<LoadView> loadViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    this.loadModelProvider = loadModelProvider;
    this.loadViewProvider = loadViewProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.applicationProvider = applicationProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.appManagerProvider = appManagerProvider;
  }

  @Override
  public NewPresenter get() {
    // Resolution is deferred to newInstance, which reads the providers in parameter order.
    return newInstance(loadModelProvider, loadViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  /**
   * Wraps the constructor; it neither resolves providers nor builds a presenter.
   */
  public static NewPresenterFactory create(
      Provider<LoadModel> loadModelProvider,
      Provider<LoadView> loadViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    return new NewPresenterFactory(loadModelProvider, loadViewProvider,
        errorHandlerProvider, applicationProvider, imageLoaderProvider, appManagerProvider);
  }

  public static NewPresenter newInstance(
      Provider<LoadModel> loadModelProvider,
      Provider<LoadView> loadViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider,
      Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<AppManager> appManagerProvider) {
    // Construction comes before injection because the injector writes into an existing object, and
    // the instance is returned with all four fields set from the providers.
    NewPresenter instance = new NewPresenter(loadModelProvider.get(), loadViewProvider.get());
    NewPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    NewPresenterInjector.injectApplication(instance, applicationProvider.get());
    NewPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    NewPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }
}
