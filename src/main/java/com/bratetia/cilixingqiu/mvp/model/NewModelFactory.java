/*
 * Adapts the NewModel constructor to Dagger's Factory interface. create or the constructor stores
 * three providers, and get asks each once, in the order repository manager, Gson, application,
 * before building the model.
 */
package com.bratetia.cilixingqiu.mvp.model;

import android.app.Application;

import com.google.gson.Gson;
import com.jess.arms.integration.IRepositoryManager;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a NewModel from its three providers on every get call.
 */
public final class NewModelFactory implements Factory<NewModel> {
    private final Provider<IRepositoryManager> repositoryManagerProvider;
    private final Provider<Gson> gsonProvider;
    private final Provider<Application> applicationProvider;

    public NewModelFactory(Provider<IRepositoryManager> repositoryManagerProvider, Provider<Gson> gsonProvider,
            Provider<Application> applicationProvider) {
        this.repositoryManagerProvider = repositoryManagerProvider;
        this.gsonProvider = gsonProvider;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public NewModel get() {
        // Nothing is cached: two get calls build two NewModels and ask every provider again.
        return new NewModel(repositoryManagerProvider.get(), gsonProvider.get(), applicationProvider.get());
    }

    public static NewModelFactory create(Provider<IRepositoryManager> repositoryManagerProvider, Provider<Gson> gsonProvider,
            Provider<Application> applicationProvider) {
        // Same as calling the constructor; neither one checks its providers for null, so a null
        // provider fails only when get runs.
        return new NewModelFactory(repositoryManagerProvider, gsonProvider, applicationProvider);
    }
}
