/*
 * Stand-in for the SDK kit's callback (outside code). A Java interface, so that implementations
 * may take the result as nullable or not.
 */
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    default void onCancel() {
    }

    void onFail(TapTapException exception);
}
