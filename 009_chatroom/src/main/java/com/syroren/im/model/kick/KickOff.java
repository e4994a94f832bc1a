package com.syroren.im.model.kick;

/**
 * Why members were kicked: the operator's reason text and the kind of kick.
 */
public class KickOff {
    private final String reason;
    private final KickOffEnum type;

    public KickOff(String reason, KickOffEnum type) {
        this.reason = reason;
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public KickOffEnum getType() {
        return type;
    }
}
