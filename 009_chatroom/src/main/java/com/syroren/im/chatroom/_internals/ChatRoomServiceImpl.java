/*
 * Connects the chat-room API to ChatRoomNative calls and turns the native answers back into caller
 * callbacks and listener events. Most request methods check their room and user arguments, create
 * a request id, store the caller's completion in a per-operation map under that id, and pass the
 * id to a ChatRoomNative method. Answers arrive through handleNotify as a type code plus a byte
 * payload and are routed by hundreds digit to per-type handlers. Each response handler decodes the
 * payload with a Marshallable subclass, removes the matching completion and dispatches the result;
 * payloads that answer no request go to the registered room or member listener sets instead. All
 * state is static, including the table of outstanding request ids that reportReturnCode consumes,
 * and initService must run to register for notifications and to install the room message packer
 * and parser.
 */
package com.syroren.im.chatroom._internals;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.ChatServiceImpl;
import com.syroren.im._internals.bridge.helper.HummerDispatch;
import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.chatroom.Challenges;
import com.syroren.im.chatroom.ChatRoomInfo;
import com.syroren.im.chatroom.ChatRoomService;
import com.syroren.im.chatroom._internals.helper.ChatRoomNative;
import com.syroren.im.chatroom._internals.helper.ChatRoomNotification;
import com.syroren.im.chatroom.model.attribute.ChatRoomAttributeOptions;
import com.syroren.im.chatroom.model.attribute.ChatRoomExtraAttribute;
import com.syroren.im.chatroom.model.attribute.FetchRoomBasicAttributesResult;
import com.syroren.im.chatroom.model.attribute.RoomBasicAttributesOptions;
import com.syroren.im.chatroom.model.kick.KickUserOptions;
import com.syroren.im.chatroom.model.role.RoleOptions;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.fetch.FetchingParams;
import com.syroren.im.model.fetch.FetchingResult;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;
import com.syroren.im.model.kick.KickOff;
import com.syroren.im.model.kick.KickOffEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every field below is static, so all instances of this class share one set of pending
 * completions, one request-id table and one pair of listener sets; a completion stored through one
 * instance can be resolved by a notification delivered to another.
 */
public class ChatRoomServiceImpl implements ChatRoomService, ServiceProvider.Service, HummerNative.NotificationListener {
    private static final String TAG = "ChatRoomService";
    /**
     * validRoomId accepts only ids in the closed range MIN_ROOM_ID to MAX_ROOM_ID, so a room id of
     * 0 or 4294967295 is rejected while 1 and 4294967294 are accepted.
     */
    private static final long MAX_ROOM_ID = 4294967294L;
    private static final long MIN_ROOM_ID = 1L;
    /**
     * These strings become the description of an INVALID_PARAMETER error; kick, isMuted,
     * batchFetchUserInfos and fetchUserInfo use INVALID_UID for a bad user, the other user-taking
     * methods use INVALID_OPERATED_UID, and validRoomId uses INVALID_ROOM_ID.
     */
    private static final String INVALID_UID = "Invalid Uid";
    private static final String INVALID_OPERATED_UID = "Invalid Operated Uid";
    private static final String INVALID_ROOM_ID = "Invalid RoomId";
    /**
     * Outstanding request ids keyed by their numeric value. newRequestId adds an entry for every
     * call, reportReturnCode removes it when a result is reported, and validation failures on
     * plain HMRCompletion wrappers remove it by hand. Because the removal happens once, a second
     * report for the same id finds no entry and reports nothing.
     */
    private static final Map<Long, RequestId> mRequestIdMap = new ConcurrentHashMap<Long, RequestId>();
    /**
     * Room-level listeners. addListener, removeListener and every dispatch loop synchronize on
     * this same set, so within this class a listener is never added or removed while a loop over
     * it is running; being a Set, registering the same listener twice still leaves one entry.
     */
    private static final Set<ChatRoomListener> mRoomListeners = new CopyOnWriteArraySet<ChatRoomListener>();
    /**
     * Member-level listeners, fed by the 519 to 531 events in handleRoomMember and by
     * handleNotifyOnUserKicked; locking follows the same rule as mRoomListeners.
     */
    private static final Set<MemberListener> mRoomMemberListeners = new CopyOnWriteArraySet<MemberListener>();
    /**
     * Pending completions, one map per operation, keyed by the RequestId given to the native call.
     * Entries are put only when the caller passed a non-null completion, and each response handler
     * removes its entry before dispatching, so these handlers fire a stored completion at most
     * once. The handler rebuilds a RequestId from the decoded id, so the lookup finds the entry
     * only if RequestId equality follows the id.
     */
    private static final Map<RequestId, HMRCompletionArg<ChatRoom>> mCreateChatRoomCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<ChatRoom>>();
    private static final Map<RequestId, HMRCompletionArg<List<User>>> mFetchMembersCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<List<User>>>();
    /**
     * Shared by fetchRoleMembers and fetchRoomUsersByRole; response types 507 and 518 both resolve
     * through handleFetchRoleUsers, differing only in the name passed to reportReturnCode.
     */
    private static final Map<RequestId, HMRCompletionArg<Map<String, List<User>>>> mFetchRoleMembersCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Map<String, List<User>>>>();
    private static final Map<RequestId, HMRCompletionArg<Integer>> mFetchMemberCountCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Integer>>();
    private static final Map<RequestId, HMRCompletionArg<ChatRoomInfo>> mFetchBasicInfoCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<ChatRoomInfo>>();
    private static final Map<RequestId, HMRCompletionArg<Set<User>>> mFetchMuteUsersCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Set<User>>>();
    private static final Map<RequestId, HMRCompletionArg<Boolean>> mIsMutedCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Boolean>>();
    private static final Map<RequestId, HMRCompletionArg<Map<User, Map<String, String>>>> mFetchOnlineUserInfoListCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Map<User, Map<String, String>>>>();
    private static final Map<RequestId, HMRCompletionArg<Map<User, Map<String, String>>>> mBathFetchUserInfosCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Map<User, Map<String, String>>>>();
    private static final Map<RequestId, HMRCompletionArg<Map<String, String>>> mFetchUserInfoCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<Map<String, String>>>();
    private static final Map<RequestId, HMRCompletion> mDismissChatRoomCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mJoinRoomCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mLeaveRoomCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    /**
     * Shared by kick and kickUser; response type 503 resolves either one, and because both store
     * createHMRCompletion wrappers, the report is made by the wrapper rather than by
     * handleKickUserCallback.
     */
    private static final Map<RequestId, HMRCompletion> mKickCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    /**
     * The five extra-attribute maps pair with response types 441 to 445 in handleRoomEvent: fetch,
     * set, update, delete and clear, in that order.
     */
    private static final Map<RequestId, HMRCompletionArg<ChatRoomExtraAttribute>> FETCH_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS = new ConcurrentHashMap();
    private static final Map<RequestId, HMRCompletion> SET_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS = new ConcurrentHashMap();
    private static final Map<RequestId, HMRCompletion> UPDATE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS = new ConcurrentHashMap();
    private static final Map<RequestId, HMRCompletion> DELETE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS = new ConcurrentHashMap();
    private static final Map<RequestId, HMRCompletion> CLEAR_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS = new ConcurrentHashMap();
    /**
     * Shared by changeBasicInfo and updateRoomBasicAttributes; both requests are answered by
     * response type 404, and both store createHMRCompletion wrappers that report on their own.
     */
    private static final Map<RequestId, HMRCompletion> mChangeBasicInfoCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mMuteMemberCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mUnMuteMemberCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mSetUserInfoCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mDeleteUserInfoByKeysCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletion> mAddOrUpdateUserInfoCompletions = new ConcurrentHashMap<RequestId, HMRCompletion>();
    private static final Map<RequestId, HMRCompletionArg<FetchingResult>> mFetchHistoryMessagesCompletions = new ConcurrentHashMap<RequestId, HMRCompletionArg<FetchingResult>>();
    /**
     * Shared by addRole, removeRole, setUserRole and deleteUserRole. Response types 504 and 505
     * run identical lookups in this map, so whichever of the two arrives for a given id resolves
     * that request.
     */
    private static final Map<RequestId, HMRCompletion> CHAT_ROOM_COMPLETIONS = new ConcurrentHashMap<RequestId, HMRCompletion>();
    /**
     * Resolved by response type 561, which handleRoomMember routes outside the 501 to 531 block.
     */
    private static final Map<RequestId, HMRCompletionArg<String>> FETCH_USER_ROLE_COMPLETIONS = new ConcurrentHashMap<RequestId, HMRCompletionArg<String>>();
    /**
     * Resolved by response type 446 in handleRoomEvent.
     */
    private static final Map<RequestId, HMRCompletionArg<FetchRoomBasicAttributesResult>> FETCH_ROOM_BASIC_ATTRIBUTES_COMPLETIONS = new ConcurrentHashMap<>();

    /**
     * Base of the payload decoders. Each subclass below calls super.unmarshall(buf) before popping
     * anything, then pops the fields in wire order and leaves the built ChatRoomNotification
     * object in notification; handlers read it through get() and cast it to the type they expect,
     * so pairing a handler with the wrong decoder fails at the cast.
     */
    private class NotifyBase extends Marshallable {
        Object notification;

        public Object get() {
            return notification;
        }
    }

    /**
     * Decodes the plain answer shape used by requests that return no value: a 64-bit request id,
     * an int result code and a UTF-8 description.
     */
    private class NotifyBaseCallback extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Java evaluates constructor arguments left to right, so the pop calls consume the
            // buffer in exactly the order they are written; reordering the arguments would change
            // which bytes each field is read from.
            ChatRoomNotification.BaseCallbackInfo callbackInfo = new ChatRoomNotification.BaseCallbackInfo(
                    popInt64(), popInt(), popString16UTF8());
            notification = callbackInfo;
        }
    }

    /**
     * Reads the same request id, code and description header, followed by one value read with
     * popInt2Long, the call the decoders with named locals use for the room id.
     */
    private class NotifyOnCreateChatRoom extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnCreateChatRoom callbackInfo = new ChatRoomNotification.OnCreateChatRoom(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long());
            notification = callbackInfo;
        }
    }

    /**
     * Same header and popInt2Long value, then a string-to-string map read with popMap.
     */
    private class NotifyOnJoinChatRoom extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnJoinRoom callbackInfo = new ChatRoomNotification.OnJoinRoom(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long(), popMap(String.class, String.class));
            notification = callbackInfo;
        }
    }

    /**
     * Same header and popInt2Long value with nothing after it.
     */
    private class NotifyOnLeaveChatRoom extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnLeaveRoom callbackInfo = new ChatRoomNotification.OnLeaveRoom(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long());
            notification = callbackInfo;
        }
    }

    /**
     * Header, room id, then a single role string that becomes the completion's value in
     * handleFetchUserRole.
     */
    private class NotifyOnFetchUserRole extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            String role = popString16UTF8();
            notification = new ChatRoomNotification.OnFetchUserRole(requestId, code, desc, roomId, role);
        }
    }

    /**
     * After the header and room id comes a count followed by that many 64-bit user ids.
     */
    private class NotifyOnFetchMembers extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            // The ids go into a HashSet, so repeats collapse: a count of 3 with ids 7, 7 and 9
            // yields a set of two. A count of 0 or below leaves the loop unrun and the set empty.
            int size = popInt();
            Set<Long> uids = new HashSet<>();
            for (int i = 0; i < size; i++) {
                uids.add(popInt64());
            }
            ChatRoomNotification.OnFetchMembers callbackInfo = new ChatRoomNotification.OnFetchMembers(
                    requestId, code, desc, roomId, uids);
            notification = callbackInfo;
        }
    }

    /**
     * After the header and room id comes a role count; each role is a string followed by its own
     * count and that many 64-bit user ids, decoded into a map from role to user list.
     */
    private class NotifyOnFetchRoleMembers extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            Map<String, List<User>> data = new HashMap<>();
            // Example: size 2 with "admin" holding ids 1 and 2, then "guest" holding 5, decodes to
            // {admin: [1, 2], guest: [5]}; inner lists keep wire order and repeats.
            int size = popInt();
            for (int i = 0; i < size; i++) {
                String key = popString16UTF8();
                List<User> users = new ArrayList<>();
                int count = popInt();
                for (int j = 0; j < count; j++) {
                    users.add(new User(popInt64()));
                }
                // HashMap.put replaces an earlier entry, so if the same role string appears twice
                // only the list read last survives.
                data.put(key, users);
            }
            notification = new ChatRoomNotification.OnFetchRoleMembers(requestId, code, desc, roomId, data);
        }
    }

    /**
     * Header, room id, then an int member count that handleFetchMemberCountCallback hands to the
     * Integer completion.
     */
    private class NotifyOnFetchMemberCount extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnFetchMemberCount callbackInfo = new ChatRoomNotification.OnFetchMemberCount(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long(), popInt());
            notification = callbackInfo;
        }
    }

    /**
     * Header, room id and a property map. Response types 403 and 404 both use this decoder; only
     * 403 reads the map, to build a ChatRoomInfo.
     */
    private class NotifyOnRoomProps extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnRoomProps callbackInfo = new ChatRoomNotification.OnRoomProps(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long(), popMap(String.class, String.class));
            notification = callbackInfo;
        }
    }

    /**
     * Same layout and same duplicate-collapsing HashSet as NotifyOnFetchMembers.
     */
    private class NotifyOnFetchMutedUsers extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            int size = popInt();
            Set<Long> uids = new HashSet<>();
            for (int i = 0; i < size; i++) {
                uids.add(popInt64());
            }
            ChatRoomNotification.OnFetchMutedUsers callbackInfo = new ChatRoomNotification.OnFetchMutedUsers(
                    requestId, code, desc, roomId, uids);
            notification = callbackInfo;
        }
    }

    /**
     * Header, room id, then one boolean that becomes the Boolean completion's value.
     */
    private class NotifyOnIsMuted extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnIsMuted callbackInfo = new ChatRoomNotification.OnIsMuted(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long(), popBool());
            notification = callbackInfo;
        }
    }

    /**
     * After the header and room id comes a count; each entry is a 64-bit user id followed by that
     * user's string map. Response types 516 and 517 both decode with this class.
     */
    private class NotifyOnUserInfoList extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            int size = popInt();
            Map<User, Map<String, String>> userInfoMap = new HashMap<>();
            for (int i = 0; i < size; i++) {
                long uid = popInt64();
                userInfoMap.put(new User(uid), popMap(String.class, String.class));
            }
            ChatRoomNotification.OnUserInfoList callbackInfo = new ChatRoomNotification.OnUserInfoList(
                    requestId, code, desc, roomId, userInfoMap);
            notification = callbackInfo;
        }
    }

    /**
     * Header, room id, a hasMore flag, then a count of messages. Each message carries state type,
     * code and description, uuid, timestamp, sender, a receiver string, content, a 16-bit string,
     * app extra and a key-value map, in that order.
     */
    private class NotifyOnFetchHistoryMessages extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            // hasMore is read before the message count and copied unchanged into the
            // FetchingResult.
            boolean hasMore = popBool();
            int size = popInt();
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                int stateType = popInt();
                int stateCode = popInt();
                String stateDesc = popString16UTF8();
                String uuid = popString16UTF8();
                long timestamp = popInt64();
                String sender = popString16UTF8();
                // receiver, not used
                popString16UTF8();
                // Content is read with popString32 and an explicit "utf-8" charset rather than the
                // popString16UTF8 used for the other strings; it is wrapped as Text below whatever
                // it held.
                String contentData = popString32("utf-8");
                // skipped field
                popString16();
                // The popString16 call just above must stay even though its value is dropped, or
                // every later field of this message and all following messages would be read from
                // the wrong offset.
                String extra = popString16UTF8();
                Map<String, String> kv = popMap(String.class, String.class);

                Message message = new Message();
                message.setState(Message.buildSate(stateType, stateCode, stateDesc));
                // The sender string is reduced to a numeric id by extractUserId, so a sender that
                // cannot be parsed becomes a User with id 0.
                message.setSender(new User(extractUserId(sender)));
                // The receiver is built from the room id in the response header, not from the
                // per-message receiver string, so every message in the page points at the same
                // room.
                message.setReceiver(new ChatRoom(roomId));
                message.setUuid(uuid);
                message.setTimestamp(timestamp);
                message.setContent(new Text(contentData));
                message.setAppExtra(extra);
                message.setKvExtra(kv);
                messages.add(message);
            }
            // The result keeps messages in the order they were decoded from the buffer.
            FetchingResult result = new FetchingResult()
                    .setHasMore(hasMore)
                    .setMessages(messages);
            ChatRoomNotification.OnFetchHistoryMessages callbackInfo = new ChatRoomNotification.OnFetchHistoryMessages(
                    requestId, code, desc, result);
            notification = callbackInfo;
        }
    }

    /**
     * Turns a sender string into a numeric user id. An empty or null string gives 0, and so does
     * any string that still fails Long.parseLong after the prefix removal, including one outside
     * the long range.
     */
    private long extractUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return 0;
        }
        // String.replace removes every occurrence, not just a leading one: "user_1001" and "1001"
        // both give 1001, while "user_abc" gives 0 through the NumberFormatException branch.
        String idStr = userId.replace("user_", "");
        try {
            return Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Header, room id, then one string map that becomes the completion's value in
     * handleFetchUserInfoCallback.
     */
    private class NotifyOnFetchUserInfo extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnFetchUserInfo callbackInfo = new ChatRoomNotification.OnFetchUserInfo(
                    popInt64(), popInt(), popString16UTF8(), popInt2Long(), popMap(String.class, String.class));
            notification = callbackInfo;
        }
    }

    /**
     * An event payload without the request header: a popInt2Long value, a 64-bit value, a string
     * map and another 64-bit value, in the order OnBasicInfoChanged's constructor takes them. Both
     * type 410 and type 409 decode with this class.
     */
    private class NotifyOnBasicInfoChanged extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnBasicInfoChanged callbackInfo = new ChatRoomNotification.OnBasicInfoChanged(
                    popInt2Long(), popInt64(), popMap(String.class, String.class), popInt64());
            notification = callbackInfo;
        }
    }

    /**
     * Header, room id, an attribute map and two 64-bit values;
     * handleFetchRoomBasicAttributesResult passes the built object's getResult() to the
     * completion.
     */
    private class NotifyOnFetchRoomBasicAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ChatRoomNotification.OnFetchRoomBasicAttributesResult(
                    popInt64(),
                    popInt(),
                    popString16UTF8(),
                    popInt2Long(),
                    popMap(String.class, String.class),
                    popInt64(),
                    popInt64());
        }
    }

    /**
     * Same layout as the basic-attributes result, wrapped as OnFetchRoomExtraAttributesResult for
     * the 441 handler.
     */
    private class NotifyOnFetchRoomExtraAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ChatRoomNotification.OnFetchRoomExtraAttributesResult(
                    popInt64(),
                    popInt(),
                    popString16UTF8(),
                    popInt2Long(),
                    popMap(String.class, String.class),
                    popInt64(),
                    popInt64());
        }
    }

    /**
     * Header, room id and the attribute map; the 442 handler uses only the code and description.
     */
    private class NotifyOnSetRoomExtraAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ChatRoomNotification.OnSetRoomExtraAttributesResult(
                    popInt64(),
                    popInt(),
                    popString16UTF8(),
                    popInt2Long(),
                    popMap(String.class, String.class));
        }
    }

    /**
     * Same layout as the set result, consumed by the 443 handler.
     */
    private class NotifyOnUpdateRoomExtraAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ChatRoomNotification.OnUpdateRoomExtraAttributesResult(
                    popInt64(),
                    popInt(),
                    popString16UTF8(),
                    popInt2Long(),
                    popMap(String.class, String.class));
        }
    }

    /**
     * Header, room id, then a count and that many key strings.
     */
    private class NotifyOnDeleteRoomExtraAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            long roomId = popInt2Long();
            Set<String> keys = new HashSet<>();
            // Keys go into a HashSet, so a key sent twice is kept once; a count of 0 gives an
            // empty set.
            int size = popInt();
            for (int i = 0; i < size; i++) {
                keys.add(popString16UTF8());
            }
            notification = new ChatRoomNotification.OnDeleteRoomExtraAttributesResult(
                    requestId,
                    code,
                    desc,
                    roomId,
                    keys);
        }
    }

    /**
     * Header and room id only; the 445 handler reads the code and description.
     */
    private class NotifyOnClearRoomExtraAttributesResult extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnClearRoomExtraAttributesResult callbackInfo =
                    new ChatRoomNotification.OnClearRoomExtraAttributesResult(
                            popInt64(),
                            popInt(),
                            popString16UTF8(),
                            popInt2Long());
            notification = callbackInfo;
        }
    }

    /**
     * An event payload without the request header: room id, attribute map and two 64-bit values.
     * Types 412 to 415 all decode with this class and differ only in which listener method they
     * call.
     */
    private class NotifyOnRoomExtraAttributesChanged extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnRoomExtraAttributesChanged changed =
                    new ChatRoomNotification.OnRoomExtraAttributesChanged(
                            popInt2Long(),
                            popMap(String.class, String.class),
                            popInt64(),
                            popInt64()
                    );
            notification = changed;
        }
    }

    /**
     * Room id, then a count and that many 64-bit user ids. The list keeps wire order and repeats;
     * types 519, 520 and 521 all decode with this class.
     */
    private class NotifyOnMemberJoined extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long roomId = popInt2Long();
            int size = popInt();
            List<User> members = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                members.add(new User(popInt64()));
            }
            ChatRoomNotification.OnMemberJoined callbackInfo = new ChatRoomNotification.OnMemberJoined(roomId, members);
            notification = callbackInfo;
        }
    }

    /**
     * Room id followed by an int count, decoded for event 522.
     */
    private class NotifyOnMemberCountChanged extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnMemberCountChanged callbackInfo = new ChatRoomNotification.OnMemberCountChanged(
                    popInt2Long(), popInt());
            notification = callbackInfo;
        }
    }

    /**
     * Room id, the acting user's id, a count and that many user ids, then a reason string and an
     * int kick type.
     */
    private class NotifyOnMemberKicked extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long roomId = popInt2Long();
            User user = new User(popInt64());
            int size = popInt();
            List<User> users = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                users.add(new User(popInt64()));
            }
            // The reason and kick type come after the variable-length list, so a wrong count would
            // shift them too.
            String reason = popString16UTF8();
            int kickType = popInt();
            ChatRoomNotification.OnMemberKicked callbackInfo = new ChatRoomNotification.OnMemberKicked(
                    roomId, user, users, reason, kickType);
            notification = callbackInfo;
        }
    }

    /**
     * Room id, user id, an int kick type and a string map, decoded for event 531.
     */
    private class NotifyOnUserKicked extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long roomId = popInt2Long();
            User user = new User(popInt64());
            int kickOutType = popInt();
            Map<String, String> extraInfo = popMap(String.class, String.class);
            ChatRoomNotification.OnUserKicked callbackInfo = new ChatRoomNotification.OnUserKicked(
                    roomId, user, kickOutType, extraInfo);
            notification = callbackInfo;
        }
    }

    /**
     * Room id, a role string and two 64-bit values. Events 524 and 525 both decode with this
     * class.
     */
    private class NotifyOnRoleAdded extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnRoleAdded callbackInfo = new ChatRoomNotification.OnRoleAdded(
                    popInt2Long(), popString16UTF8(), popInt64(), popInt64());
            notification = callbackInfo;
        }
    }

    /**
     * Room id, the acting user's id, a count and that many user ids collected into a HashSet, then
     * a reason string. Events 526 and 527 both decode with this class.
     */
    private class NotifyOnMemberMuted extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long roomId = popInt2Long();
            User operatorUser = new User(popInt64());
            int size = popInt();
            Set<User> members = new HashSet<>();
            for (int i = 0; i < size; i++) {
                members.add(new User(popInt64()));
            }
            String reason = popString16UTF8();
            ChatRoomNotification.OnMemberMuted callbackInfo = new ChatRoomNotification.OnMemberMuted(
                    roomId, operatorUser, members, reason);
            notification = callbackInfo;
        }
    }

    /**
     * Room id, a 64-bit user id and a string map. Events 528, 529 and 530 all decode with this
     * class.
     */
    private class NotifyOnUserInfoSet extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            ChatRoomNotification.OnUserInfoSet callbackInfo = new ChatRoomNotification.OnUserInfoSet(popInt2Long(),
                    popInt64(),
                    popMap(String.class, String.class));
            notification = callbackInfo;
        }
    }

    /**
     * Entry point for every notification from the native side, logged before routing.
     */
    public void handleNotify(int type, byte[] data) {
        Log.i(TAG, "handleNotify | type: " + type);
        // Integer division selects the group: 523 / 100 is 5 and goes to handleRoomMember, 446
        // gives 4, 601 gives 6. Types below 400 or from 700 up match no branch and are dropped
        // after logging.
        final int notifyType = type / 100;
        if (notifyType == 4) {
            handleRoomEvent(type, data);
        } else if (notifyType == 5) {
            handleRoomMember(type, data);
        } else if (notifyType == 6) {
            handleRoomMessage(type, data);
        }
    }

    /**
     * Only type 601 is handled in the 6xx group; any other 6xx type does nothing. A decoding or
     * dispatch exception is caught and logged with its message instead of reaching the caller of
     * handleNotify.
     */
    private void handleRoomMessage(int type, byte[] data) {
        try {
            if (type == 601) {
                handleFetchHistoryMessagesCallback(data);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleRoomMessage | type: " + type + ", err: " + e.getMessage());
        }
    }

    /**
     * Routes 4xx types to their handlers. Types not listed, such as 405 or 411, pass through the
     * switch without action, and any exception is caught and logged with the type.
     */
    private void handleRoomEvent(int type, byte[] data) {
        try {
            // 401 to 406 and 441 to 446 answer earlier requests and resolve completions; 409, 410
            // and 412 to 415 are room events pushed to mRoomListeners.
            switch (type) {
                case 401: {
                    handleCreateChatRoomCallback(data);
                    break;
                }
                case 402: {
                    handleDismissChatRoomCallback(data);
                    break;
                }
                case 403: {
                    handleFetchBasicInfoCallback(data);
                    break;
                }
                case 404: {
                    handleChangeBasicInfoCallback(data);
                    break;
                }
                case 406: {
                    handleFetchMemberCountCallback(data);
                    break;
                }
                case 409: {
                    handleOnChatRoomDismissed(data);
                    break;
                }
                case 410: {
                    handleOnBasicInfoChanged(data);
                    break;
                }
                case 412:
                    handleOnRoomExtraAttributesSet(data);
                    break;
                case 413:
                    handleOnRoomExtraAttributesUpdate(data);
                    break;
                case 414:
                    handleOnRoomExtraAttributesDelete(data);
                    break;
                case 415:
                    handleOnRoomExtraAttributesClear(data);
                    break;
                case 441:
                    handleFetchRoomExtraAttributesResult(data);
                    break;
                case 442:
                    handleSetRoomExtraAttributesResult(data);
                    break;
                case 443:
                    handleUpdateRoomExtraAttributesResult(data);
                    break;
                case 444:
                    handleDeleteRoomExtraAttributesResult(data);
                    break;
                case 445:
                    handleClearRoomExtraAttributesResult(data);
                    break;
                case 446:
                    handleFetchRoomBasicAttributesResult(data);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleRoomEvent | type: " + type + ", err: " + e.getMessage());
        }
    }

    /**
     * Routes 5xx types plus 561. 501 to 518 and 561 answer earlier requests; 519 to 531 are member
     * events pushed to mRoomMemberListeners. An exception in decoding or dispatch is caught and
     * logged with the type.
     */
    private void handleRoomMember(int type, byte[] data) {
        try {
            // The member events decode their payload here, then pass a visitor to
            // HummerDispatch.runOutAction instead of calling listeners directly; info is final so
            // the anonymous visitor can capture it.
            switch (type) {
                case 501: {
                    handleJoinRoomCallback(data);
                    break;
                }
                case 502: {
                    handleLeaveRoomCallback(data);
                    break;
                }
                case 503: {
                    handleKickUserCallback(data);
                    break;
                }
                case 504: {
                    handleAddRoleCallback(data);
                    break;
                }
                case 505: {
                    handleRemoveRoleCallback(data);
                    break;
                }
                case 506: {
                    handleFetchMembersCallback(data);
                    break;
                }
                case 507: {
                    handleFetchRoleMembersCallback(data);
                    break;
                }
                case 508: {
                    handleMuteMemberCallback(data);
                    break;
                }
                case 509: {
                    handleUnMuteMemberCallback(data);
                    break;
                }
                case 510: {
                    handleFetchMutedUsersCallback(data);
                    break;
                }
                case 511: {
                    handleIsMutedCallback(data);
                    break;
                }
                case 512: {
                    handleSetUserInfoCallback(data);
                    break;
                }
                case 513: {
                    handleDeleteUserInfoByKeysCallback(data);
                    break;
                }
                case 514: {
                    handleAddOrUpdateUserInfoCallback(data);
                    break;
                }
                case 515: {
                    handleFetchUserInfoCallback(data);
                    break;
                }
                case 516: {
                    handleBatchFetchUserInfoCallback(data);
                    break;
                }
                case 517: {
                    handleFetchOnlineUserInfoListCallback(data);
                    break;
                }
                case 518: {
                    handleFetchRoomUsersByRoleCallback(data);
                    break;
                }
                case 519: {
                    // Event 519 reports each member list once to every member listener through
                    // onMemberJoined.
                    NotifyOnMemberJoined notify = new NotifyOnMemberJoined();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberJoined info = (ChatRoomNotification.OnMemberJoined) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onMemberJoined(info.getChatRoom(), info.getMembers());
                                }
                            }
                        }
                    });
                    break;
                }
                case 520: {
                    // Event 520 reuses the joined decoder; each listener gets onMemberLeaved with
                    // code 1 and then onChatRoomMemberOffline, which receives only the room.
                    NotifyOnMemberJoined notify = new NotifyOnMemberJoined();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberJoined info = (ChatRoomNotification.OnMemberJoined) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    // disconnected
                                    listener.onMemberLeaved(info.getChatRoom(), info.getMembers(), 1, "断开连接");
                                    listener.onChatRoomMemberOffline(info.getChatRoom());
                                }
                            }
                        }
                    });
                    break;
                }
                case 521: {
                    // Event 521 differs from 520 in passing code 0 and in following with
                    // onChatRoomMemberLeave, which also receives the member list.
                    NotifyOnMemberJoined notify = new NotifyOnMemberJoined();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberJoined info = (ChatRoomNotification.OnMemberJoined) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    // leaveRoom
                                    listener.onMemberLeaved(info.getChatRoom(), info.getMembers(), 0, "离开");
                                    listener.onChatRoomMemberLeave(info.getChatRoom(), info.getMembers());
                                }
                            }
                        }
                    });
                    break;
                }
                case 522: {
                    // Event 522 delivers the decoded count to onMemberCountChanged.
                    NotifyOnMemberCountChanged notify = new NotifyOnMemberCountChanged();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberCountChanged info = (ChatRoomNotification.OnMemberCountChanged) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onMemberCountChanged(info.getChatRoom(), info.getCount());
                                }
                            }
                        }
                    });
                    break;
                }
                case 523: {
                    // Event 523 gives each listener both onMemberKicked overloads, the KickOff
                    // form first and the plain reason string second.
                    NotifyOnMemberKicked notify = new NotifyOnMemberKicked();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberKicked info = (ChatRoomNotification.OnMemberKicked) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    // The wire kick type is used as an ordinal into
                                    // KickOffEnum.values(): a kick type of 0 selects the first
                                    // declared constant. The lookup is repeated for each listener
                                    // inside the loop.
                                    KickOffEnum kickOffEnum = KickOffEnum.values()[info.getKickType()];
                                    listener.onMemberKicked(info.getChatRoom(), info.getUser(), info.getUsers(), new KickOff(info.getReason(), kickOffEnum));
                                    listener.onMemberKicked(info.getChatRoom(), info.getUser(), info.getUsers(), info.getReason());
                                }
                            }
                        }
                    });
                    break;
                }
                case 524: {
                    NotifyOnRoleAdded notify = new NotifyOnRoleAdded();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnRoleAdded info = (ChatRoomNotification.OnRoleAdded) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    // Both callbacks take (room, role, operator, user): the admin
                                    // is the operator and the fellow the user.
                                    listener.onRoleAdded(info.getChatRoom(), info.getRole(), info.getAdmin(), info.getFellow());
                                    listener.onUserRoleSet(info.getChatRoom(), info.getRole(), info.getAdmin(), info.getFellow());
                                }
                            }
                        }
                    });
                    break;
                }
                case 525: {
                    // Event 525 uses the same NotifyOnRoleAdded layout as 524; only the pair of
                    // listener methods differs.
                    NotifyOnRoleAdded notify = new NotifyOnRoleAdded();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnRoleAdded info = (ChatRoomNotification.OnRoleAdded) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    // The removal callbacks take the same order.
                                    listener.onRoleRemoved(info.getChatRoom(), info.getRole(), info.getAdmin(), info.getFellow());
                                    listener.onUserRoleDeleted(info.getChatRoom(), info.getRole(), info.getAdmin(), info.getFellow());
                                }
                            }
                        }
                    });
                    break;
                }
                case 526: {
                    // Event 526 passes the operator, the set of affected members and the reason to
                    // onMemberMuted.
                    NotifyOnMemberMuted notify = new NotifyOnMemberMuted();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberMuted info = (ChatRoomNotification.OnMemberMuted) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onMemberMuted(info.getChatRoom(), info.getOperatorUser(), info.getMembers(), info.getReason());
                                }
                            }
                        }
                    });
                    break;
                }
                case 527: {
                    // Event 527 decodes like 526 and calls onMemberUnmuted with the same
                    // arguments.
                    NotifyOnMemberMuted notify = new NotifyOnMemberMuted();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnMemberMuted info = (ChatRoomNotification.OnMemberMuted) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onMemberUnmuted(info.getChatRoom(), info.getOperatorUser(), info.getMembers(), info.getReason());
                                }
                            }
                        }
                    });
                    break;
                }
                case 528: {
                    // Events 528, 529 and 530 share one decoder and differ only in the listener
                    // method: set, deleted, or added and updated.
                    NotifyOnUserInfoSet notify = new NotifyOnUserInfoSet();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnUserInfoSet info = (ChatRoomNotification.OnUserInfoSet) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onUserInfoSet(info.getChatRoom(), info.getUser(), info.getInfoMap());
                                }
                            }
                        }
                    });
                    break;
                }
                case 529: {
                    // For 529 the decoded map is passed as-is to onUserInfoDeleted.
                    NotifyOnUserInfoSet notify = new NotifyOnUserInfoSet();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnUserInfoSet info = (ChatRoomNotification.OnUserInfoSet) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onUserInfoDeleted(info.getChatRoom(), info.getUser(), info.getInfoMap());
                                }
                            }
                        }
                    });
                    break;
                }
                case 530: {
                    // For 530 the decoded map goes to onUserInfoAddedOrUpdated.
                    NotifyOnUserInfoSet notify = new NotifyOnUserInfoSet();
                    notify.unmarshall(data);
                    final ChatRoomNotification.OnUserInfoSet info = (ChatRoomNotification.OnUserInfoSet) notify.get();
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            synchronized (mRoomMemberListeners) {
                                for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                                    listener.onUserInfoAddedOrUpdated(info.getChatRoom(), info.getUser(), info.getInfoMap());
                                }
                            }
                        }
                    });
                    break;
                }
                case 531: {
                    // Event 531 has its own payload layout, so it is handled in a separate method.
                    handleNotifyOnUserKicked(data);
                    break;
                }
                case 561:
                    // Type 561 is the answer to fetchUserRole, routed here because 561 / 100 is 5.
                    handleFetchUserRole(data);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleRoomMember | type: " + type + ", err: " + e.getMessage());
        }

    }

    /**
     * Finishes the bookkeeping for one request id. It is called by the direct response handlers
     * after dispatch and by the createHMRCompletion wrappers when they fire.
     */
    private void reportReturnCode(String className, long requestId, int code) {
        // Removing the entry makes the report happen at most once per id; if the id was already
        // removed, for example by a validation failure, nothing is reported.
        RequestId request = mRequestIdMap.remove(requestId);
        if (request != null) {
            HMRContext.reportReturnCode(className, request.getCurrentTimeMillis(), code);
        }
    }

    /**
     * Response handlers follow one pattern: decode, rebuild a RequestId from the decoded id,
     * remove the pending completion, dispatch value, code and description through HummerDispatch,
     * then report. The report uses the raw requestId field of the decoded object.
     */
    private void handleCreateChatRoomCallback(byte[] data) {
        NotifyOnCreateChatRoom notify = new NotifyOnCreateChatRoom();
        notify.unmarshall(data);
        ChatRoomNotification.OnCreateChatRoom callbackInfo = (ChatRoomNotification.OnCreateChatRoom) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        // remove returns null when the caller passed no completion or the id was already resolved;
        // that null is still handed to dispatchCompletion and reportReturnCode still runs.
        HMRCompletionArg<ChatRoom> completion = mCreateChatRoomCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getChatRoom(), callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRCreateChatRoomWithInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    private void handleDismissChatRoomCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mDismissChatRoomCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRDismissChatRoom", callbackInfo.requestId, callbackInfo.getCode());
    }

    private void handleJoinRoomCallback(byte[] data) {
        NotifyOnJoinChatRoom notify = new NotifyOnJoinChatRoom();
        notify.unmarshall(data);
        ChatRoomNotification.OnJoinRoom callbackInfo = (ChatRoomNotification.OnJoinRoom) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mJoinRoomCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRJoinChatRoom", callbackInfo.requestId, callbackInfo.getCode());
    }

    private void handleLeaveRoomCallback(byte[] data) {
        NotifyOnLeaveChatRoom notify = new NotifyOnLeaveChatRoom();
        notify.unmarshall(data);
        ChatRoomNotification.OnLeaveRoom callbackInfo = (ChatRoomNotification.OnLeaveRoom) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mLeaveRoomCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRLeaveChatRoom", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * No reportReturnCode call here: mKickCompletions holds createHMRCompletion wrappers, which
     * report with their own function name when dispatched.
     */
    private void handleKickUserCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mKickCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
    }

    /**
     * Reads from CHAT_ROOM_COMPLETIONS, the map shared by the four role methods; the wrapper
     * stored there does the reporting.
     */
    private void handleAddRoleCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = CHAT_ROOM_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
    }

    /**
     * Identical to handleAddRoleCallback, so a 505 answer resolves whichever role request holds
     * the decoded id.
     */
    private void handleRemoveRoleCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = CHAT_ROOM_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
    }

    /**
     * Hands callbackInfo.getUsers() to the List completion; the decoder itself collected the ids
     * into a set.
     */
    private void handleFetchMembersCallback(byte[] data) {
        NotifyOnFetchMembers notify = new NotifyOnFetchMembers();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchMembers callbackInfo = (ChatRoomNotification.OnFetchMembers) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<List<User>> completion = mFetchMembersCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUsers(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchMembers", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * The decoded role string becomes the completion value; FETCH_USER_ROLE_COMPLETIONS holds a
     * plain wrapper, so the report is made here.
     */
    private void handleFetchUserRole(byte[] data) {
        NotifyOnFetchUserRole notify = new NotifyOnFetchUserRole();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchUserRole callback = (ChatRoomNotification.OnFetchUserRole) notify.get();
        RequestId requestId = new RequestId(callback.getRequestId());
        HMRCompletionArg<String> completion = FETCH_USER_ROLE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callback.getRole(), callback.getCode(),
                callback.getDesc());
        reportReturnCode("HMRChatRoomFetchUserRole", callback.requestId, callback.getCode());
    }

    /**
     * Response 507 shares the decoder and map with 518; only the reported name differs.
     */
    private void handleFetchRoleMembersCallback(byte[] data) {
        handleFetchRoleUsers(data, "HMRChatRoomFetchRoleMembers");
    }

    private void handleFetchRoomUsersByRoleCallback(byte[] data) {
        handleFetchRoleUsers(data, "HMRChatRoomFetchRoomUsersByRole");
    }

    /**
     * Shared body for 507 and 518: both decode the role-to-users map and resolve from
     * mFetchRoleMembersCompletions, reporting under the name passed in.
     */
    private void handleFetchRoleUsers(byte[] data, String functionName) {
        NotifyOnFetchRoleMembers notify = new NotifyOnFetchRoleMembers();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchRoleMembers callbackInfo = (ChatRoomNotification.OnFetchRoleMembers) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Map<String, List<User>>> completion = mFetchRoleMembersCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUsers(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode(functionName, callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * The decoded int count is passed to the Integer completion.
     */
    private void handleFetchMemberCountCallback(byte[] data) {
        NotifyOnFetchMemberCount notify = new NotifyOnFetchMemberCount();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchMemberCount callbackInfo = (ChatRoomNotification.OnFetchMemberCount) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Integer> completion = mFetchMemberCountCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCount(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchMemberCount", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Builds a ChatRoomInfo from the fixed keys "Name", "Description", "Bulletin" and "AppExtra".
     */
    private void handleFetchBasicInfoCallback(byte[] data) {
        NotifyOnRoomProps notify = new NotifyOnRoomProps();
        notify.unmarshall(data);
        ChatRoomNotification.OnRoomProps callbackInfo = (ChatRoomNotification.OnRoomProps) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<ChatRoomInfo> completion = mFetchBasicInfoCompletions.remove(requestId);
        // With no property map every field is an empty string.
        ChatRoomInfo chatRoomInfo = new ChatRoomInfo("", "", "", "");
        if (callbackInfo.getProps() != null) {
            // With a map present, a missing key gives null rather than an empty string: props
            // {"Name": "Lobby"} yields name "Lobby" and null for description, bulletin and extra.
            chatRoomInfo = new ChatRoomInfo(
                    callbackInfo.getProps().get("Name"),
                    callbackInfo.getProps().get("Description"),
                    callbackInfo.getProps().get("Bulletin"),
                    callbackInfo.getProps().get("AppExtra"));
        }
        HummerDispatch.dispatchCompletion(completion, chatRoomInfo, callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchBasicInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Dispatches only code and description. mChangeBasicInfoCompletions holds createHMRCompletion
     * wrappers from both changeBasicInfo and updateRoomBasicAttributes, so the report comes from
     * the wrapper.
     */
    private void handleChangeBasicInfoCallback(byte[] data) {
        NotifyOnRoomProps notify = new NotifyOnRoomProps();
        notify.unmarshall(data);
        ChatRoomNotification.OnRoomProps callbackInfo = (ChatRoomNotification.OnRoomProps) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mChangeBasicInfoCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
    }

    /**
     * Mute and unmute store plain wrappers, so these handlers report directly after dispatch.
     */
    private void handleMuteMemberCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mMuteMemberCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomMuteMember", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Mirror of handleMuteMemberCallback against the unmute map and report name.
     */
    private void handleUnMuteMemberCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mUnMuteMemberCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomUnmuteMember", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Passes the decoded user set to the Set completion.
     */
    private void handleFetchMutedUsersCallback(byte[] data) {
        NotifyOnFetchMutedUsers notify = new NotifyOnFetchMutedUsers();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchMutedUsers callbackInfo = (ChatRoomNotification.OnFetchMutedUsers) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Set<User>> completion = mFetchMuteUsersCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUsers(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchMutedUsers", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * The decoded boolean is the completion value.
     */
    private void handleIsMutedCallback(byte[] data) {
        NotifyOnIsMuted notify = new NotifyOnIsMuted();
        notify.unmarshall(data);
        ChatRoomNotification.OnIsMuted callbackInfo = (ChatRoomNotification.OnIsMuted) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Boolean> completion = mIsMutedCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getMuted(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomIsUserMuted", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * The three user-info writes share the base answer shape and differ only in map and report
     * name.
     */
    private void handleSetUserInfoCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mSetUserInfoCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomSetUserInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Resolves deleteUserInfoByKeys requests.
     */
    private void handleDeleteUserInfoByKeysCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mDeleteUserInfoByKeysCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomDeleteUserInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Resolves addOrUpdateUserInfo requests.
     */
    private void handleAddOrUpdateUserInfoCallback(byte[] data) {
        NotifyBaseCallback notify = new NotifyBaseCallback();
        notify.unmarshall(data);
        ChatRoomNotification.BaseCallbackInfo callbackInfo = (ChatRoomNotification.BaseCallbackInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion = mAddOrUpdateUserInfoCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomAddOrUpdateUserInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Passes the single decoded string map to the completion.
     */
    private void handleFetchUserInfoCallback(byte[] data) {
        NotifyOnFetchUserInfo notify = new NotifyOnFetchUserInfo();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchUserInfo callbackInfo = (ChatRoomNotification.OnFetchUserInfo) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Map<String, String>> completion = mFetchUserInfoCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUserInfoMap(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchUserInfo", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Types 516 and 517 share NotifyOnUserInfoList but resolve from separate maps, so each answer
     * only finds the request made through its own method.
     */
    private void handleBatchFetchUserInfoCallback(byte[] data) {
        NotifyOnUserInfoList notify = new NotifyOnUserInfoList();
        notify.unmarshall(data);
        ChatRoomNotification.OnUserInfoList callbackInfo = (ChatRoomNotification.OnUserInfoList) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Map<User, Map<String, String>>> completion = mBathFetchUserInfosCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUserInfoMap(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomBatchFetchUserInfos", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answer to fetchOnlineUserInfoList; otherwise identical to the batch handler.
     */
    private void handleFetchOnlineUserInfoListCallback(byte[] data) {
        NotifyOnUserInfoList notify = new NotifyOnUserInfoList();
        notify.unmarshall(data);
        ChatRoomNotification.OnUserInfoList callbackInfo = (ChatRoomNotification.OnUserInfoList) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<Map<User, Map<String, String>>> completion = mFetchOnlineUserInfoListCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getUserInfoMap(), callbackInfo.getCode(),
                callbackInfo.getDesc());
        reportReturnCode("HMRChatRoomFetchOnLineUserInfoList", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Passes the decoded FetchingResult, with hasMore and the page of messages, to the completion.
     */
    private void handleFetchHistoryMessagesCallback(byte[] data) {
        NotifyOnFetchHistoryMessages notify = new NotifyOnFetchHistoryMessages();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchHistoryMessages callbackInfo = (ChatRoomNotification.OnFetchHistoryMessages) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<FetchingResult> completion = mFetchHistoryMessagesCompletions.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getFetchingResult(), callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRFetchHistoryMessages", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Fans one change event out to two listener methods: onBasicInfoChanged gets only the four
     * known keys mapped to BasicInfoType, while onRoomBasicAttributesUpdated gets the raw map with
     * the acting user and timestamp.
     */
    private void handleOnBasicInfoChanged(byte[] data) {
        NotifyOnBasicInfoChanged notify = new NotifyOnBasicInfoChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnBasicInfoChanged info = (ChatRoomNotification.OnBasicInfoChanged) notify.get();
        // Only keys present in the payload are copied: props {"Name": "x", "Foo": "y"} gives
        // propInfo {Name: "x"}, while the raw map with both entries goes to the second callback. A
        // null map leaves propInfo empty.
        Map<ChatRoomInfo.BasicInfoType, String> propInfo = new HashMap<>();
        Map<String, String> props = info.getProps();
        if (props != null) {
            if (props.containsKey("Name")) {
                propInfo.put(ChatRoomInfo.BasicInfoType.Name, props.get("Name"));
            }

            if (props.containsKey("Description")) {
                propInfo.put(ChatRoomInfo.BasicInfoType.Description, props.get("Description"));
            }

            if (props.containsKey("Bulletin")) {
                propInfo.put(ChatRoomInfo.BasicInfoType.Bulletin, props.get("Bulletin"));
            }

            if (props.containsKey("AppExtra")) {
                propInfo.put(ChatRoomInfo.BasicInfoType.AppExtra, props.get("AppExtra"));
            }
        }

        // Each listener receives both calls in turn before the next listener is visited.
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onBasicInfoChanged(info.getChatRoom(), propInfo);
                        listener.onRoomBasicAttributesUpdated(
                                info.getChatRoom(),
                                info.getProps(),
                                info.getUser(),
                                info.getLatestUpdateTs());
                    }
                }
            }
        });
    }

    /**
     * Event 409 reuses the basic-info-changed layout but forwards only the room and the user to
     * onChatRoomDismissed.
     */
    private void handleOnChatRoomDismissed(byte[] data) {
        NotifyOnBasicInfoChanged notify = new NotifyOnBasicInfoChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnBasicInfoChanged info = (ChatRoomNotification.OnBasicInfoChanged) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onChatRoomDismissed(info.getChatRoom(), info.getUser());
                    }
                }
            }
        });
    }

    /**
     * Answer 446: the completion receives the FetchRoomBasicAttributesResult assembled by the
     * decoded notification.
     */
    private void handleFetchRoomBasicAttributesResult(byte[] data) {
        NotifyOnFetchRoomBasicAttributesResult notify = new NotifyOnFetchRoomBasicAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchRoomBasicAttributesResult callbackInfo =
                (ChatRoomNotification.OnFetchRoomBasicAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<FetchRoomBasicAttributesResult> completion =
                FETCH_ROOM_BASIC_ATTRIBUTES_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getResult(), callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRFetchRoomBasicAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answer 441: the completion receives the ChatRoomExtraAttribute built by the decoded
     * notification.
     */
    private void handleFetchRoomExtraAttributesResult(byte[] data) {
        NotifyOnFetchRoomExtraAttributesResult notify = new NotifyOnFetchRoomExtraAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnFetchRoomExtraAttributesResult callbackInfo =
                (ChatRoomNotification.OnFetchRoomExtraAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletionArg<ChatRoomExtraAttribute> completion =
                FETCH_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getChatRoomExtraAttribute(), callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRFetchRoomExtraAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answers 442 to 445 carry only a status for the caller; any map or key set they decode is not
     * forwarded.
     */
    private void handleSetRoomExtraAttributesResult(byte[] data) {
        NotifyOnSetRoomExtraAttributesResult notify = new NotifyOnSetRoomExtraAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnSetRoomExtraAttributesResult callbackInfo =
                (ChatRoomNotification.OnSetRoomExtraAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion =
                SET_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRSetRoomExtraAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answer 443 resolves updateRoomExtraAttributes requests.
     */
    private void handleUpdateRoomExtraAttributesResult(byte[] data) {
        NotifyOnUpdateRoomExtraAttributesResult notify = new NotifyOnUpdateRoomExtraAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnUpdateRoomExtraAttributesResult callbackInfo =
                (ChatRoomNotification.OnUpdateRoomExtraAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion =
                UPDATE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRUpdateRoomExtraAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answer 444 resolves deleteRoomExtraAttributes requests; the decoded key set is unused here.
     */
    private void handleDeleteRoomExtraAttributesResult(byte[] data) {
        NotifyOnDeleteRoomExtraAttributesResult notify = new NotifyOnDeleteRoomExtraAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnDeleteRoomExtraAttributesResult callbackInfo =
                (ChatRoomNotification.OnDeleteRoomExtraAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion =
                DELETE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRDeleteRoomExtraAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Answer 445 resolves clearRoomExtraAttributes requests.
     */
    private void handleClearRoomExtraAttributesResult(byte[] data) {
        NotifyOnClearRoomExtraAttributesResult notify = new NotifyOnClearRoomExtraAttributesResult();
        notify.unmarshall(data);
        ChatRoomNotification.OnClearRoomExtraAttributesResult callbackInfo =
                (ChatRoomNotification.OnClearRoomExtraAttributesResult) notify.get();
        RequestId requestId = new RequestId(callbackInfo.getRequestId());
        HMRCompletion completion =
                CLEAR_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callbackInfo.getCode(), callbackInfo.getDesc());
        reportReturnCode("HMRClearRoomExtraAttributes", callbackInfo.requestId, callbackInfo.getCode());
    }

    /**
     * Events 412 to 415 share one decoder and pass room, attribute map, user and timestamp to a
     * listener method picked by type; this one is 412.
     */
    private void handleOnRoomExtraAttributesSet(byte[] data) {
        NotifyOnRoomExtraAttributesChanged notify = new NotifyOnRoomExtraAttributesChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnRoomExtraAttributesChanged changed =
                (ChatRoomNotification.OnRoomExtraAttributesChanged) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onRoomExtraAttributesSet(
                                changed.getChatRoom(), changed.getAttributes(), changed.getUser(),
                                changed.getLatestUpdateTs());
                    }
                }
            }
        });
    }

    /**
     * Event 413 goes to onRoomExtraAttributesUpdated.
     */
    private void handleOnRoomExtraAttributesUpdate(byte[] data) {
        NotifyOnRoomExtraAttributesChanged notify = new NotifyOnRoomExtraAttributesChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnRoomExtraAttributesChanged changed =
                (ChatRoomNotification.OnRoomExtraAttributesChanged) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onRoomExtraAttributesUpdated(
                                changed.getChatRoom(), changed.getAttributes(), changed.getUser(),
                                changed.getLatestUpdateTs());
                    }
                }
            }
        });
    }

    /**
     * Event 414 goes to onRoomExtraAttributesDeleted.
     */
    private void handleOnRoomExtraAttributesDelete(byte[] data) {
        NotifyOnRoomExtraAttributesChanged notify = new NotifyOnRoomExtraAttributesChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnRoomExtraAttributesChanged changed =
                (ChatRoomNotification.OnRoomExtraAttributesChanged) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onRoomExtraAttributesDeleted(
                                changed.getChatRoom(), changed.getAttributes(), changed.getUser(),
                                changed.getLatestUpdateTs());
                    }
                }
            }
        });
    }

    /**
     * Event 415 goes to onRoomExtraAttributesCleared with the same four arguments.
     */
    private void handleOnRoomExtraAttributesClear(byte[] data) {
        NotifyOnRoomExtraAttributesChanged notify = new NotifyOnRoomExtraAttributesChanged();
        notify.unmarshall(data);
        final ChatRoomNotification.OnRoomExtraAttributesChanged changed =
                (ChatRoomNotification.OnRoomExtraAttributesChanged) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomListeners) {
                    for (ChatRoomService.ChatRoomListener listener : mRoomListeners) {
                        listener.onRoomExtraAttributesCleared(
                                changed.getChatRoom(), changed.getAttributes(), changed.getUser(),
                                changed.getLatestUpdateTs()
                        );
                    }
                }
            }
        });
    }

    /**
     * Event 531 passes room, user, kick type and extra map to each member listener's onUserKicked.
     */
    private void handleNotifyOnUserKicked(byte[] data) {
        NotifyOnUserKicked notify = new NotifyOnUserKicked();
        notify.unmarshall(data);
        final ChatRoomNotification.OnUserKicked info = (ChatRoomNotification.OnUserKicked) notify.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mRoomMemberListeners) {
                    for (ChatRoomService.MemberListener listener : mRoomMemberListeners) {
                        listener.onUserKicked(info.getChatRoom(), info.getUser(), info.getKickOutType(), info.getExtraInfo());
                    }
                }
            }
        });
    }

    /**
     * Creates the id every request method starts with and records it in mRequestIdMap.
     */
    private RequestId newRequestId() {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        // The id is recorded before any validation, so each early failure path must either remove
        // it by hand or go through a createHMRCompletion wrapper, which removes it when reporting.
        mRequestIdMap.put(requestId.getId(), requestId);
        return requestId;
    }

    /**
     * Registers this object for native notifications and installs the extension that converts
     * chat-room messages to and from packets. Without this call handleNotify would never run and
     * no completion here would resolve.
     */
    @Override
    public void initService() {
        HummerNative.registerNotificationListener(this);
        // The extension packs three message types: 10 for Text, 20 and 30 for Signal; parseMessage
        // maps the same numbers back.
        ChatServiceImpl.registerSendingExtension(new ChatServiceImpl.SendingExtension() {
            @Override
            public ChatServiceImpl.MessagePacket makeMessagePacket(Message message) {
                // Returns null for content that is neither Signal nor Text, leaving the packet
                // unbuilt.
                ChatServiceImpl.MessagePacket packet = null;
                // Signal is tested before Text, so a Signal is never packed as plain text.
                if (message.getContent() instanceof ChatRoomService.Signal) {
                    ChatRoomService.Signal signal = (ChatRoomService.Signal) message.getContent();
                    packet = new ChatServiceImpl.MessagePacket();

                    packet.setUuid(message.getUuid());
                    packet.setData(signal.content);
                    packet.setExtra(message.getAppExtra());
                    packet.setKvExtra(message.getKvExtra());

                    // 30: signal to a single user, 20: signal to the whole room
                    if (signal.user != null) {
                        packet.setMsgType(30);
                        packet.setUserId(signal.user.getId());
                    } else {
                        packet.setMsgType(20);
                    }
                    // The receiver's id is taken as the room id, so the message must be addressed
                    // to a chat room.
                    packet.setRoomId(message.getReceiver().getId());
                } else if (message.getContent() instanceof Text) {
                    Text text = (Text) message.getContent();
                    packet = new ChatServiceImpl.MessagePacket();
                    packet.setUuid(message.getUuid());
                    packet.setData(text.getText());
                    packet.setExtra(message.getAppExtra());
                    packet.setKvExtra(message.getKvExtra());
                    packet.setRoomId(message.getReceiver().getId());
                    packet.setMsgType(10);
                }

                return packet;
            }

            // Rebuilds content from a packet: 10 gives Text, 20 a broadcast Signal, 30 a unicast
            // Signal for userId. The receiver is always set to the packet's room.
            @Override
            public boolean parseMessage(Message message, int msgType, long userId, long roomId, String data) {
                if (msgType == 10) {
                    message.setContent(new Text(data));
                    message.setReceiver(new ChatRoom(roomId));
                    return true;
                } else if (msgType == 20) {
                    message.setContent(Signal.broadcast(data));
                    message.setReceiver(new ChatRoom(roomId));
                    return true;
                } else if (msgType == 30) {
                    message.setContent(Signal.unicast(new User(userId), data));
                    message.setReceiver(new ChatRoom(roomId));
                    return true;
                }
                // Any other type returns false and leaves the message untouched.
                return false;
            }
        });
    }

    /**
     * Needs no setup, so it reports success straight away.
     */
    @Override
    public void openService(@NonNull HMRCompletion completion) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
    }

    @Override
    public int serviceSort() {
        return 0;
    }

    /**
     * Forwards the region and reports with the current time, since no request id is involved.
     */
    @Override
    public void setRegion(String region) {
        ChatRoomNative.setRegion(region);
        HMRContext.reportReturnCode("HMRSetChatRoomRegion", HMRContext.getCurrentTime());
    }

    /**
     * The only request method without argument checks. The completion is stored when non-null and
     * the room arrives through the 401 answer.
     */
    @Override
    public void createChatRoom(@NonNull ChatRoomInfo chatRoomInfo, @NonNull HMR.CompletionArg<ChatRoom> completion) {
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletionArg<ChatRoom> c = new HMRCompletionArg<>(requestId, completion);
            mCreateChatRoomCompletions.put(requestId, c);
        }
        ChatRoomNative.createRoom(requestId.getId(), chatRoomInfo);
    }

    /**
     * Pattern for plain HMRCompletion wrappers: a validation failure goes to
     * CompletionUtils.dispatchFailure before any native call, and the id is removed from
     * mRequestIdMap by hand because this wrapper does not report.
     */
    @Override
    public void dismissChatRoom(@NonNull ChatRoom chatRoom, @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        // The wrapper is built before validation so the failure path has something to dispatch to.
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mDismissChatRoomCompletions.put(requestId, c);
        }
        ChatRoomNative.dismissRoom(requestId.getId(), chatRoom);
    }

    /**
     * Adapts the Challenges.JoiningCompletion into an HMR.Completion, so the rest of the flow
     * handles it like any other completion; joinProps reaches the native call unchanged.
     */
    @Override
    public void join(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> joinProps, @NonNull Challenges.JoiningCompletion completion) {
        RequestId requestId = newRequestId();
        // onSuccess maps to onSucceed and onFailed to onFailure; the caller's object is captured
        // by the anonymous class.
        HMRCompletion c = new HMRCompletion(requestId, new HMR.Completion() {
            @Override
            public void onSuccess() {
                completion.onSucceed();
            }

            @Override
            public void onFailed(Error err) {
                completion.onFailure(err);
            }
        });
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mJoinRoomCompletions.put(requestId, c);
        }
        ChatRoomNative.joinRoom(requestId.getId(), chatRoom, joinProps);
    }

    /**
     * Same shape as dismissChatRoom; a valid request goes to ChatRoomNative.exitRoom.
     */
    @Override
    public void leave(@NonNull ChatRoom chatRoom, @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mLeaveRoomCompletions.put(requestId, c);
        }
        ChatRoomNative.exitRoom(requestId.getId(), chatRoom);
    }

    /**
     * Checks the member before the room, so a null member with a bad room fails with INVALID_UID.
     * Failure paths do not remove the id by hand: the createHMRCompletion wrapper removes it when
     * it reports the error.
     */
    @Override
    public void kick(@NonNull ChatRoom chatRoom, @NonNull User member, @Nullable Map<ChatRoomService.EKickInfo, String> extraInfo,
                     @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomKickMember");

        // A member id of 0 passes; only negative ids and a null member are rejected.
        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_UID));
            return;
        }

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (completion != null) {
            mKickCompletions.put(requestId, c);
        }
        ChatRoomNative.kick(requestId.getId(), chatRoom, member, extraInfo);
    }

    /**
     * Checks the room before the user, unlike kick: with both invalid, the error is
     * INVALID_ROOM_ID. The answer arrives as type 503 through mKickCompletions.
     */
    @Override
    public void kickUser(@NonNull ChatRoom chatRoom, @NonNull User user, Map<String, String> extraInfo, KickUserOptions options, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomKickUser");

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (user == null || user.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            return;
        }

        if (completion != null) {
            mKickCompletions.put(requestId, c);
        }
        ChatRoomNative.kickUser(requestId.getId(), chatRoom, user, extraInfo, options);
    }

    /**
     * Room first, then user; the stored wrapper goes to CHAT_ROOM_COMPLETIONS and reports as
     * HMRChatRoomSetUserRole when the 504 or 505 answer fires it.
     */
    @Override
    public void setUserRole(@NonNull ChatRoom chatRoom, @NonNull User user, @NonNull String role, RoleOptions options, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomSetUserRole");

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (user == null || user.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            return;
        }

        if (completion != null) {
            CHAT_ROOM_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.setUserRole(requestId.getId(), chatRoom, user, role);
    }

    /**
     * Same checks and shared map as setUserRole.
     */
    @Override
    public void deleteUserRole(@NonNull ChatRoom chatRoom, @NonNull User user, RoleOptions options, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomDeleteUserRole");

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (user == null || user.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            return;
        }

        if (completion != null) {
            CHAT_ROOM_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.deleteUserRole(requestId.getId(), chatRoom, user);
    }

    /**
     * Uses a plain wrapper, so each failure path removes the id by hand; the answer arrives as
     * type 561.
     */
    @Override
    public void fetchUserRole(@NonNull ChatRoom chatRoom, @NonNull User user, HMR.CompletionArg<String> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<String> c = new HMRCompletionArg<>(requestId, completion);

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (user == null || user.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            FETCH_USER_ROLE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.fetchUserRole(requestId.getId(), chatRoom, user);
    }

    /**
     * Only the room is checked; role is forwarded as given, and the answer comes back as type 518.
     */
    @Override
    public void fetchRoomUsersByRole(@NonNull ChatRoom chatRoom, String role, HMR.CompletionArg<Map<String, List<User>>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Map<String, List<User>>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchRoleMembersCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchRoomUsersByRole(requestId.getId(), chatRoom, role);
    }

    /**
     * Checks the member before the room and reports INVALID_OPERATED_UID for a bad member.
     */
    @Override
    public void addRole(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull String role, @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomAddRole");

        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            return;
        }

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (completion != null) {
            CHAT_ROOM_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.addRole(requestId.getId(), chatRoom, member, role);
    }

    /**
     * Mirror of addRole against ChatRoomNative.removeRole; both share CHAT_ROOM_COMPLETIONS.
     */
    @Override
    public void removeRole(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull String role, @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomRemoveRole");

        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            return;
        }

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (completion != null) {
            CHAT_ROOM_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.removeRole(requestId.getId(), chatRoom, member, role);
    }

    /**
     * offset and num reach the native call unchecked.
     */
    @Override
    public void fetchMembers(@NonNull ChatRoom chatRoom, int offset, int num, @NonNull HMR.CompletionArg<List<User>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<List<User>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchMembersCompletions.put(requestId, c);
        }
        // The native call takes num before offset, the reverse of this method's parameter order.
        ChatRoomNative.fetchMembers(requestId.getId(), chatRoom, num, offset);
    }

    /**
     * Shares mFetchRoleMembersCompletions with fetchRoomUsersByRole; the answer is type 507.
     */
    @Override
    public void fetchRoleMembers(@NonNull ChatRoom chatRoom, boolean online, @NonNull HMR.CompletionArg<Map<String, List<User>>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Map<String, List<User>>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchRoleMembersCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchRoleMembers(requestId.getId(), chatRoom, online);
    }

    /**
     * Answered by type 406, which carries the count.
     */
    @Override
    public void fetchMemberCount(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Integer> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Integer> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchMemberCountCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchMemberCount(requestId.getId(), chatRoom);
    }

    /**
     * Answered by type 403; the ChatRoomInfo is built from the returned property map.
     */
    @Override
    public void fetchBasicInfo(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<ChatRoomInfo> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<ChatRoomInfo> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchBasicInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchBasicInfo(requestId.getId(), chatRoom);
    }

    /**
     * keys is forwarded as given, including null; the answer is type 446.
     */
    @Override
    public void fetchRoomBasicAttributes(
            @NonNull ChatRoom chatRoom,
            Set<String> keys,
            HMR.CompletionArg<FetchRoomBasicAttributesResult> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<FetchRoomBasicAttributesResult> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }
        if (completion != null) {
            FETCH_ROOM_BASIC_ATTRIBUTES_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.fetchRoomBasicAttributes(requestId.getId(), chatRoom, keys);
    }

    /**
     * Uses a createHMRCompletion wrapper, so the failure path needs no manual removal; the answer
     * is type 404.
     */
    @Override
    public void changeBasicInfo(@NonNull ChatRoom chatRoom, @NonNull Map<ChatRoomInfo.BasicInfoType, String> propInfo, @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRChatRoomChangeBasicInfo");
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }

        if (completion != null) {
            mChangeBasicInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.changeBasicInfo(requestId.getId(), chatRoom, propInfo);
    }

    /**
     * Stores into the same map as changeBasicInfo and is resolved by the same 404 handler; options
     * is forwarded to the native call.
     */
    @Override
    public void updateRoomBasicAttributes(
            @NonNull ChatRoom chatRoom,
            @NonNull Map<String, String> attributes,
            RoomBasicAttributesOptions options,
            HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = createHMRCompletion(requestId, completion, "HMRUpdateRoomBasicAttributes");
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            return;
        }
        if (completion != null) {
            mChangeBasicInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.updateRoomBasicAttributes(requestId.getId(), chatRoom, attributes, options);
    }

    /**
     * keys may be null and is forwarded unchanged; the answer is type 441.
     */
    @Override
    public void fetchRoomExtraAttributes(@NonNull ChatRoom chatRoom,
                                         @Nullable Set<String> keys,
                                         @Nullable HMR.CompletionArg<ChatRoomExtraAttribute> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<ChatRoomExtraAttribute> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            FETCH_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.fetchRoomExtraAttributes(requestId.getId(), chatRoom, keys);
    }

    /**
     * The extra-attribute writes share one shape: room check, plain wrapper, manual id removal on
     * failure, then the native call with the options object.
     */
    @Override
    public void setRoomExtraAttributes(@NonNull ChatRoom chatRoom,
                                       @NonNull Map<String, String> attributes,
                                       @Nullable ChatRoomAttributeOptions options,
                                       @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            SET_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.setRoomExtraAttributes(requestId.getId(), chatRoom, attributes, options);
    }

    /**
     * Answered by type 443.
     */
    @Override
    public void updateRoomExtraAttributes(@NonNull ChatRoom chatRoom,
                                          @NonNull Map<String, String> attributes,
                                          @Nullable ChatRoomAttributeOptions options,
                                          @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            UPDATE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.updateRoomExtraAttributes(requestId.getId(), chatRoom, attributes, options);
    }

    /**
     * Answered by type 444.
     */
    @Override
    public void deleteRoomExtraAttributes(@NonNull ChatRoom chatRoom,
                                          @NonNull Set<String> keys,
                                          @Nullable ChatRoomAttributeOptions options,
                                          @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            DELETE_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.deleteRoomExtraAttributes(requestId.getId(), chatRoom, keys, options);
    }

    /**
     * Takes no keys or attributes; answered by type 445.
     */
    @Override
    public void clearRoomExtraAttributes(@NonNull ChatRoom chatRoom,
                                         @Nullable ChatRoomAttributeOptions options,
                                         @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            CLEAR_ROOM_EXTRA_ATTRIBUTE_COMPLETIONS.put(requestId, c);
        }
        ChatRoomNative.clearRoomExtraAttributes(requestId.getId(), chatRoom, options);
    }

    /**
     * Checks the member before the room; both failure paths remove the id by hand since this is a
     * plain wrapper.
     */
    @Override
    public void muteMember(@NonNull ChatRoom chatRoom, @NonNull User member, @Nullable String reason, @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            mRequestIdMap.remove(requestId.getId());
            return;
        }
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mMuteMemberCompletions.put(requestId, c);
        }
        ChatRoomNative.muteMember(requestId.getId(), chatRoom, member, reason);
    }

    /**
     * Same checks as muteMember, then ChatRoomNative.unMuteMember.
     */
    @Override
    public void unmuteMember(@NonNull ChatRoom chatRoom, @NonNull User member, @Nullable String reason, @NonNull HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);

        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_OPERATED_UID));
            mRequestIdMap.remove(requestId.getId());
            return;
        }
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mUnMuteMemberCompletions.put(requestId, c);
        }
        ChatRoomNative.unMuteMember(requestId.getId(), chatRoom, member, reason);
    }

    /**
     * Answered by type 510 with the muted user set.
     */
    @Override
    public void fetchMutedUsers(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Set<User>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Set<User>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchMuteUsersCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchMutedUsers(requestId.getId(), chatRoom);
    }

    /**
     * Checks the member first and uses INVALID_UID for it; answered by type 511.
     */
    @Override
    public void isMuted(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull HMR.CompletionArg<Boolean> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Boolean> c = new HMRCompletionArg<>(requestId, completion);
        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_UID));
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }
        if (completion != null) {
            mIsMutedCompletions.put(requestId, c);
        }
        ChatRoomNative.isMuted(requestId.getId(), chatRoom, member);
    }

    /**
     * Only the room is checked; answered by type 517.
     */
    @Override
    public void fetchOnlineUserInfoList(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Map<User, Map<String, String>>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Map<User, Map<String, String>>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchOnlineUserInfoListCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchOnlineUserInfoList(requestId.getId(), chatRoom);
    }

    /**
     * Checks the room, then every user; the first null or negative user fails the whole call. An
     * empty set passes the loop and is sent as is.
     */
    @Override
    public void batchFetchUserInfos(@NonNull ChatRoom chatRoom, @NonNull Set<User> users, @Nullable HMR.CompletionArg<Map<User, Map<String, String>>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Map<User, Map<String, String>>> c = new HMRCompletionArg<>(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        // Example: users {3, -1} fails with INVALID_UID without contacting the native side.
        for (User user : users) {
            if (user == null || user.getId() < 0) {
                CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_UID));
                mRequestIdMap.remove(requestId.getId());
                return;
            }
        }

        if (completion != null) {
            mBathFetchUserInfosCompletions.put(requestId, c);
        }
        ChatRoomNative.batchFetchUserInfos(requestId.getId(), chatRoom, users);
    }

    /**
     * Checks the member before the room; answered by type 515 with that user's map.
     */
    @Override
    public void fetchUserInfo(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull HMR.CompletionArg<Map<String, String>> completion) {
        RequestId requestId = newRequestId();
        HMRCompletionArg<Map<String, String>> c = new HMRCompletionArg<>(requestId, completion);
        if (member == null || member.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, INVALID_UID));
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mFetchUserInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchUserInfo(requestId.getId(), chatRoom, member);
    }

    /**
     * The infoMap is forwarded without checks; answered by type 512.
     */
    @Override
    public void setUserInfo(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> infoMap, @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mSetUserInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.setUserInfo(requestId.getId(), chatRoom, infoMap);
    }

    /**
     * keys is forwarded without checks; answered by type 513.
     */
    @Override
    public void deleteUserInfoByKeys(@NonNull ChatRoom chatRoom, @NonNull Set<String> keys, @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mDeleteUserInfoByKeysCompletions.put(requestId, c);
        }
        ChatRoomNative.deleteUserInfoByKeys(requestId.getId(), chatRoom, keys);

    }

    /**
     * Answered by type 514.
     */
    @Override
    public void addOrUpdateUserInfo(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> infoMap, @Nullable HMR.Completion completion) {
        RequestId requestId = newRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);

        Error error = validRoomId(chatRoom);
        if (error != null) {
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }

        if (completion != null) {
            mAddOrUpdateUserInfoCompletions.put(requestId, c);
        }
        ChatRoomNative.addOrUpdateUserInfo(requestId.getId(), chatRoom, infoMap);
    }

    /**
     * The only request method that logs a validation failure before dispatching it.
     */
    @Override
    public void fetchHistoryMessages(@NonNull ChatRoom chatRoom, @NonNull FetchingParams params, HMR.CompletionArg<FetchingResult> completion) {
        RequestId requestId = newRequestId();

        HMRCompletionArg<FetchingResult> c = new HMRCompletionArg<>(requestId, completion);

        Error error = validRoomId(chatRoom);
        // A null params overrides any room error, so with both wrong the caller sees the params
        // message.
        if (params == null) {
            error = new Error(ErrorEnum.INVALID_PARAMETER, "<params> should not be null");
        }

        if (error != null) {
            Log.e(TAG, Trace.method("fetchHistoryMessages").msg(error.toString()));
            CompletionUtils.dispatchFailure(c, error);
            mRequestIdMap.remove(requestId.getId());
            return;
        }
        if (completion != null) {
            mFetchHistoryMessagesCompletions.put(requestId, c);
        }
        ChatRoomNative.fetchHistoryMessages(requestId.getId(), chatRoom, params);
    }

    /**
     * Returns null for a valid room and a fresh INVALID_PARAMETER error for a null room or an id
     * outside MIN_ROOM_ID to MAX_ROOM_ID.
     */
    private static Error validRoomId(ChatRoom chatRoom) {
        if (chatRoom == null || chatRoom.getId() < MIN_ROOM_ID || chatRoom.getId() > MAX_ROOM_ID) {
            return new Error(ErrorEnum.INVALID_PARAMETER, INVALID_ROOM_ID);
        }
        return null;
    }

    /**
     * A null listener is ignored, but the call is still reported; adding a listener already
     * present has no effect.
     */
    @Override
    public void addListener(@NonNull ChatRoomListener listener) {
        if (listener != null) {
            synchronized (mRoomListeners) {
                mRoomListeners.add(listener);
            }
        }
        HMRContext.reportReturnCode("HMRAddChatRoomListener", HMRContext.getCurrentTime());
    }

    /**
     * Removing a listener that was never added changes nothing; the call is still reported.
     */
    @Override
    public void removeListener(@NonNull ChatRoomListener listener) {
        if (listener != null) {
            synchronized (mRoomListeners) {
                mRoomListeners.remove(listener);
            }
        }
        HMRContext.reportReturnCode("HMRRemoveChatRoomListener", HMRContext.getCurrentTime());
    }

    /**
     * Same rules as addListener, applied to the member listener set.
     */
    @Override
    public void addMemberListener(@NonNull ChatRoomService.MemberListener listener) {
        if (listener != null) {
            synchronized (mRoomMemberListeners) {
                mRoomMemberListeners.add(listener);
            }
        }
        HMRContext.reportReturnCode("HMRAddMemberListener", HMRContext.getCurrentTime());
    }

    /**
     * Same rules as removeListener for member listeners.
     */
    @Override
    public void removeMemberListener(@NonNull ChatRoomService.MemberListener listener) {
        if (listener != null) {
            synchronized (mRoomMemberListeners) {
                mRoomMemberListeners.remove(listener);
            }
        }
        HMRContext.reportReturnCode("HMRRemoveMemberListener", HMRContext.getCurrentTime());
    }

    /**
     * Wraps a caller completion so that firing it also reports under functionName and removes the
     * id from mRequestIdMap. Methods using it skip the manual removal on failure, and their
     * response handlers skip reportReturnCode. A null caller completion is tolerated.
     */
    private HMRCompletion createHMRCompletion(@NonNull RequestId requestId, HMR.Completion completion, String functionName) {
        return new HMRCompletion(requestId, new HMR.Completion() {
            @Override
            public void onSuccess() {
                if (completion != null) {
                    completion.onSuccess();
                }
                // Success always reports ErrorEnum.OK's code, whether or not a caller completion
                // exists.
                reportReturnCode(functionName, requestId.getId(), ErrorEnum.OK.getCode());
            }

            @Override
            public void onFailed(Error err) {
                if (completion != null) {
                    completion.onFailed(err);
                }
                // Failure reports the error's own code, so a validation error and a native failure
                // are both reported with the code they carry.
                reportReturnCode(functionName, requestId.getId(), err.code);
            }
        });
    }
}
