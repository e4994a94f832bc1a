/*
 * No-argument callback run when an operation succeeds.
 */
package com.syroren.im.shared.completion;

@SuppressWarnings("WeakerAccess")
public interface OnSuccess {
    void onSuccess();
}
