/*
 * Turns raw Im.Msg packets into either a group chat Message or a GroupNotify event, and returns
 * null whenever the packet is not one of those or cannot be decoded. Both entry points,
 * parseMessageContent and parseNotifyContent, map the numeric action to an Im.Action and send the
 * payload ByteString to one private parser per action. Each parser decodes the matching protobuf
 * type, wraps raw ids as Group and User, and builds the result object. The join-request and
 * invite-request parsers also have a side effect: when the request comes from someone other than
 * the current user, they Base64-encode the server token and write it to SharedPreferences through
 * PrefStorage, under a key built by GroupUtils. Every exception thrown while parsing is caught at
 * the entry point, logged under TAG, and turned into null.
 */
package com.syroren.im._internals.groupsvc;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.syroren.im.HMR;
import com.syroren.im._internals.PrefStorage;
import com.syroren.im._internals.groupsvc.notify.GroupAddMembersResultNotify;
import com.syroren.im._internals.groupsvc.notify.GroupCreatedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupDismissdNotify;
import com.syroren.im._internals.groupsvc.notify.GroupInviteRequestNotify;
import com.syroren.im._internals.groupsvc.notify.GroupInviteResultNotify;
import com.syroren.im._internals.groupsvc.notify.GroupJoinRequestNotify;
import com.syroren.im._internals.groupsvc.notify.GroupJoinResultNotify;
import com.syroren.im._internals.groupsvc.notify.GroupMemberPropertiesDeletedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupMemberPropertiesUpdatedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupNotify;
import com.syroren.im._internals.groupsvc.notify.GroupPropertiesDeletedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupPropertiesUpdatedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupQuitedNotify;
import com.syroren.im._internals.groupsvc.notify.GroupRemoveMembersResultNotify;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Group.GroupChatRequest;
import com.syroren.im._internals.proto.Group.NotifyAddGroupMembersResult;
import com.syroren.im._internals.proto.Group.NotifyGroupCreated;
import com.syroren.im._internals.proto.Group.NotifyGroupDismissed;
import com.syroren.im._internals.proto.Group.NotifyGroupMemberPropertiesDeleted;
import com.syroren.im._internals.proto.Group.NotifyGroupMemberPropertiesUpdated;
import com.syroren.im._internals.proto.Group.NotifyGroupPropertiesDeleted;
import com.syroren.im._internals.proto.Group.NotifyGroupPropertiesUpdated;
import com.syroren.im._internals.proto.Group.NotifyInviteToGroupRequest;
import com.syroren.im._internals.proto.Group.NotifyInviteToGroupResult;
import com.syroren.im._internals.proto.Group.NotifyJoinGroupRequest;
import com.syroren.im._internals.proto.Group.NotifyJoinGroupResult;
import com.syroren.im._internals.proto.Group.NotifyQuitedGroup;
import com.syroren.im._internals.proto.Group.NotifyRemoveGroupMembersResult;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;

import java.util.HashSet;
import java.util.Set;

public class GroupMessageParser {
  /**
   * Log tag used by every error log in this class, including the catch blocks of both entry
   * points.
   */
  public static final String TAG = "GroupService";

  /**
   * Only kGroupChat yields a Message; any other action returns null, so callers can pass every
   * incoming Im.Msg here and treat null as "not a group chat or not decodable".
   */
  static Message parseMessageContent(Im.Msg msg) {
    // forNumber gives null for a number the generated enum does not know, and then no branch
    // matches, so an unknown action also returns null.
    Im.Action action = Im.Action.forNumber(msg.getAction());
    // Catching Throwable keeps a malformed payload from escaping to the caller; the failure is
    // logged and the message is dropped.
    try {
      if (action == Im.Action.kGroupChat) {
        return parseGroupChat(msg.getContent(), msg.getTimestamp());
      } else {
        return null;
      }
    } catch (Throwable t) {
      Log.e(TAG, Trace.method("parse").info("action", action).info("exception", t.getMessage()));
      return null;
    }
  }

  /**
   * The timestamp is taken from the outer Im.Msg envelope, not from the decoded request.
   */
  private static Message parseGroupChat(ByteString data, long timestamp) throws Throwable {
    GroupChatRequest req = GroupChatRequest.newBuilder().mergeFrom(data).build();

    // A null from makeContent means the client does not recognize this msgType, so the whole
    // message is dropped instead of being delivered without content.
    Content content = Content.makeContent(req.getMsgType(), req.getContent().toByteArray());
    if (content == null) {
      Log.e(TAG, Trace.method("parseGroupChat").msg("Unrecognized content")
          .info("msgType", req.getMsgType())
          .info("content", req.getContent()));
      return null;
    }

    Message message = new Message();
    // The receiver of a group chat message is the Group, not a User, and the sender is built from
    // the request's from-uid.
    Identifiable receiver = new Group(req.getGroupId());

    message.setContent(content);
    message.setSender(new User(req.getFromUid()));
    message.setReceiver(receiver);
    // hasOsPushMsg is checked because a protobuf getter returns a default instance when the field
    // is absent; passing null instead makes the message carry no PushContent at all.
    message.setPushContent(parsePushContent(req.hasOsPushMsg() ? req.getOsPushMsg() : null));
    message.setUuid(req.getUuid());
    message.setTimestamp(timestamp);
    // Every message built here starts in the Archived state.
    message.setState(new Archived());
    // An empty extension string is stored as null (see getExtension), while the key-value
    // extensions map is passed through as decoded.
    message.setAppExtra(getExtension(req.getExtension()));
    message.setKvExtra(req.getExtensionsMap());
    return message;
  }

  /**
   * Same dispatch-and-catch pattern as parseMessageContent, over thirteen notify actions; an
   * unlisted action, an unknown action number or any decode exception all yield null.
   */
  static GroupNotify parseNotifyContent(Im.Msg msg) {
    Im.Action action = Im.Action.forNumber(msg.getAction());
    try {
      if (action == Im.Action.kNotifyGroupCreated) {
        return parseGroupCreatedNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyGroupDismissed) {
        return parseGroupDismissedNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyJoinGroupRequest) {
        return parseJoinGroupRequestNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyJoinGroupResult) {
        return parseJoinGroupResultNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyInviteToGroupRequest) {
        return parseInviteToGroupRequestNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyInviteToGroupResult) {
        return parseInviteToGroupResultNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyAddGroupMembersResult) {
        return parseAddedGroupMembersResultNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyQuitedGroup) {
        return parseQuitedGroupNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyRemoveGroupMembersResult) {
        return parseRemoveGroupMembersResultNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyGroupPropertiesUpdated) {
        return parseGroupPropertiesUpdatedNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyGroupPropertiesDeleted) {
        return parseGroupPropertiesDeletedNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyGroupMemberPropertiesUpdated) {
        return parseGroupMemberPropertiesUpdatedNotify(msg.getContent());
      } else if (action == Im.Action.kNotifyGroupMemberPropertiesDeleted) {
        return parseGroupMemberPropertiesDeletedNotify(msg.getContent());
      } else {
        return null;
      }
    } catch (Throwable t) {
      Log.e(TAG, Trace.method("parse").info("action", action).info("exception", t.getMessage()));
      return null;
    }
  }

  /**
   * The creator, the group type and the custom properties map all come straight from the decoded
   * NotifyGroupCreated.
   */
  private static GroupNotify parseGroupCreatedNotify(ByteString data) throws Throwable {
    NotifyGroupCreated req = NotifyGroupCreated.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    User creator = new User(req.getCreatorUid());
    return new GroupCreatedNotify(group, creator, req.getGroupType(), req.getGroupCustomPropertiesMap());
  }

  private static GroupNotify parseGroupDismissedNotify(ByteString data) throws Throwable {
    NotifyGroupDismissed req = NotifyGroupDismissed.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // The dismiss-by uid becomes the user passed with the group to GroupDismissdNotify.
    User user = new User(req.getDismissbyUid());
    return new GroupDismissdNotify(group, user);
  }

  private static GroupNotify parseJoinGroupRequestNotify(ByteString data) throws Throwable {
    NotifyJoinGroupRequest req = NotifyJoinGroupRequest.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    User applicant = new User(req.getApplierUid());
    // A join request started by the current user skips both the token check and the storage step
    // and is returned directly.
    if (!HMR.isMe(applicant)) {
      // With an empty token the request from another user is logged and dropped: no notify is
      // returned, so no listener is told about it.
      if (req.getToken().isEmpty()) {
        Log.e(TAG, Trace.method("parseJoinGroupRequestNotify").msg("Unrecognized token")
            .info("group", req.getGroupId())
            .info("applicant", req.getApplierUid()));
        return null;
      } else {
        // The token goes only to preferences, not into the returned notify, so it can later be
        // found again by the key built from this group and applicant.
        PrefStorage.storage().execute(new PrefStorage.Edit() {
          @Override
          public void run(SharedPreferences.Editor editor) {
            // NO_WRAP keeps the Base64 text on a single line with no trailing newline, which keeps
            // the stored string free of line breaks.
            editor.putString(
                GroupUtils.generateJoinGroupNotifyPreKey(group, applicant),
                Base64.encodeToString(req.getToken().toByteArray(), Base64.NO_WRAP));
          }
        });
      }
    }
    // The returned notify carries the group, the applicant and the extensions map but not the
    // token.
    return new GroupJoinRequestNotify(group,
        applicant, req.getExtensionsMap());
  }

  private static GroupNotify parseJoinGroupResultNotify(ByteString data) throws Throwable {
    NotifyJoinGroupResult req = NotifyJoinGroupResult.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    User applicant = new User(req.getApplierUid());
    // Both the applicant and the approver are decoded; the constructor takes the approver before
    // the applicant, followed by the accept flag, the auto flag and the extensions.
    User approver = new User(req.getApproverUid());
    return new GroupJoinResultNotify(group,
        approver, applicant,
        req.getAccept(), req.getAuto(), req.getExtensionsMap());
  }

  private static GroupNotify parseInviteToGroupRequestNotify(ByteString data) throws Throwable {
    NotifyInviteToGroupRequest req = NotifyInviteToGroupRequest.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    User inviter = new User(req.getInviterUid());
    // Same token rule as for join requests, keyed here by group and inviter: the current user's
    // own invitations are not checked or stored.
    if (!HMR.isMe(inviter)) {
      // The dropped-request log records only the invitee count, not the invitee uids.
      if (req.getToken().isEmpty()) {
        Log.e(TAG, Trace.method("parseInviteToGroupRequestNotify").msg("Unrecognized token")
            .info("group", req.getGroupId())
            .info("inviter", req.getInviterUid())
            .info("invitee_size", req.getInviteeUidsCount()));
        return null;
      } else {
        PrefStorage.storage().execute(new PrefStorage.Edit() {
          @Override
          public void run(SharedPreferences.Editor editor) {
            editor.putString(
                GroupUtils.generateInviteGroupNotifyPreKey(group, inviter),
                Base64.encodeToString(req.getToken().toByteArray(), Base64.NO_WRAP));
          }
        });
      }
    }
    // Each invitee uid is wrapped as a User and collected into a set for the notify.
    Set<User> invitees = new HashSet<>();
    for (long uid: req.getInviteeUidsList()) {
      User user = new User(uid);
      invitees.add(user);
    }
    return new GroupInviteRequestNotify(group, inviter, invitees, req.getExtensionsMap());
  }

  private static GroupNotify parseInviteToGroupResultNotify(ByteString data) throws Throwable {
    NotifyInviteToGroupResult req = NotifyInviteToGroupResult.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    User inviter = new User(req.getInviterUid());
    User invitee = new User(req.getInviteeUid());
    // Carries the single invitee's answer: the accept flag, whether the answer was automatic, and
    // the extensions.
    return new GroupInviteResultNotify(group, inviter, invitee, req.getAccept(), req.getAuto(), req.getExtensionsMap());
  }

  private static GroupNotify parseAddedGroupMembersResultNotify(ByteString data) throws Throwable {
    NotifyAddGroupMembersResult req = NotifyAddGroupMembersResult.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // The initiator is the user who added the members; the added uids are collected as Users in a
    // set.
    User initiator = new User(req.getInitiatorUid());
    Set<User> addedUsers = new HashSet<>();
    for (long uid: req.getAddedUidsList()) {
      addedUsers.add(new User(uid));
    }
    return new GroupAddMembersResultNotify(group, initiator, addedUsers);
  }

  private static GroupNotify parseQuitedGroupNotify(ByteString data) throws Throwable {
    NotifyQuitedGroup req = NotifyQuitedGroup.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // The quitting user's uid is passed in the operator position.
    User operator = new User(req.getQuitedUid());
    return new GroupQuitedNotify(group, operator);
  }

  private static GroupNotify parseRemoveGroupMembersResultNotify(ByteString data) throws Throwable {
    NotifyRemoveGroupMembersResult req = NotifyRemoveGroupMembersResult.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // The initiator uid is passed as the operator of the removal, next to the set of removed
    // users.
    User operator = new User(req.getInitiatorUid());
    Set<User> removeUsers = new HashSet<>();
    for (long uid: req.getRemovedUidsList()) {
      removeUsers.add(new User(uid));
    }
    return new GroupRemoveMembersResultNotify(group, operator, removeUsers);
  }

  private static GroupNotify parseGroupMemberPropertiesUpdatedNotify(ByteString data) throws Throwable {
    NotifyGroupMemberPropertiesUpdated req = NotifyGroupMemberPropertiesUpdated.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // The request's uid field is wrapped as the User passed in the operator position, alongside
    // the updated member properties map.
    User operator = new User(req.getUid());
    return new GroupMemberPropertiesUpdatedNotify(group, operator, req.getMemberPropertiesMap());
  }

  private static GroupNotify parseGroupMemberPropertiesDeletedNotify(ByteString data) throws Throwable {
    NotifyGroupMemberPropertiesDeleted req = NotifyGroupMemberPropertiesDeleted.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // Only the deleted property keys are passed on, not their old values.
    User operator = new User(req.getUid());
    return new GroupMemberPropertiesDeletedNotify(group, operator, req.getMemberPropertyKeysList());
  }

  private static GroupNotify parseGroupPropertiesUpdatedNotify(ByteString data) throws Throwable {
    NotifyGroupPropertiesUpdated req = NotifyGroupPropertiesUpdated.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // A group property update carries no user, only the group and the new properties map.
    return new GroupPropertiesUpdatedNotify(group, req.getGroupPropertiesMap());
  }

  private static GroupNotify parseGroupPropertiesDeletedNotify(ByteString data) throws Throwable {
    NotifyGroupPropertiesDeleted req = NotifyGroupPropertiesDeleted.newBuilder().mergeFrom(data).build();
    Group group = new Group(req.getGroupId());
    // Like the update case, no user is involved; only the list of deleted keys is passed on.
    return new GroupPropertiesDeletedNotify(group, req.getGroupPropertyKeysList());
  }

  /**
   * A null input gives a null result, which parseGroupChat relies on when the request has no push
   * message.
   */
  private static PushContent parsePushContent(Im.OsPushMsg pushMsg) {
    if (pushMsg == null) {
      return null;
    } else {
      // The payload bytes are copied out of the ByteString into a byte array; title, content and
      // icon are passed as the decoded strings.
      return new PushContent(pushMsg.getTitle(),
          pushMsg.getContent(),
          pushMsg.getPayload().toByteArray(),
          pushMsg.getIcon());
    }
  }

  /**
   * An empty extension string is turned into null, so a message's app extra is either null or a
   * non-empty string.
   */
  private static String getExtension(String extension) {
    if ("".equals(extension)) {
      return null;
    } else {
      return extension;
    }
  }

}
