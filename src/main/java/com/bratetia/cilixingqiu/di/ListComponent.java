/*
 * Wires SearchFragment's presenter. The Builder collects the app component and a BannerView, the
 * constructor turns them into one presenter provider, and every injectSearchFragment call asks
 * that provider for a presenter. The model and fragment instance are thus fixed when the component
 * is built, while the app component's four dependencies are looked up lazily.
 */
package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.jess.arms.base.BaseFragment_MembersInjector;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.contract.SearchModel;
import com.bratetia.cilixingqiu.mvp.model.ListModel;
import com.bratetia.cilixingqiu.mvp.presenter.ListPresenter;
import com.bratetia.cilixingqiu.mvp.presenter.ListPresenterFactory;
import com.bratetia.cilixingqiu.mvp.ui.activity.listing.SearchFragment;

import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Injects SearchFragment: a ListPresenter over one ListModel and the fragment, with the app
 * component's handlers, each asked again on every get().
 */
public final class ListComponent implements FragmentComponent {
    /**
     * Text of the NullPointerException raised when the app component returns null for any of its
     * four dependencies.
     */
    private static final String NOT_NULL = "Cannot return null from a non-@Nullable component method";
    /**
     * Set once in initialize; whether each get() returns a new or a shared presenter is up to
     * ListPresenterFactory.
     */
    private Provider<ListPresenter> listPresenterProvider;

    private ListComponent(Builder builder) {
        // The builder is read only here, so later calls on it do not reach this component.
        initialize(builder);
    }

    public static FragmentComponent.Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        final AppComponent app = builder.appComponent;
        // This ListModel is the only one: InstanceFactory returns the same object every time, so
        // every presenter from this component gets it.
        this.listPresenterProvider = ListPresenterFactory.create(InstanceFactory.<SearchModel>create(new ListModel()),
                InstanceFactory.create(builder.fragmentModule),
                () -> Preconditions.checkNotNull(app.rxErrorHandler(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.application(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.imageLoader(), NOT_NULL),
                () -> Preconditions.checkNotNull(app.appManager(), NOT_NULL));
    }

    @Override // com.bratetia.cilixingqiu.di.FragmentComponent
    public void injectSearchFragment(SearchFragment searchFragment) {
        // Goes through MVPArms' BaseFragment_MembersInjector rather than assigning the field,
        // asking the provider once per call.
        BaseFragment_MembersInjector.injectMPresenter(searchFragment, this.listPresenterProvider.get());
    }

    /**
     * Gathers the app component and the BannerView; setters throw NullPointerException on null and
     * return the builder for chaining.
     */
    private static final class Builder implements FragmentComponent.Builder {
        private AppComponent appComponent;
        private BannerView fragmentModule;

        @Override // com.bratetia.cilixingqiu.di.FragmentComponent.Builder
        public FragmentComponent.Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.FragmentComponent.Builder
        public FragmentComponent.Builder fragmentModule(BannerView bannerView) {
            this.fragmentModule = Preconditions.checkNotNull(bannerView);
            return this;
        }

        @Override // com.bratetia.cilixingqiu.di.FragmentComponent.Builder
        public FragmentComponent build() {
            // The app component is checked first, so the error names AppComponent when both inputs
            // are missing.
            if (this.appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            } else if (this.fragmentModule != null) {
                return new ListComponent(this);
            } else {
                throw new IllegalStateException(BannerView.class.getCanonicalName() + " must be set");
            }
        }
    }
}
