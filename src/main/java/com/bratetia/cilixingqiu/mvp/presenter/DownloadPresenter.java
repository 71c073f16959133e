package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.github.se_bastiaan.torrentstream.Torrent;
import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.utils.RxLifecycleUtils;
import com.jess.arms.mvp.BasePresenter;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.contract.IDownloadModel;
import com.bratetia.cilixingqiu.contract.DownloadView;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WifiOnlySettings;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;
import me.jessyan.rxerrorhandler.handler.ErrorHandleSubscriber;

/**
 * Counts active downloads and sums the download rates of streaming ones for a list, then passes
 * both with the list to the view.
 */
public class DownloadPresenter extends BasePresenter<IDownloadModel, DownloadView> {
    /**
     * These four fields are package-private so DownloadPresenterInjector can assign them directly;
     * they stay null until it does.
     */
    RxErrorHandler errorHandler;
    Application application;
    ImageLoader imageLoader;
    AppManager appManager;
    private int totalDownloadRate;
    private int unfinishedCount = 0;
    private int requestCount = 0;

    public DownloadPresenter(IDownloadModel model, DownloadView rootView) {
        super(model, rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // errorHandler is read when each load builds its subscriber, so loads started after this
        // point get null.
        this.errorHandler = null;

    }

    /*加载下载信息*/
    public void loadDownloads(final List<DownloadBean> downloadBeans) {
        requestCount++;
        Observable.create(new ObservableOnSubscribe<List<DownloadBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DownloadBean>> e) throws Exception {
                // Both totals restart at zero on every call, so they describe only the list passed
                // in. Example: one paused bean, one finished bean and one active STREAMING bean at
                // rate 120 give unfinishedCount 1 and totalDownloadRate 120.
                unfinishedCount = 0;
                totalDownloadRate = 0;
                for (int i = 0; i < downloadBeans.size(); i++) {
                    if ((!downloadBeans.get(i).isPause() && !downloadBeans.get(i).isFinished()))
                        unfinishedCount++;
                    // This check is independent of the one above, so one bean can count as
                    // unfinished and also add to the streaming total.
                    if (downloadBeans.get(i).getTorrentState() == Torrent.State.STREAMING) {
                        totalDownloadRate += downloadBeans.get(i).getDownloadRate();
                    }
                }
                // Both totals are written before onNext, so the main-thread handler reads the
                // values for this list.
                e.onNext(downloadBeans);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<List<DownloadBean>>(errorHandler) {
                    @Override
                    public void onNext(List<DownloadBean> beans) {
                        // If the view is null by the time the result arrives, the result is dropped.
                        if (DownloadPresenter.this.mRootView == null) return;
                        // On a non-Wi-Fi connection with the Wi-Fi-only setting on, every bean is
                        // shown paused and the unfinished count becomes 0. totalDownloadRate
                        // keeps the sum computed above.
                        if (!SystemUtils.isWifiConnected(MyApplication
                                .getContext()) && WifiOnlySettings
                                .isJustWifi()) {
                            for (int i = 0; i < beans.size(); i++) {
                                beans.get(i).setPause(true);
                            }
                            unfinishedCount = 0;
                        }
                        DownloadPresenter.this.mRootView.showDownloads(beans, totalDownloadRate, unfinishedCount);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
    }
}
