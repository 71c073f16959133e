/*
 * Holds the repository manager, Gson and Application it was built with; its fields are final, set
 * only in the constructor, and never checked for null.
 */
package com.bratetia.cilixingqiu.mvp.model;

import android.app.Application;

import com.bratetia.cilixingqiu.contract.LoadModel;
import com.google.gson.Gson;
import com.jess.arms.integration.IRepositoryManager;

/**
 * The model behind NewPresenter; the presenter never calls it, so it only keeps what it is given.
 */
public class NewModel implements LoadModel {
    private final IRepositoryManager repositoryManager;
    private final Gson gson;
    private final Application application;

    public NewModel(IRepositoryManager repositoryManager, Gson gson, Application application) {
        this.repositoryManager = repositoryManager;
        this.gson = gson;
        this.application = application;
    }
}
