// Stand-in for MVPArms' RxLifecycleUtils: bindToLifecycle(view) ends a stream when the view is destroyed.
package com.jess.arms.utils;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;

import com.jess.arms.mvp.IView;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

public final class RxLifecycleUtils {
    private RxLifecycleUtils() {
    }

    public static <T> ObservableTransformer<T, T> bindToLifecycle(final IView view) {
        return upstream -> {
            // A view that is not a LifecycleOwner gets the stream back unbound, unlike MVPArms,
            // which throws IllegalArgumentException for a view that is not Lifecycleable.
            if (!(view instanceof LifecycleOwner)) return upstream;
            final Lifecycle lifecycle = ((LifecycleOwner) view).getLifecycle();
            return upstream.takeUntil(Observable.<Boolean>create(emitter -> {
                if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                    emitter.onNext(true);
                    return;
                }
                GenericLifecycleObserver observer = (owner, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(true);
                };
                lifecycle.addObserver(observer);
                emitter.setCancellable(() -> lifecycle.removeObserver(observer));
            }));
        };
    }
}
