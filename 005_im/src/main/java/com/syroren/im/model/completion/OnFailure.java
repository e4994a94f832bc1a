package com.syroren.im.model.completion;

/**
 * Receives the error an HMRCompletion fails with.
 */
public interface OnFailure {
    void onFailure(com.syroren.im.Error error);
}
