/*
 * Converts pulled MQ messages for six buddy actions into FriendRelationNotifyMsg values. The parse
 * method branches on the action and sends each message to one private method. That method decodes
 * the content bytes with the matching protobuf type and maps its uid fields to applicant, decider
 * or target roles. The notify forms, received by the other party, and the echo forms, describing
 * the local user's own action, put the local user in different fields, so each form has its own
 * mapping. Undecodable content and unrecognised actions both yield null.
 */
package com.syroren.im.relation.backlog._internals;

import android.support.annotation.Nullable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.HMR;
import com.syroren.im._internals.proto.BuddyOuterClass.AcceptAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.AddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.NotifyAcceptAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.NotifyAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.NotifyRejectAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.RejectAddBuddyRequest;
import com.syroren.im._internals.proto.Im.Action;
import com.syroren.im._internals.proto.Pull.Msg;
import com.syroren.im.id.User;
import com.syroren.im.services.mq.MQService.MsgParser;

import java.util.List;

import junit.framework.Assert;

import static com.syroren.im._internals.proto.Im.Action.kAcceptAddBuddy;
import static com.syroren.im._internals.proto.Im.Action.kAddBuddy;
import static com.syroren.im._internals.proto.Im.Action.kNotifyAcceptAddBuddy;
import static com.syroren.im._internals.proto.Im.Action.kNotifyAddBuddy;
import static com.syroren.im._internals.proto.Im.Action.kNotifyRejectAddBuddy;
import static com.syroren.im._internals.proto.Im.Action.kRejectAddBuddy;

/**
 * Parses friend-relation messages. The notify actions (kNotifyAddBuddy, kNotifyAcceptAddBuddy,
 * kNotifyRejectAddBuddy) and the echo actions (kAddBuddy, kAcceptAddBuddy, kRejectAddBuddy) are
 * all turned into the same FriendRelationNotifyMsg types.
 */
public class MQFriendRelationNtfyMsgParser implements MsgParser {
    /**
     * Returned by toString, so this parser shows up under this name in logs.
     */
    public static final String TAG = "MQFriendRelationNtfyMsgParser";

    public MQFriendRelationNtfyMsgParser() {
    }

    @Override
    public List<Action> getActions() {
        // Every action in this list has a branch in parse. An action added here without a matching
        // branch would always parse to null. Arrays.asList returns a fixed-size list.
        return java.util.Arrays.asList(kNotifyAddBuddy, kNotifyAcceptAddBuddy, kNotifyRejectAddBuddy,
                kAddBuddy, kAcceptAddBuddy, kRejectAddBuddy);
    }

    @Nullable
    @Override
    public HMR.Message parse(Msg msg) {

        // The actions are distinct enum constants, so the order of these branches does not change
        // the result.
        if (msg.getAction() == kNotifyAddBuddy) {
            return parseNotifyFriendAddBuddyMsg(msg);
        } else if (msg.getAction() == kAddBuddy) {
            return parseAddBuddyMsg(msg);
        } else if (msg.getAction() == kNotifyAcceptAddBuddy) {
            return parseNotifyFriendAcceptAddBuddyMsg(msg);
        } else if (msg.getAction() == kAcceptAddBuddy) {
            return parseAcceptAddBuddy(msg);
        } else if (msg.getAction() == kNotifyRejectAddBuddy) {
            return parseNotifyFriendRejectAddBuddyMsg(msg);
        } else if (msg.getAction() == kRejectAddBuddy) {
            return parseRejectAddBuddy(msg);
        }

        // Reached only for an action outside getActions, so callers must accept a null result.
        return null;
    }

    private FriendRelationNotifyMsg.FriendRequestNotifyMsg parseNotifyFriendAddBuddyMsg(Msg msg) {
        // junit's Assert throws AssertionFailedError at runtime on a mismatch, unlike Java's
        // assert statement. Calling this method for any other action fails loudly instead of
        // misreading the bytes.
        Assert.assertEquals(kNotifyAddBuddy, msg.getAction());

        NotifyAddBuddyRequest notifyAddBuddyRequest;
        try {
            // Malformed content throws InvalidProtocolBufferException, and the message is then
            // dropped by returning null.
            notifyAddBuddyRequest = NotifyAddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // In the notify form the receiver is selfUid and the requester is buddyUid. For example,
        // when A asks B, B receives buddyUid=A and selfUid=B, which gives applicant A and target
        // B. An unset token field converts to an empty array.
        return new FriendRelationNotifyMsg.FriendRequestNotifyMsg(new User(notifyAddBuddyRequest.getBuddyUid()),
                new User(notifyAddBuddyRequest.getSelfUid()),
                notifyAddBuddyRequest.getExtension(),
                notifyAddBuddyRequest.getToken().toByteArray());
    }

    private FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg parseNotifyFriendAcceptAddBuddyMsg(Msg msg) {
        Assert.assertEquals(kNotifyAcceptAddBuddy, msg.getAction());

        NotifyAcceptAddBuddyRequest notifyAddBuddyResponse;
        try {
            notifyAddBuddyResponse = NotifyAcceptAddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // In the notify form the applier is the requester, who receives this message, and buddyUid
        // is the user who accepted.
        return new FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg(new User(notifyAddBuddyResponse.getApplierUid()),
                new User(notifyAddBuddyResponse.getBuddyUid()),
                notifyAddBuddyResponse.getExtension());
    }

    private FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg parseNotifyFriendRejectAddBuddyMsg(Msg msg) {
        Assert.assertEquals(kNotifyRejectAddBuddy, msg.getAction());

        NotifyRejectAddBuddyRequest rejectAddBuddyNotifyMsg;
        try {
            rejectAddBuddyNotifyMsg = NotifyRejectAddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // Uses the same mapping as the accept notify: applierUid is the applicant and buddyUid is
        // the user who rejected.
        return new FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg(new User(rejectAddBuddyNotifyMsg.getApplierUid()),
                new User(rejectAddBuddyNotifyMsg.getBuddyUid()),
                rejectAddBuddyNotifyMsg.getExtension());
    }

    private FriendRelationNotifyMsg.FriendRequestNotifyMsg parseAddBuddyMsg(Msg msg) {
        Assert.assertEquals(kAddBuddy, msg.getAction());

        AddBuddyRequest addBuddyRequest;
        try {
            addBuddyRequest = AddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // In the echo of the local user's own request, selfUid is the applicant and buddyUid is
        // the target. The echo has no token, so null is passed.
        return new FriendRelationNotifyMsg.FriendRequestNotifyMsg(new User(addBuddyRequest.getSelfUid()),
                new User(addBuddyRequest.getBuddyUid()),
                addBuddyRequest.getExtension(),
                null);
    }

    private FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg parseAcceptAddBuddy(Msg msg) {
        Assert.assertEquals(kAcceptAddBuddy, msg.getAction());

        AcceptAddBuddyRequest acceptAddBuddyRequest;
        try {
            acceptAddBuddyRequest = AcceptAddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // In the echo the local user is the decider, read from selfUid. buddyUid here names the
        // applicant, which is the reverse of its role in the notify form.
        return new FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg(new User(acceptAddBuddyRequest.getBuddyUid()),
                new User(acceptAddBuddyRequest.getSelfUid()),
                acceptAddBuddyRequest.getExtension());
    }

    private FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg parseRejectAddBuddy(Msg msg) {
        Assert.assertEquals(kRejectAddBuddy, msg.getAction());

        RejectAddBuddyRequest rejectAddBuddyRequest;
        try {
            rejectAddBuddyRequest = RejectAddBuddyRequest.newBuilder().mergeFrom(msg.getContent()).build();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
        // Same mapping as the accept echo: buddyUid is the applicant and selfUid is the local user
        // who rejected.
        return new FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg(new User(rejectAddBuddyRequest.getBuddyUid()),
                new User(rejectAddBuddyRequest.getSelfUid()),
                rejectAddBuddyRequest.getExtension());
    }

    @Override
    public String toString() {
        return TAG;
    }
}
