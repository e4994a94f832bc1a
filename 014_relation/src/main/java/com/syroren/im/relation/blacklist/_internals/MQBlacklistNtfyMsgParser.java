/*
 * Turns pushed blacklist notifications from the message queue into BlacklistNotifyMsg objects.
 * getActions names the two actions this parser handles, and parse decodes each message's content
 * by action into a message that records the initiating user and the user who was added to or
 * removed from a blacklist.
 */
package com.syroren.im.relation.blacklist._internals;

import com.syroren.im.HMR;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Pull;
import com.syroren.im.id.User;
import com.syroren.im.services.mq.MQService;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class MQBlacklistNtfyMsgParser implements MQService.MsgParser {
    public static final String TAG = "MQBlacklistNtfyMsgParser";

    @Override
    public List<Im.Action> getActions() {
        return Arrays.asList(Im.Action.kNotifyBlacklistAddedRequest, Im.Action.kNotifyBlacklistRemovedRequest);
    }

    @Override
    public HMR.Message parse(Pull.Msg pullMsg) {
        // Only the two actions from getActions are expected here; anything other than the add
        // action falls through to the removal branch, whose assertion rejects it.
        if (pullMsg.getAction() == Im.Action.kNotifyBlacklistAddedRequest) {
            return parseBlacklistAddMsg(pullMsg);
        }

        return parseBlacklistRemoveMsg(pullMsg);
    }

    private BlacklistNotifyMsg parseBlacklistAddMsg(Pull.Msg pullMsg) {
        Assert.assertEquals(Im.Action.kNotifyBlacklistAddedRequest, pullMsg.getAction());

        BuddyOuterClass.NotifyBlacklistAddedRequest request = BuddyOuterClass.NotifyBlacklistAddedRequest.newBuilder()
                .mergeFrom(pullMsg.getContent())
                .build();

        // The initiator and the added uid are kept apart, so the service can tell whether the
        // current user did the blocking or was the one blocked.
        return new BlacklistNotifyMsg(true, new User(request.getInitiateUid()), new User(request.getAddedUid()));
    }

    private BlacklistNotifyMsg parseBlacklistRemoveMsg(Pull.Msg pullMsg) {
        Assert.assertEquals(Im.Action.kNotifyBlacklistRemovedRequest, pullMsg.getAction());

        BuddyOuterClass.NotifyBlacklistRemovedRequest request = BuddyOuterClass.NotifyBlacklistRemovedRequest.newBuilder()
                .mergeFrom(pullMsg.getContent())
                .build();

        // Mirrors the add case, with the removed uid as the target.
        return new BlacklistNotifyMsg(false, new User(request.getInitiateUid()), new User(request.getRemovedUid()));
    }

    @Override
    public String toString() {
        // Gives the parser a readable name wherever it is printed.
        return TAG;
    }
}
