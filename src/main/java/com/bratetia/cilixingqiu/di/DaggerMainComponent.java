/*
 * Wires MainActivity's presenter. A Builder takes the app component and a SearchView, build
 * refuses to proceed without either, and each injectMainActivity call creates a new MainPresenter
 * through MainPresenterFactory. That presenter receives a fresh MainModel, the view, and four lazy
 * lookups into the app component for the error handler, application, image loader and app manager.
 */
package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.SearchView;
import com.bratetia.cilixingqiu.mvp.model.MainModel;
import com.bratetia.cilixingqiu.mvp.presenter.MainPresenter;
import com.bratetia.cilixingqiu.mvp.presenter.MainPresenterFactory;
import com.bratetia.cilixingqiu.mvp.ui.activity.MainActivity;

import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

/**
 * Injects MainActivity: a new MainPresenter over a MainModel and the activity, with the app
 * component's handlers.
 */
public final class DaggerMainComponent implements MainComponent {
    /**
     * Text of the NullPointerException raised if the app component hands back null for any of the
     * four lookups.
     */
    private static final String NOT_NULL = "Cannot return null from a non-@Nullable component method";
    /**
     * Fixed at construction from the Builder, whose setters already refused null.
     */
    private final AppComponent appComponent;
    private final SearchView mainModule;

    private DaggerMainComponent(Builder builder) {
        this.appComponent = builder.appComponent;
        this.mainModule = builder.mainModule;
    }

    public static MainComponent.Builder builder() {
        return new Builder();
    }

    private MainPresenter getMainPresenter() {
        // The lookups use this local; each lambda calls the app component on every request and
        // fails with NOT_NULL on a null result.
        final AppComponent app = this.appComponent;
        // The provider is used once and discarded, so no presenter or MainModel is shared between
        // injections.
        return MainPresenterFactory.create(InstanceFactory.create(new MainModel()), InstanceFactory.create(this.mainModule),
                () -> Preconditions.checkNotNull(app.rxErrorHandler(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.application(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.imageLoader(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.appManager(), NOT_NULL)).get();
    }

    @Override // com.bratetia.cilixingqiu.di.MainComponent
    public void injectMainActivity(MainActivity mainActivity) {
        // Replaces whatever presenter the activity held, so a second injection gives the activity
        // a new one.
        mainActivity.mPresenter = getMainPresenter();
    }


    /**
     * Stores the two inputs; passing null to either setter throws NullPointerException
     * immediately, and both return the builder.
     */
    private static final class Builder implements MainComponent.Builder {
        private AppComponent appComponent;
        private SearchView mainModule;

        @Override // com.bratetia.cilixingqiu.di.MainComponent.Builder
        public MainComponent.Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.MainComponent.Builder
        public MainComponent.Builder mainModule(SearchView searchView) {
            this.mainModule = Preconditions.checkNotNull(searchView);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.MainComponent.Builder
        public MainComponent build() {
            // The app component is tested before the SearchView, so when both are missing the
            // message names AppComponent.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.mainModule != null) {
                return new DaggerMainComponent(this);
            } else {
                throw new IllegalStateException(SearchView.class.getCanonicalName() + " must be set");
            }
        }
    }
}
