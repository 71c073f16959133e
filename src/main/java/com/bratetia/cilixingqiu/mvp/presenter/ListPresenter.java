/*
 * Runs four separate loaders. Each one turns a jsoup Document, or a suggestion URL built from
 * text, into data on the io scheduler and hands the result to the view on the Android main thread.
 * Each loader builds its own Observable, binds it to the view's lifecycle through
 * RxLifecycleUtils, and subscribes with an ErrorHandleSubscriber built from the injected
 * errorHandler, so that field has to be set before any load call. The loaders share no state, and
 * each call starts its own subscription, so results from two quick calls can reach the view in
 * either order.
 */
package com.bratetia.cilixingqiu.mvp.presenter;

import android.app.Application;

import com.jess.arms.http.imageloader.ImageLoader;
import com.jess.arms.integration.AppManager;
import com.jess.arms.utils.RxLifecycleUtils;
import com.jess.arms.mvp.BasePresenter;
import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.contract.SearchModel;
import com.bratetia.cilixingqiu.parser.DoubanParser;
import com.bratetia.cilixingqiu.parser.dispatch.ParserDispatcher;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.bratetia.cilixingqiu.suggest.SuggestParser;
import com.bratetia.cilixingqiu.util.SystemUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import me.jessyan.rxerrorhandler.core.RxErrorHandler;
import me.jessyan.rxerrorhandler.handler.ErrorHandleSubscriber;

import org.jsoup.nodes.Document;

/**
 * Parses documents into banners, suggestions, lists and details on the io thread, then passes each
 * result to the view on the main thread.
 */
public class ListPresenter extends BasePresenter<SearchModel, BannerView> {

    /**
     * Set by ListPresenterInjector after construction, passed to each ErrorHandleSubscriber when a
     * loader subscribes, and cleared in onDestroy.
     */
    RxErrorHandler errorHandler;
    Application application;
    ImageLoader imageLoader;
    AppManager appManager;

    /**
     * The model and view go to BasePresenter, which exposes the view as mRootView for the loaders;
     * the four fields above stay null until the injector runs.
     */
    public ListPresenter(SearchModel model, BannerView rootView) {
        super(model, rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to errorHandler once BasePresenter has finished its own teardown.
        this.errorHandler = null;
    }

    /*加载Banner*/
    public void loadBanners(final Document doc) {
        // Parsing happens inside subscribe, so it runs on the io thread chosen by subscribeOn, and
        // a new DoubanParser is created for each call.
        Observable.create(new ObservableOnSubscribe<List<MsgBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<MsgBean>> e) throws Exception {
                // A null doc emits nothing, so onNext never runs and the view is left unchanged.
                if (doc != null)
                    e.onNext(new DoubanParser().parseSubjects(doc));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<List<MsgBean>>(errorHandler) {
                    @Override
                    public void onNext(List<MsgBean> msgBeans) {
                        // The result is dropped when the view is null or the parser gave no list.
                        if (ListPresenter.this.mRootView == null || msgBeans == null) return;
                        ListPresenter.this.mRootView.showBanners(msgBeans);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Passing to super lets ErrorHandleSubscriber route the failure to
                        // errorHandler; an exception thrown by the parser inside subscribe also
                        // arrives here, on the main thread.
                        super.onError(t);
                    }
                });
    }

    /*加载搜索建议*/
    public void loadSuggestions(final String text) {
        // Both the network fetch in SystemUtils.parseDocument and the parse run on the io thread;
        // text goes only into SuggestParser.buildUrl.
        Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> e) throws Exception {
                Document doc = SystemUtils.parseDocument(new SuggestParser().buildUrl(text));
                // When parseDocument returns null nothing is emitted, so showSuggestions is not
                // called and the view keeps its previous suggestions.
                if (doc != null) {
                    e.onNext(new SuggestParser().parseSuggestions(doc));
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<List<String>>(errorHandler) {
                    @Override
                    public void onNext(List<String> suggestions) {
                        // Unlike the other three loaders, this one does not check the list for
                        // null; only a null view stops the call to showSuggestions.
                        if (ListPresenter.this.mRootView == null) return;
                        ListPresenter.this.mRootView.showSuggestions(suggestions);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Errors go to the ErrorHandleSubscriber built with errorHandler, as in the
                        // other three loaders.
                        super.onError(t);
                    }
                });
    }

    /*加载List*/
    public void loadList(final Document doc, final String siteType, final int page) {

        // ParserDispatcher.getInstance() picks the list parser on the io thread, and the result
        // travels to the main thread before it touches the view.
        Observable.create(new ObservableOnSubscribe<List<ListBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ListBean>> e) throws Exception {
                // siteType and page are passed unchanged to ParserDispatcher. A null doc emits
                // nothing.
                if (doc != null)
                    e.onNext(ParserDispatcher.getInstance().parseList(doc, siteType, page));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<List<ListBean>>(errorHandler) {
                    @Override
                    public void onNext(List<ListBean> bttLists) {
                        // A null list from the dispatcher is dropped here instead of being shown
                        // as an empty list.
                        if (ListPresenter.this.mRootView == null || bttLists == null) return;
                        ListPresenter.this.mRootView.showLists(bttLists);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Failures from parseList reach errorHandler through the base subscriber.
                        super.onError(t);
                    }
                });
    }

    /*加载Detail*/
    public void loadDetail(final Document doc, final String siteType) {
        // Emits one ListBean rather than a list; the null-doc and null-view rules of loadList
        // apply the same way.
        Observable.create(new ObservableOnSubscribe<ListBean>() {
            @Override
            public void subscribe(ObservableEmitter<ListBean> e) throws Exception {
                // siteType is passed with doc to parseDetail. A null doc emits nothing.
                if (doc != null)
                    e.onNext(ParserDispatcher.getInstance().parseDetail(doc, siteType));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxLifecycleUtils.bindToLifecycle(mRootView))
                .subscribe(new ErrorHandleSubscriber<ListBean>(errorHandler) {
                    @Override
                    public void onNext(ListBean detailBean) {
                        // A null detail from parseDetail is dropped, so showDetail is never called
                        // with null.
                        if (ListPresenter.this.mRootView == null || detailBean == null) return;
                        ListPresenter.this.mRootView.showDetail(detailBean);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Exceptions from parseDetail, including ones thrown inside subscribe, are
                        // routed to errorHandler by super.
                        super.onError(t);
                    }
                });
    }
}
