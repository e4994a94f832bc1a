/*
 * Callback that receives the Error a failed operation reports.
 */
package com.syroren.im.shared.completion;

@SuppressWarnings("WeakerAccess")
public interface OnFailed {
    void onFailed(final com.syroren.im.Error error);
}
