/*
 * Represents one chat message: its uuid, sender and receiver, timestamp, content, push content,
 * extras, store strategy and current delivery state. Both constructors take a uuid and a synced
 * timestamp from HummerEngine and start in Init, so a new message has an identity before it is
 * sent. The static buildSate overloads turn an integer state code into a State object. Only the
 * uuid takes part in equality and hashing, so two copies of one message compare equal even when
 * their states differ.
 */
package com.syroren.im.model.chat;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.helper.HummerEngine;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Delivering;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Init;
import com.syroren.im.model.chat.states.Preparing;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;

import java.util.Map;

public final class Message {

    private static final String TAG = "Message";

    /**
     * Marker for delivery states, such as Failed, which carries the error. Holders replace the
     * whole object through setState rather than mutate it.
     */
    public interface State {
    }

    /**
     * Sender, receiver and content stay null here. The store strategy comes from the field's
     * default.
     */
    public Message() {
        uuid = HummerEngine.makeUUID();
        timestamp = HummerEngine.getSyncTs();
        state = new Init();
    }

    // type: 1 preparing, 2 delivering, 3 archived, 4 failed, anything else init
    public static State buildSate(int type, int code, String message) {
        // Worked example: buildSate(4, 500, "timeout") yields Failed wrapping Error(500,
        // "timeout"). buildSate(9, 500, "timeout") yields Init, and the code and message are
        // dropped.
        State state = new Init();
        switch (type) {
            case 1:
                state = new Preparing();
                break;
            case 2:
                state = new Delivering();
                break;
            case 3:
                state = new Archived();
                break;
            case 4:
                state = new Failed(new com.syroren.im.Error(code, message));
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Same mapping as the three-argument form, except that a Failed state's error also carries
     * userInfo.
     */
    public static State buildSate(int type, int code, String message, Map<String, String> userInfo) {
        State state = new Init();
        switch (type) {
            case 1:
                state = new Preparing();
                break;
            case 2:
                state = new Delivering();
                break;
            case 3:
                state = new Archived();
                break;
            case 4:
                state = new Failed(new com.syroren.im.Error(code, message, userInfo));
                break;
            default:
                break;
        }
        return state;
    }

    public Message(Identifiable receiver, Content content) {
        this(receiver, content, new MessageStoreStrategy());
    }

    /**
     * The strategy is stored as passed, so a null here replaces the field's default.
     */
    public Message(Identifiable receiver, Content content, MessageStoreStrategy strategy) {
        this.chatContent = content;
        this.receiver = receiver;
        this.storeStrategy = strategy;
        this.timestamp = HummerEngine.getSyncTs();
        this.uuid = HummerEngine.makeUUID();
        this.state = new Init();
    }

    public Content getContent() {
        return chatContent;
    }

    public void setContent(Content content) {
        this.chatContent = content;
    }

    public PushContent getPushContent() {
        return pushContent;
    }

    public void setPushContent(PushContent pushContent) {
        this.pushContent = pushContent;
    }

    public Identifiable getSender() {
        return sender;
    }

    public void setSender(Identifiable sender) {
        this.sender = sender;
    }

    public Identifiable getReceiver() {
        return receiver;
    }

    public void setReceiver(Identifiable receiver) {
        this.receiver = receiver;
    }

    /**
     * In a user-to-user message this returns the party that is not the current user. For example,
     * with sender me and receiver B, the result is B. If neither user is the current one, it
     * returns null. For any other receiver kind, such as a non-User one, it returns the receiver.
     */
    public Identifiable getTarget() {
        if (this.sender instanceof User && this.receiver instanceof User) {
            if (HMR.isMe(this.sender)) return this.receiver;
            if (HMR.isMe(this.receiver)) return this.sender;
            return null;
        }
        return this.receiver;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public String getAppExtra() {
        return appExtra;
    }

    public void setAppExtra(String appExtra) {
        this.appExtra = appExtra;
    }


    public Map<String, String> getKvExtra() {
        return kvExtra;
    }

    public void setKvExtra(Map<String, String> kvExtra){
        this.kvExtra = kvExtra;
    }

    public State getState() {
        return state;
    }

    /**
     * A null is ignored despite the annotation, and the previous state is kept.
     */
    public void setState(@NonNull State state) {
        if (state == null) return;
        this.state = state;
    }

    public MessageStoreStrategy getStoreStrategy() {
        return storeStrategy;
    }

    public void setStoreStrategy(MessageStoreStrategy storeStrategy) {
        this.storeStrategy = storeStrategy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Message)) return false;
        Message message = (Message) obj;
        // With a null uuid, a message equals only itself by reference.
        return uuid != null && message.uuid != null && uuid.equals(message.uuid);
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with the same uuid hash alike, and a null uuid hashes to 0.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Message").append("{");
        buf.append("uuid='").append(uuid).append('\'');
        buf.append('}');
        return buf.toString();
    }

    private String uuid;
    private Identifiable sender;
    private Identifiable receiver;
    /**
     * The field is boxed, but getTimestamp unboxes it, so it must hold a value before that call.
     * Both constructors assign it.
     */
    private Long timestamp;
    private Content chatContent;
    private PushContent pushContent;
    private String appExtra;
    private Map<String, String> kvExtra;
    /**
     * The default used by the no-arg constructor. The three-argument constructor overwrites it.
     */
    private MessageStoreStrategy storeStrategy = new MessageStoreStrategy();
    private State state;
}
