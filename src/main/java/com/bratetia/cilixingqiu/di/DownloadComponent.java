/*
 * Declares the injection contract for DownloadActivity: the Builder takes an AppComponent and a
 * DownloadView, and build() yields the component whose injectDownloadActivity fills in the
 * activity.
 */
package com.bratetia.cilixingqiu.di;

import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.contract.DownloadView;
import com.bratetia.cilixingqiu.mvp.ui.activity.download.DownloadActivity;

public interface DownloadComponent {
    void injectDownloadActivity(DownloadActivity downloadActivity);

    public interface Builder {
        Builder appComponent(AppComponent appComponent);

        DownloadComponent build();

        Builder downloadModule(DownloadView downloadView);
    }
}
