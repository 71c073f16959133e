/*
 * Reports the result of an invoked device action; a failure carries an error code from 0 to 6 and
 * an optional message, and either callback may get a null invocation.
 */
package com.bratetia.cilixingqiu.dlna.listener;

import android.support.annotation.IntRange;
import android.support.annotation.Nullable;

import org.fourthline.cling.model.action.ActionInvocation;

public interface ActionListener {

    void onActionSuccess(@Nullable ActionInvocation invocation);

    void onActionFailure(
            @Nullable ActionInvocation invocation,
            @IntRange(from = 0, to = 6) int errorCode,
            @Nullable String defaultMsg);

}
