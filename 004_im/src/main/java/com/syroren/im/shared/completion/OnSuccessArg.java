/*
 * Callback that receives the result value of a successful operation.
 */
package com.syroren.im.shared.completion;

@SuppressWarnings("WeakerAccess")
public interface OnSuccessArg<T> {
    void onSuccess(final T result);
}
