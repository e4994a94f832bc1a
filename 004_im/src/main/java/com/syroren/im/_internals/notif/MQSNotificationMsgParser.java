/*
 * Turns pulled batch-notify and group-notify records into NotificationMessage objects. parse sends
 * kBatchNotify to the batch builder and treats every other action as group notify, checking that
 * with JUnit Assert, so any other action throws AssertionFailedError rather than returning null.
 * Both builders decode the matching protobuf request and fill sender, uuid, the record's timestamp
 * and the raw chat content bytes; the batch note is addressed to the current user and keeps any OS
 * push data, while the group note is addressed to the group with null push content.
 */
package com.syroren.im._internals.notif;

import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Notify;
import com.syroren.im._internals.proto.Pull;
import com.syroren.im.id.Group;
import com.syroren.im.id.User;
import com.syroren.im.services.chat.PushContent;
import com.syroren.im.services.mq.MQService;
import com.syroren.im.services.notification.NotificationMessage;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/**
 * Builds NotificationMessage objects from batch and group notify actions. Unlike the chat parser,
 * decode errors are not handled here; they propagate as unchecked exceptions.
 */
public class MQSNotificationMsgParser implements MQService.MsgParser {
    public static final String TAG = "MQSNoteParser";

    @Override
    public List<Im.Action> getActions() {
        return Arrays.asList(Im.Action.kBatchNotify, Im.Action.kGroupNotify);
    }

    @Override
    public HMR.Message parse(Pull.Msg msg) {
        if (msg.getAction() == Im.Action.kBatchNotify) {
            return makeBatchNotification(msg);
        }
        // An action other than the two in getActions fails this assertion instead of yielding
        // null.
        Assert.assertEquals(Im.Action.kGroupNotify, msg.getAction());
        return makeGroupNotification(msg);
    }

    @Override
    public String toString() {
        return "MQSNotificationMsgParser";
    }

    private NotificationMessage makeGroupNotification(Pull.Msg msg) {
        Assert.assertEquals(msg.getAction(), Im.Action.kGroupNotify);
        Notify.GroupNotifyRequest nr;
        try {
            nr = Notify.GroupNotifyRequest.newBuilder()
                    .mergeFrom(msg.getContent())
                    .build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }
        // Receiver is the Group from the request's group id; the final null means group notes
        // carry no push content.
        NotificationMessage note = new NotificationMessage(new User(nr.getFromUid()),
                new Group(nr.getGroupId()),
                nr.getUuid(),
                msg.getTimestamp(),
                nr.getChatContent().toByteArray(),
                null);
        Log.d(TAG, Trace.once().info("note", note));
        return note;
    }

    private NotificationMessage makeBatchNotification(Pull.Msg msg) {
        Assert.assertEquals(msg.getAction(), Im.Action.kBatchNotify);
        Notify.BatchNotifyRequest nr;
        try {
            nr = Notify.BatchNotifyRequest.newBuilder()
                    .mergeFrom(msg.getContent())
                    .build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException(e);
        }

        // Batch notes are addressed to the current user from HMR.getMe(); push content is built
        // only when hasOsPushMsg is true, otherwise null.
        NotificationMessage note = new NotificationMessage(new User(nr.getFromUid()),
            HMR.getMe(),
            nr.getUuid(),
            msg.getTimestamp(),
            nr.getChatContent().toByteArray(),
            parsePushContent(nr.hasOsPushMsg() ? nr.getOsPushMsg() : null));
        Log.d(TAG, Trace.once().info("note", note));
        return note;
    }

    /**
     * Null in gives null out; otherwise the payload bytes are copied into a new PushContent with
     * title, content and icon.
     */
    private PushContent parsePushContent(Im.OsPushMsg msg) {
        if (msg == null)
            return null;
        return new PushContent(msg.getTitle(), msg.getContent(), msg.getPayload().toByteArray(), msg.getIcon());
    }
}
