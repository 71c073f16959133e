/*
 * Lets a subscriber implement only onNext: the other three callbacks do nothing, so the Disposable
 * is dropped and an error ends the stream silently.
 */
package com.bratetia.cilixingqiu.app;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer for callers that only want onNext; errors and completion are ignored.
 */
public abstract class SimpleObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
