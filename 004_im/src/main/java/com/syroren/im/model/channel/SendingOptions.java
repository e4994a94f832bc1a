/*
 * Carries one mutable option, the unreliable flag, which starts false until set.
 */
package com.syroren.im.model.channel;

public final class SendingOptions {

    public boolean isUnreliable() {
        return unreliable;
    }

    public void setUnreliable(boolean unreliable) {
        this.unreliable = unreliable;
    }

    private boolean unreliable = false;
}
