// Stand-in for rxerrorhandler's ErrorHandleSubscriber: an Observer that hands its error to the RxErrorHandler.
package me.jessyan.rxerrorhandler.handler;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import me.jessyan.rxerrorhandler.core.RxErrorHandler;

public abstract class ErrorHandleSubscriber<T> implements Observer<T> {
    private final RxErrorHandler handler;

    public ErrorHandleSubscriber(RxErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable t) {
        // A null handler makes the error vanish here; the library's constructor reads from the
        // handler, so null fails there.
        if (handler != null) {
            handler.handleError(t);
        }
    }

    @Override
    public void onComplete() {
    }
}
