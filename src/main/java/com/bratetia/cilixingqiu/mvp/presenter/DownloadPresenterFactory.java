/*
 * Builds DownloadPresenter instances for Dagger. get() pulls a model and a view from their
 * providers, constructs the presenter, then sets its four package-private fields through
 * DownloadPresenterInjector. Each get() call makes a new presenter and calls get() once on each of
 * the six providers. create() is a static way to call the constructor, and newInstance() builds a
 * presenter with none of the four fields set.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.integration.AppManager;
import com.jess.arms.http.imageloader.ImageLoader;
import dagger.internal.Factory;
import javax.inject.Provider;

import com.bratetia.cilixingqiu.contract.IDownloadModel;
import com.bratetia.cilixingqiu.contract.DownloadView;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class DownloadPresenterFactory implements Factory<DownloadPresenter> {
  /**
   * The providers are stored rather than resolved, so their values are fetched anew on each get().
   */
  private final Provider<IDownloadModel> modelProvider;

  private final Provider<DownloadView> rootViewProvider;

  private final Provider<RxErrorHandler> errorHandlerProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<AppManager> appManagerProvider;

  public DownloadPresenterFactory(Provider<IDownloadModel> modelProvider, Provider<DownloadView> rootViewProvider,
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
  public DownloadPresenter get() {
    // Construction comes first because the injector writes into an existing instance, and
    // errorHandler must be in place before loadDownloads subscribes with it.
    DownloadPresenter instance = newInstance(modelProvider.get(), rootViewProvider.get());
    DownloadPresenterInjector.injectErrorHandler(instance, errorHandlerProvider.get());
    DownloadPresenterInjector.injectApplication(instance, applicationProvider.get());
    DownloadPresenterInjector.injectImageLoader(instance, imageLoaderProvider.get());
    DownloadPresenterInjector.injectAppManager(instance, appManagerProvider.get());
    return instance;
  }

  public static DownloadPresenterFactory create(Provider<IDownloadModel> modelProvider, Provider<DownloadView> rootViewProvider,
      Provider<RxErrorHandler> errorHandlerProvider, Provider<Application> applicationProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<AppManager> appManagerProvider) {
    return new DownloadPresenterFactory(modelProvider, rootViewProvider, errorHandlerProvider, applicationProvider,
        imageLoaderProvider, appManagerProvider);
  }

    /**
     * Sets only the model and view; errorHandler, application, imageLoader and appManager stay
     * null unless the injector methods are called afterwards.
     */
    public static DownloadPresenter newInstance(IDownloadModel model, DownloadView rootView) {
        return new DownloadPresenter(model, rootView);
    }
}
