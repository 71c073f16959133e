/*
 * Assembles the providers that let CollectionFragment and VideoListFragment each receive a
 * NewPresenter in their mPresenter field. The Builder must receive an AppComponent and a LoadView,
 * and build() then runs initialize, which wires small adapters that pull app-level objects out of
 * the AppComponent on demand. The model and presenter providers are wrapped in DoubleCheck, so one
 * component instance creates each at most once and hands the same presenter to every fragment it
 * injects. The LoadView is bound as a fixed instance and passed to the presenter factory.
 */
package com.bratetia.cilixingqiu.di;

import android.app.Application;

import com.google.gson.Gson;
import com.jess.arms.integration.IRepositoryManager;
import com.jess.arms.integration.AppManager;
import com.jess.arms.di.component.AppComponent;
import com.jess.arms.base.BaseFragment_MembersInjector;
import com.jess.arms.http.imageloader.ImageLoader;
import com.bratetia.cilixingqiu.contract.LoadModel;
import com.bratetia.cilixingqiu.contract.LoadView;
import com.bratetia.cilixingqiu.mvp.model.NewModelFactory;
import com.bratetia.cilixingqiu.mvp.presenter.NewPresenter;
import com.bratetia.cilixingqiu.mvp.presenter.NewPresenterFactory;
import com.bratetia.cilixingqiu.mvp.ui.activity.collection.CollectionFragment;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.VideoListFragment;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public final class DaggerViewComponent implements ViewComponent {
    /**
     * All nine providers are assigned only in initialize, which runs once from the constructor;
     * the inject methods only read them afterwards.
     */
    private Provider_RepositoryManager repositoryManagerProvider;
    private Provider_Gson gsonProvider;
    private Provider_Application applicationProvider;
    private Provider<LoadModel> newModelProvider;
    private Provider<LoadView> loadViewProvider;
    private Provider_ErrorHandler errorHandlerProvider;
    private Provider_ImageLoader imageLoaderProvider;
    private Provider_AppManager appManagerProvider;
    private Provider<NewPresenter> newPresenterProvider;

    /**
     * Returns a new, empty Builder; appComponent and viewModule must both be set, in any order,
     * before build().
     */
    public static ViewComponent.Builder builder() {
        return new Builder();
    }

    /**
     * Only Builder.build calls this, and only after it has checked that both inputs are non-null.
     */
    private DaggerViewComponent(Builder builder) {
        initialize(builder);
    }

    private void initialize(final Builder builder) {
        // These adapters keep only the AppComponent; nothing is read from it until a provider's
        // get() runs, which first happens when a fragment is injected.
        this.repositoryManagerProvider = new Provider_RepositoryManager(builder.appComponent);
        this.gsonProvider = new Provider_Gson(builder.appComponent);
        this.applicationProvider = new Provider_Application(builder.appComponent);
        // The model depends on only three app-level values: the repository manager, Gson and the
        // Application.
        this.newModelProvider = DoubleCheck.provider((Provider) NewModelFactory.create(this.repositoryManagerProvider, this.gsonProvider, this.applicationProvider));
        // InstanceFactory hands back the exact LoadView given to the builder on every get(); that
        // is the view the presenter is built with.
        this.loadViewProvider = InstanceFactory.create(builder.viewModule);
        this.errorHandlerProvider = new Provider_ErrorHandler(builder.appComponent);
        this.imageLoaderProvider = new Provider_ImageLoader(builder.appComponent);
        this.appManagerProvider = new Provider_AppManager(builder.appComponent);
        // DoubleCheck makes the first get() build the presenter, which in turn pulls the model
        // from newModelProvider, and makes later calls return that same presenter; injecting both
        // fragments through one component therefore gives them one shared presenter and model.
        this.newPresenterProvider = DoubleCheck.provider(NewPresenterFactory.create(this.newModelProvider, this.loadViewProvider, this.errorHandlerProvider, this.applicationProvider, this.imageLoaderProvider, this.appManagerProvider));
    }

    @Override // com.bratetia.cilixingqiu.di.ViewComponent
    public void inject(CollectionFragment collectionFragment) {
        // The returned fragment is not used.
        injectCollectionFragment(collectionFragment);
    }

    private CollectionFragment injectCollectionFragment(CollectionFragment collectionFragment) {
        // This get() is what first creates the presenter and model; the result is stored in the
        // field declared by the framework's BaseFragment.
        BaseFragment_MembersInjector.injectMPresenter(collectionFragment, this.newPresenterProvider.get());
        return collectionFragment;
    }

    @Override // com.bratetia.cilixingqiu.di.ViewComponent
    public void inject(VideoListFragment videoListFragment) {
        injectVideoListFragment(videoListFragment);
    }

    private VideoListFragment injectVideoListFragment(VideoListFragment videoListFragment) {
        // Receives the same presenter instance as CollectionFragment when both are injected by
        // this component.
        BaseFragment_MembersInjector.injectMPresenter(videoListFragment, this.newPresenterProvider.get());
        return videoListFragment;
    }

    /**
     * Both fields stay null until their setter runs; each setter rejects null at once with a
     * NullPointerException from checkNotNull rather than waiting for build().
     */
    private static final class Builder implements ViewComponent.Builder {
        private AppComponent appComponent;
        private LoadView viewModule;

        @Override // com.bratetia.cilixingqiu.di.ViewComponent.Builder
        public ViewComponent.Builder viewModule(LoadView loadView) {
            this.viewModule = Preconditions.checkNotNull(loadView);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.ViewComponent.Builder
        public ViewComponent.Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.ViewComponent.Builder
        public ViewComponent build() {
            // appComponent is checked first, so when both inputs are missing the error names
            // AppComponent, and the LoadView message appears only once AppComponent is set.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.viewModule != null) {
                return new DaggerViewComponent(this);
            } else {
                throw new IllegalStateException(LoadView.class.getCanonicalName() + " must be set");
            }
        }
    }

    /**
     * Each Provider_ class below has this shape: get() forwards to one AppComponent accessor and
     * throws a NullPointerException with the shown message if that accessor returns null.
     */
    private static class Provider_ImageLoader implements Provider<ImageLoader> {
        private final AppComponent appComponent;

        Provider_ImageLoader(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public ImageLoader get() {
            // The value is requested from the AppComponent on every call; any reuse comes from the
            // AppComponent itself or from the DoubleCheck around model and presenter, not from
            // this adapter.
            return Preconditions.checkNotNull(this.appComponent.imageLoader(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class Provider_Application implements Provider<Application> {
        private final AppComponent appComponent;

        Provider_Application(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public Application get() {
            return Preconditions.checkNotNull(this.appComponent.application(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class Provider_AppManager implements Provider<AppManager> {
        private final AppComponent appComponent;

        Provider_AppManager(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public AppManager get() {
            return Preconditions.checkNotNull(this.appComponent.appManager(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class Provider_Gson implements Provider<Gson> {
        private final AppComponent appComponent;

        Provider_Gson(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public Gson get() {
            return Preconditions.checkNotNull(this.appComponent.gson(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class Provider_RepositoryManager implements Provider<IRepositoryManager> {
        private final AppComponent appComponent;

        Provider_RepositoryManager(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public IRepositoryManager get() {
            return Preconditions.checkNotNull(this.appComponent.repositoryManager(), "Cannot return null from a non-@Nullable component method");
        }
    }

    private static class Provider_ErrorHandler implements Provider<RxErrorHandler> {
        private final AppComponent appComponent;

        Provider_ErrorHandler(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public RxErrorHandler get() {
            return Preconditions.checkNotNull(this.appComponent.rxErrorHandler(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
