// Stand-in for rxerrorhandler's RxErrorHandler: the app-wide sink of errors that reach an ErrorHandleSubscriber.
package me.jessyan.rxerrorhandler.core;

import android.util.Log;

public class RxErrorHandler {
    public void handleError(Throwable t) {
        // Only logs here; the library hands the error on to the app's ResponseErrorListener.
        Log.w("RxErrorHandler", t);
    }
}
