/*
 * Read contract for a message: uuid, type, timestamp and a string-keyed extra map that callers may
 * replace. It holds no state itself.
 */
package com.syroren.im.model.message;

import java.util.Map;

public abstract class BaseMessage {

    public abstract String getUuid();

    public abstract MessageType getMessageType();

    public abstract long getTimestamp();

    public abstract Map<String, String> getExtra();

    public abstract void setExtra(Map<String, String> extra);

}
