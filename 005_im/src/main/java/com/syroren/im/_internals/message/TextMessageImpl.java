/*
 * Text message whose uuid, timestamp and text are fixed when it is built and whose type is always
 * TEXT; only the extra map can be changed afterwards, through setExtra.
 */
package com.syroren.im._internals.message;

import com.syroren.im.model.message.MessageType;
import com.syroren.im.model.message.TextMessage;

import java.util.Map;

/**
 * Text message built by decoders and by the native nativeCreateTextMessage, which calls the
 * (String, long, String) constructor.
 */
public class TextMessageImpl extends TextMessage {
    private final String uuid;
    private final long timestamp;
    private final String text;
    /**
     * Null until setExtra is called; getExtra hands back the same map object that was set, so
     * changes made to it by a caller show up here.
     */
    private Map<String, String> extra;

    public TextMessageImpl(String uuid, long timestamp, String text) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.text = text;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public MessageType getMessageType() {
        // Constant, whatever the text holds, so code that switches on the type can cast to
        // TextMessage.
        return MessageType.TEXT;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }

    @Override
    public String getText() {
        return text;
    }

}
