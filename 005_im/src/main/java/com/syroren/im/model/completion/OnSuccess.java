package com.syroren.im.model.completion;

/**
 * Called with no value when an HMRCompletion succeeds.
 */
public interface OnSuccess {
    void onSuccess();
}
