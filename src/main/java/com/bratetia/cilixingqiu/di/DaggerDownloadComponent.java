/*
 * Wires DownloadActivity's presenter by hand. A Builder collects the app component and the
 * DownloadView, build checks both, and each injectDownloadActivity call builds a new
 * DownloadPresenter through DownloadPresenterFactory. The presenter gets a new DownloadModel, the
 * view, and four providers that read the app component's error handler, application, image loader
 * and app manager.
 */
package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.DownloadView;
import com.bratetia.cilixingqiu.mvp.model.DownloadModel;
import com.bratetia.cilixingqiu.mvp.presenter.DownloadPresenter;
import com.bratetia.cilixingqiu.mvp.presenter.DownloadPresenterFactory;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadActivity;

import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

/**
 * Injects DownloadActivity: a new DownloadPresenter over a DownloadModel and the activity, with
 * the app component's handlers.
 */
public final class DaggerDownloadComponent implements DownloadComponent {
    /**
     * Message of the NullPointerException thrown when the app component returns null for one of
     * the four dependencies.
     */
    private static final String NOT_NULL = "Cannot return null from a non-@Nullable component method";
    /**
     * Both fields are set once from a built Builder, which has already refused null for either.
     */
    private final AppComponent appComponent;
    private final DownloadView downloadModule;

    private DaggerDownloadComponent(Builder builder) {
        this.appComponent = builder.appComponent;
        this.downloadModule = builder.downloadModule;
    }

    public static DownloadComponent.Builder builder() {
        return new Builder();
    }

    private DownloadPresenter getDownloadPresenter() {
        // Each lambda below asks this app component again whenever it is called, and a null answer
        // throws with NOT_NULL instead of reaching the presenter.
        final AppComponent app = this.appComponent;
        // get() is taken at once and no provider is kept, so every call returns a presenter with
        // its own new DownloadModel.
        return DownloadPresenterFactory.create(InstanceFactory.create(new DownloadModel()), InstanceFactory.create(this.downloadModule),
                () -> Preconditions.checkNotNull(app.rxErrorHandler(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.application(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.imageLoader(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.appManager(), NOT_NULL)).get();
    }

    @Override // com.bratetia.cilixingqiu.di.DownloadComponent
    public void injectDownloadActivity(DownloadActivity downloadActivity) {
        // Overwrites mPresenter, so injecting the same activity twice replaces its presenter with
        // a fresh one.
        downloadActivity.mPresenter = getDownloadPresenter();
    }


    /**
     * Collects the two inputs; each setter rejects null at once with NullPointerException and
     * returns the builder for chaining.
     */
    private static final class Builder implements DownloadComponent.Builder {
        private AppComponent appComponent;
        private DownloadView downloadModule;

        @Override // com.bratetia.cilixingqiu.di.DownloadComponent.Builder
        public DownloadComponent.Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.DownloadComponent.Builder
        public DownloadComponent.Builder downloadModule(DownloadView downloadView) {
            this.downloadModule = Preconditions.checkNotNull(downloadView);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.DownloadComponent.Builder
        public DownloadComponent build() {
            // appComponent is checked first, so with neither input set the error names
            // AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.downloadModule != null) {
                return new DaggerDownloadComponent(this);
            } else {
                throw new IllegalStateException(DownloadView.class.getCanonicalName() + " must be set");
            }
        }
    }
}
