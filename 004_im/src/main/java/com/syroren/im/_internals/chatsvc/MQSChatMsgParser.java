/*
 * Turns pulled message-queue records for five chat actions into ChatMessage objects. getActions
 * names the actions this parser claims, and parse picks one builder per action; each builder
 * decodes the record's content bytes with the matching protobuf request type, resolves content and
 * sender/receiver identities, and fills a new ChatMessage. Decode or build failures, unknown
 * actions and unrecognized content all end as a null result, with failures caught and logged in
 * parse. Modified, P2P, fanout and multicast records come out Archived with content; revoke
 * records come out Revoked and carry no content.
 */
package com.syroren.im._internals.chatsvc;

import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Chat;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Pull;
import com.syroren.im.id.Identifiable;
import com.syroren.im.id.User;
import com.syroren.im.services.chat.ChatContent;
import com.syroren.im.services.chat.ChatMessage;
import com.syroren.im.services.chat.ChatMessageStates;
import com.syroren.im.services.chat.PushContent;
import com.syroren.im.services.mq.MQService;

import java.util.Arrays;
import java.util.List;

public class MQSChatMsgParser implements MQService.MsgParser {

    private static final String TAG = "MQSChatMsgParser";

    @Override
    public List<Im.Action> getActions() {
        // This list must stay in step with the branches in parse: an action listed here but not
        // handled there yields null.
        return Arrays.asList(Im.Action.kP2PChat,
                Im.Action.kFanoutAppSessionChat,
                Im.Action.kRevokeAppSessionChat,
                Im.Action.kChatMessageModified,
                Im.Action.kMultiCastAppSessionChat);
    }

    @Override
    public HMR.Message parse(Pull.Msg msg) {
        // Catching Throwable turns a protobuf decode failure from mergeFrom, or any runtime error
        // in a builder, into a logged null instead of an exception for the caller.
        try {
            if (msg.getAction() == Im.Action.kP2PChat) {
                return parseP2PChatMessage(msg);
            } else if (msg.getAction() == Im.Action.kFanoutAppSessionChat) {
                return parseFanoutMessage(msg);
            } else if (msg.getAction() == Im.Action.kRevokeAppSessionChat) {
                return parseRevokedMessage(msg);
            } else if (msg.getAction() == Im.Action.kMultiCastAppSessionChat) {
                return parseMultiCasMessage(msg);
            } else if (msg.getAction() == Im.Action.kChatMessageModified) {
                return parseChatMessageModified(msg);
            }
            // Reached only for an action outside the five branches.
            return null;
        } catch (Throwable exception) {
            Log.e(TAG, Trace.once()
                    .method("parse")
                    .info("msg", msg)
                    .info("exception", exception));
            return null;
        }
    }

    /**
     * Decodes a ChatMessageModifiedRequest; uuid comes from the request, timestamp from the pulled
     * record, and no push content is kept.
     */
    private ChatMessage parseChatMessageModified(Pull.Msg msg) {
        Im.ChatMessageModifiedRequest proto = Im.ChatMessageModifiedRequest.newBuilder()
            .mergeFrom(msg.getContent())
            .build();

        ChatContent content = ChatContent.makeContent(proto.getMsgType(), proto.getContent().toByteArray());
        // Unrecognized content drops the whole record with null, while unrecognized identities
        // below are only logged.
        if (content == null) {
            Log.e(TAG, Trace.once()
                .method("parseChatMessageModified")
                .msg("Unrecognized content")
                .info("msgType", proto.getMsgType())
                .info("content", proto.getContent())
            );
            return null;
        }

        final ChatMessage message = new ChatMessage();
        message.setContent(content);
        Identifiable sender = IdentifiableHelper.makeIdentifiable(proto.getFromIdType(), proto.getFromId());
        Identifiable receiver = IdentifiableHelper.makeIdentifiable(proto.getToIdType(), proto.getToId());

        // The message is still built and returned, so sender or receiver may be null here.
        if (sender == null || receiver == null) {
            Log.w(TAG, Trace.once()
                .method("parseChatMessageModified")
                .msg("Unrecognized sender/receiver")
                .info("sender", proto.getFromIdType())
                .info("receiver", proto.getToIdType())
            );
        }

        Log.i(TAG, Trace.once()
            .method("parseChatMessageModified")
            .info("from", proto.getFromIdType() + '_' + proto.getFromId())
            .info("to", proto.getToIdType() + '_' + proto.getToId())
            .info("uuid", proto.getUuid())
            .info("ts", msg.getTimestamp())
        );

        message.setSender(sender);
        message.setReceiver(receiver);

        // Cleared explicitly: modified records carry no OS push data into the message.
        message.setPushContent(null);
        message.setUuid(proto.getUuid());
        message.setTimestamp(msg.getTimestamp());
        message.setState(new ChatMessageStates.Archived());
        return message;
    }

    /**
     * Both ends are always Users built from uids; no identity-type lookup is done, unlike the
     * other builders.
     */
    private ChatMessage parseP2PChatMessage(Pull.Msg pm) {
        Chat.P2PChatRequest chatRequest = Chat.P2PChatRequest.newBuilder()
                .mergeFrom(pm.getContent())
                .build();

        ChatContent content = ChatContent.makeContent(
                chatRequest.getMsgType(),
                chatRequest.getContent().toByteArray()); // Parsing internally

        if (content == null) {
            Log.e(TAG, Trace.once("Failed").info("msg", pm));
            return null;
        }

        final ChatMessage message = new ChatMessage();
        User receiver = new User(chatRequest.getToUid());
        // An unset protobuf string reads as "", which is mapped to null so a missing extension
        // reads as null.
        final String appExtra = chatRequest.getExtension().equals("") ? null : chatRequest.getExtension();
        message.setContent(content);
        message.setSender(new User(chatRequest.getFromUid()));
        message.setReceiver(receiver);
        // getOsPushMsg is called without hasOsPushMsg, and protobuf returns a default empty
        // instance when the field is unset, so this path always sets a PushContent, with empty
        // fields when none was sent.
        message.setPushContent(parsePushContent(chatRequest.getOsPushMsg()));
        message.setUuid(chatRequest.getUuid());
        message.setTimestamp(pm.getTimestamp());
        message.setState(new ChatMessageStates.Archived());
        message.setAppExtra(appExtra);
        Log.d(TAG, Trace.once().method("parse").info("message", message));

        return message;
    }

    /**
     * Decodes a FanoutAppSessionChatRequest whose ends are resolved by identity type, so sender
     * and receiver need not be Users.
     */
    private ChatMessage parseFanoutMessage(Pull.Msg msg) {
        Chat.FanoutAppSessionChatRequest chatRequest = Chat.FanoutAppSessionChatRequest.newBuilder()
            .mergeFrom(msg.getContent())
            .build();

        ChatContent content = ChatContent.makeContent(chatRequest.getMsgType(), chatRequest.getContent().toByteArray());
        if (content == null) {
            Log.e(TAG, Trace.once()
                    .method("parseFanoutMessage")
                    .msg("Unrecognized content")
                    .info("msgType", chatRequest.getMsgType())
                    .info("content", chatRequest.getContent())
            );
            return null;
        }

        final ChatMessage message = new ChatMessage();
        message.setContent(content);
        Identifiable sender = IdentifiableHelper.makeIdentifiable(chatRequest.getFromIdType(), chatRequest.getFromId());
        Identifiable receiver = IdentifiableHelper.makeIdentifiable(chatRequest.getToIdType(), chatRequest.getToId());

        if (sender == null || receiver == null) {
            Log.w(TAG, Trace.once()
                .method("parseFanoutMessage")
                .msg("Unrecognized sender/receiver")
                .info("sender", chatRequest.getFromIdType())
                .info("receiver", chatRequest.getToIdType())
            );
        }

        // Summary built only for the log line below; "{}" marks a record with no push message.
        String push = "{}";
        if (chatRequest.hasOsPushMsg()) {
            push = "{title: " + chatRequest.getOsPushMsg().getTitle()
                + ", icon: " + chatRequest.getOsPushMsg().getIcon()
                + ", content: " + chatRequest.getOsPushMsg().getContent()
                + ", payload: " + chatRequest.getOsPushMsg().getPayload()
                + "}";
        }

        Log.i(TAG, Trace.once()
            .method("parseFanoutMessage")
            .info("from", chatRequest.getFromIdType() + '_' + chatRequest.getFromId())
            .info("to", chatRequest.getToIdType() + '_' + chatRequest.getToId())
            .info("uuid", chatRequest.getUuid())
            .info("ts", msg.getTimestamp())
            .info("push", push)
        );

        message.setSender(sender);
        message.setReceiver(receiver);

        // Checking hasOsPushMsg first makes an absent push message give null push content rather
        // than an empty one.
        Im.OsPushMsg pushProto = chatRequest.hasOsPushMsg() ? chatRequest.getOsPushMsg() : null;
        message.setPushContent(parsePushContent(pushProto));

        message.setUuid(chatRequest.getUuid());
        message.setTimestamp(msg.getTimestamp());
        message.setState(new ChatMessageStates.Archived());

        return message;
    }

    /**
     * Revoke records carry no content; the timestamp is taken from the request itself, not from
     * the pulled record as in the other builders.
     */
    private ChatMessage parseRevokedMessage(Pull.Msg msg) {
        Chat.RevokeAppSessionChatRequest req = Chat.RevokeAppSessionChatRequest.newBuilder()
                .mergeFrom(msg.getContent())
                .build();

        Identifiable sender = IdentifiableHelper.makeIdentifiable(req.getFromIdType(), req.getFromId());
        Identifiable receiver = IdentifiableHelper.makeIdentifiable(req.getToIdType(), req.getToId());
        // Only a missing receiver drops the record; a null sender is passed through to the
        // message.
        if (receiver == null) {
            Log.w(TAG, Trace.once()
                .method("parseRevokedMessage")
                .msg("Unrecognized sender/receiver")
                .info("sender", req.getFromIdType())
                .info("receiver", req.getToIdType())
            );
            return null;
        }

        ChatMessage message = new ChatMessage();
        // Extra is copied as-is, so an empty string stays empty here rather than becoming null as
        // in the P2P builder.
        message.setAppExtra(req.getExtra());
        message.setSender(sender);
        message.setReceiver(receiver);
        message.setTimestamp(req.getTimestamp());
        message.setUuid(req.getUuid());
        message.setState(new ChatMessageStates.Revoked());
        return message;
    }

    /**
     * Here identities are checked before content, and either identity failing drops the record
     * with null, unlike the fanout and modified builders.
     */
    private ChatMessage parseMultiCasMessage(Pull.Msg msg) {
        Chat.MultiCastAppSessionChatRequest cast = Chat.MultiCastAppSessionChatRequest.newBuilder()
                .mergeFrom(msg.getContent())
                .build();
        Identifiable sender = IdentifiableHelper.makeIdentifiable(cast.getFromIdType(), cast.getFromId());
        Identifiable receiver = IdentifiableHelper.makeIdentifiable(cast.getToIdType(), cast.getToId());

        if (sender == null || receiver == null) {
            Log.w(TAG, Trace.once()
                .method("parseMultiCasMessage")
                .msg("Unrecognized sender/receiver")
                .info("sender", cast.getFromIdType())
                .info("receiver", cast.getToIdType())
            );
            return null;
        }

        ChatContent content = ChatContent.makeContent(cast.getMsgType(), cast.getContent().toByteArray());
        if (content == null) {
            Log.e(TAG, Trace.once()
                .method("parseMultiCasMessage")
                .msg("Unrecognized content")
                .info("msgType", cast.getMsgType())
                .info("content", cast.getContent())
            );
            return null;
        }

        String push = "{}";
        if (cast.hasOsPushMsg()) {
            push = "{title: " + cast.getOsPushMsg().getTitle()
                + ", icon: " + cast.getOsPushMsg().getIcon()
                + ", content: " + cast.getOsPushMsg().getContent()
                + ", payload: " + cast.getOsPushMsg().getPayload()
                + "}";
        }

        Log.i(TAG, Trace.once()
            .method("parseMultiCasMessage")
            .info("from", cast.getFromIdType() + '_' + cast.getFromId())
            .info("to", cast.getToIdType() + '_' + cast.getToId())
            .info("uuid", cast.getUuid())
            .info("ts", msg.getTimestamp())
            .info("push", push)
        );

        ChatMessage message = new ChatMessage();
        message.setContent(content);
        message.setSender(sender);
        message.setReceiver(receiver);
        // Same hasOsPushMsg guard as the fanout builder: no push message gives null push content.
        message.setPushContent(parsePushContent(cast.hasOsPushMsg() ? cast.getOsPushMsg() : null));
        message.setTimestamp(msg.getTimestamp());
        message.setUuid(cast.getUuid());
        message.setState(new ChatMessageStates.Archived());
        return message;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Null in gives null out; otherwise the payload ByteString is copied to a byte array and
     * passed with title, content and icon.
     */
    private PushContent parsePushContent(Im.OsPushMsg msg) {
        if (msg == null)
            return null;
        return new PushContent(msg.getTitle(), msg.getContent(), msg.getPayload().toByteArray(), msg.getIcon());
    }
}
