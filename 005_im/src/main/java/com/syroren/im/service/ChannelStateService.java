/*
 * Exposes the current connection state, one of three values, and lets listeners register to hear
 * about state changes.
 */
package com.syroren.im.service;

import androidx.annotation.NonNull;

public interface ChannelStateService {

    ChannelState getState();
    void addChannelStateListener(@NonNull ChannelStateListener listener);
    void removeChannelStateListener(@NonNull ChannelStateListener listener);

    enum ChannelState {
        Disconnected,
        Connecting,
        Connected
    }

    interface ChannelStateListener {
        /**
         * Both states are passed, so a listener can react to a specific transition, such as
         * Connecting to Connected, without keeping its own copy.
         */
        void onUpdateChannelState(ChannelState oldState, ChannelState newState);
    }
}
