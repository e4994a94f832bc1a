/*
 * Converts pulled queue messages for the buddy-added and buddy-deleted actions into the friend
 * notification messages. The queue service learns the action list from getActions and then calls
 * parse, which picks a per-action method. Each method decodes the content bytes as the matching
 * protobuf request and wraps its two uids as users.
 */
package com.syroren.im.relation.friend._internals;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.HMR;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Pull;
import com.syroren.im.id.User;
import com.syroren.im.services.mq.MQService;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class MQFriendlistNtfyMsgParser implements MQService.MsgParser {

    public List<Im.Action> getActions() {
        return Arrays.asList(Im.Action.kNotifyBuddyAdded, Im.Action.kNotifyBuddyDeleted);
    }

    /**
     * Any action other than the two listed gives null.
     */
    public HMR.Message parse(Pull.Msg msg) {
        if (msg.getAction() == Im.Action.kNotifyBuddyAdded) {
            return parseNotifyFriendBuddyAddedMsg(msg);
        } else if (msg.getAction() == Im.Action.kNotifyBuddyDeleted) {
            return parseNotifyFriendBuddyDeletedMsg(msg);
        }
        return null;
    }

    private FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg parseNotifyFriendBuddyAddedMsg(Pull.Msg msg) {
        // junit Assert throws AssertionFailedError if this method is called with a message of
        // another action.
        Assert.assertEquals(Im.Action.kNotifyBuddyAdded, msg.getAction());
        // The content is the serialized request for this action. Both uids become User objects.
        // Content that doesn't parse yields null.
        BuddyOuterClass.NotifyBuddyAddedRequest request;
        try {
            request = BuddyOuterClass.NotifyBuddyAddedRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        return new FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg(
                new User(request.getSelfUid()),
                new User(request.getBuddyUid()));
    }

    private FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg parseNotifyFriendBuddyDeletedMsg(Pull.Msg msg) {
        // Mirrors the added case with the deleted request type; content that fails to decode also
        // yields null here.
        Assert.assertEquals(Im.Action.kNotifyBuddyDeleted, msg.getAction());
        BuddyOuterClass.NotifyBuddyDeletedRequest request;
        try {
            request = BuddyOuterClass.NotifyBuddyDeletedRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        return new FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg(
                new User(request.getSelfUid()),
                new User(request.getBuddyUid()));
    }


    /**
     * Gives the bare class name, for example MQFriendlistNtfyMsgParser.
     */
    @Override public String toString() {
        return getClass().getSimpleName();
    }
}
