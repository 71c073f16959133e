/*
 * Sets up shared state once per process. onCreate stores the instance, opens the database and
 * builds the MVPArms component, and the static getters hand these to code that has no Context.
 * Those getters return null until onCreate has run.
 */
package com.bratetia.cilixingqiu.app;

import android.app.Application;
import android.content.Context;

import com.bratetia.cilixingqiu.entry.EntryMaster;
import com.bratetia.cilixingqiu.entry.EntrySession;
import com.jess.arms.base.App;
import com.jess.arms.di.component.AppComponent;

/**
 * The application: the context every helper uses, the greenDAO session and the MVPArms app component.
 */
public class MyApplication extends Application implements App {
    private static MyApplication instance;
    private static EntrySession daoSession;
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Opens cilixingqiu.db for writing during startup and keeps one session for the whole
        // process, so every DAO caller shares its identity scope.
        daoSession = new EntryMaster(new EntryMaster.OpenHelper(this, "cilixingqiu.db").getWritableDb()).newSession();
        appComponent = new AppComponent(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static EntrySession getDaoSession() {
        return daoSession;
    }

    @Override
    public AppComponent getAppComponent() {
        return appComponent;
    }
}
