/*
 * Holds decoded chat-room messages as value objects in two families. Replies extend
 * BaseCallbackInfo and carry the request id, result code and description. Pushes extend
 * OnRoomEvent and start from the room they concern. Each constructor takes its fields in the order
 * the decoder pops them and turns raw ids into ChatRoom and User objects, so consumers read typed
 * getters instead of bare longs. Maps, lists and sets passed in are kept by reference, so later
 * changes to them show through the getters; beyond that, instances share no state and need no call
 * order after construction.
 */
package com.syroren.im.chatroom._internals.helper;

import com.syroren.im.chatroom.model.attribute.ChatRoomExtraAttribute;
import com.syroren.im.chatroom.model.attribute.FetchRoomBasicAttributesResult;
import com.syroren.im.chatroom.model.kick.KickOutType;
import com.syroren.im.model.fetch.FetchingResult;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decoded chat-room notifications (4xx-6xx). ChatRoomServiceImpl pops the fields and passes them
 * to these constructors in wire order; results start with request id, code and description.
 */
public class ChatRoomNotification {

    /**
     * Common head of every reply: subclasses call this constructor first and then add their
     * payload, if any.
     */
    public static class BaseCallbackInfo {
        public final long requestId;
        private final int code;
        private final String desc;

        public BaseCallbackInfo(long requestId, int code, String desc) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
        }

        public long getRequestId() {
            return requestId;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static class OnCreateChatRoom extends BaseCallbackInfo {
        private final ChatRoom chatRoom;

        /**
         * The room id stays a long while it is wrapped as a ChatRoom, which matters because
         * created room ids can exceed Integer.MAX_VALUE.
         */
        public OnCreateChatRoom(long requestId, int code, String desc, long roomId) {
            super(requestId, code, desc);
            chatRoom = new ChatRoom(roomId);
        }

        public ChatRoom getChatRoom() {
            return chatRoom;
        }
    }

    public static class OnJoinRoom extends BaseCallbackInfo {
        public OnJoinRoom(long requestId, int code, String desc, long roomId, Map<String, String> props) {
            super(requestId, code, desc);
        }
    }

    public static class OnLeaveRoom extends BaseCallbackInfo {
        public OnLeaveRoom(long requestId, int code, String desc, long roomId) {
            super(requestId, code, desc);
        }
    }

    public static class OnFetchUserRole extends BaseCallbackInfo {
        /**
         * The role name as sent for one user; OnFetchRoleMembers carries the reverse view, from
         * role to users.
         */
        private final String role;

        public OnFetchUserRole(long requestId, int code, String desc, long roomId, String role) {
            super(requestId, code, desc);
            this.role = role;
        }

        public String getRole() {
            return role;
        }
    }

    public static class OnFetchMembers extends BaseCallbackInfo {
        private final List<User> users = new ArrayList<>();

        public OnFetchMembers(long requestId, int code, String desc, long roomId, Set<Long> uids) {
            super(requestId, code, desc);
            // Converts each uid into a User in the set's iteration order, so the list order is
            // only as stable as the Set the decoder built; an empty set gives an empty list.
            for (Long uid : uids) {
                users.add(new User(uid));
            }
        }

        public List<User> getUsers() {
            return users;
        }
    }

    public static class OnFetchRoleMembers extends BaseCallbackInfo {
        /**
         * Maps each role name to its holders, for example admin to a list holding user 12.
         */
        private final Map<String, List<User>> users;

        public OnFetchRoleMembers(long requestId, int code, String desc, long roomId,
                                  Map<String, List<User>> users) {
            super(requestId, code, desc);
            this.users = users;
        }

        public Map<String, List<User>> getUsers() {
            return users;
        }
    }

    public static class OnFetchMemberCount extends BaseCallbackInfo {
        private final int count;

        public OnFetchMemberCount(long requestId, int code, String desc, long roomId, int count) {
            super(requestId, code, desc);
            this.count = count;
        }

        /**
         * Autoboxes the stored int, so the result is never null.
         */
        public Integer getCount() {
            return count;
        }
    }

    /**
     * Replies 403 and 404: the room's basic properties (keys Name, Description, Bulletin, AppExtra).
     */
    public static class OnRoomProps extends BaseCallbackInfo {
        private final Map<String, String> props;

        public OnRoomProps(long requestId, int code, String desc, long roomId, Map<String, String> props) {
            super(requestId, code, desc);
            this.props = props;
        }

        public Map<String, String> getProps() {
            return props;
        }
    }

    public static class OnFetchMutedUsers extends BaseCallbackInfo {
        private final Set<User> users = new HashSet<>();

        public OnFetchMutedUsers(long requestId, int code, String desc, long roomId, Set<Long> uids) {
            super(requestId, code, desc);
            // Unlike OnFetchMembers, this collects into a HashSet, so getUsers has no defined
            // order.
            for (Long uid : uids) {
                users.add(new User(uid));
            }
        }

        public Set<User> getUsers() {
            return users;
        }
    }

    public static class OnIsMuted extends BaseCallbackInfo {
        private final boolean muted;

        public OnIsMuted(long requestId, int code, String desc, long roomId, boolean muted) {
            super(requestId, code, desc);
            this.muted = muted;
        }

        /**
         * Autoboxes the stored flag, so the result is never null.
         */
        public Boolean getMuted() {
            return muted;
        }
    }

    /**
     * Replies 516 and 517: each user's info map.
     */
    public static class OnUserInfoList extends BaseCallbackInfo {
        /**
         * Keyed by User, with one inner map of info keys to values per user.
         */
        private final Map<User, Map<String, String>> userInfoMap;

        public OnUserInfoList(long requestId, int code, String desc, long roomId,
                              Map<User, Map<String, String>> userInfoMap) {
            super(requestId, code, desc);
            this.userInfoMap = userInfoMap;
        }

        public Map<User, Map<String, String>> getUserInfoMap() {
            return userInfoMap;
        }
    }

    public static class OnFetchUserInfo extends BaseCallbackInfo {
        /**
         * A single user's info, keys to values; unlike OnUserInfoList there is no User key, so the
         * caller must already know whom it asked about.
         */
        private final Map<String, String> userInfoMap;

        public OnFetchUserInfo(long requestId, int code, String desc, long roomId,
                               Map<String, String> userInfoMap) {
            super(requestId, code, desc);
            this.userInfoMap = userInfoMap;
        }

        public Map<String, String> getUserInfoMap() {
            return userInfoMap;
        }
    }

    public static class OnFetchHistoryMessages extends BaseCallbackInfo {
        private final FetchingResult fetchingResult;

        /**
         * Takes no room id, unlike the other replies; the page is built by the caller and stored
         * as is.
         */
        public OnFetchHistoryMessages(long requestId, int code, String desc, FetchingResult fetchingResult) {
            super(requestId, code, desc);
            this.fetchingResult = fetchingResult;
        }

        public FetchingResult getFetchingResult() {
            return fetchingResult;
        }
    }

    public static class OnFetchRoomBasicAttributesResult extends BaseCallbackInfo {
        private final FetchRoomBasicAttributesResult result;

        public OnFetchRoomBasicAttributesResult(long requestId, int code, String desc, long roomId,
                                                Map<String, String> attributes, long uid, long ts) {
            super(requestId, code, desc);
            // Bundles the attributes with the last editor's uid and timestamp into one object,
            // which turns the uid into a User.
            result = new FetchRoomBasicAttributesResult(attributes, uid, ts);
        }

        public FetchRoomBasicAttributesResult getResult() {
            return result;
        }
    }

    public static class OnFetchRoomExtraAttributesResult extends BaseCallbackInfo {
        private final ChatRoomExtraAttribute chatRoomExtraAttribute;

        public OnFetchRoomExtraAttributesResult(long requestId, int code, String desc, long roomId,
                                                Map<String, String> attributes, long uid, long ts) {
            super(requestId, code, desc);
            // Same shape as the basic-attribute reply, but the result is wrapped into
            // ChatRoomExtraAttribute.
            chatRoomExtraAttribute = new ChatRoomExtraAttribute(attributes, uid, ts);
        }

        public ChatRoomExtraAttribute getChatRoomExtraAttribute() {
            return chatRoomExtraAttribute;
        }
    }

    public static class OnSetRoomExtraAttributesResult extends BaseCallbackInfo {
        public OnSetRoomExtraAttributesResult(long requestId, int code, String desc, long roomId,
                                              Map<String, String> attributes) {
            super(requestId, code, desc);
        }
    }

    public static class OnUpdateRoomExtraAttributesResult extends BaseCallbackInfo {
        public OnUpdateRoomExtraAttributesResult(long requestId, int code, String desc, long roomId,
                                                 Map<String, String> attributes) {
            super(requestId, code, desc);
        }
    }

    public static class OnDeleteRoomExtraAttributesResult extends BaseCallbackInfo {
        public OnDeleteRoomExtraAttributesResult(long requestId, int code, String desc, long roomId,
                                                 Set<String> keys) {
            super(requestId, code, desc);
        }
    }

    public static class OnClearRoomExtraAttributesResult extends BaseCallbackInfo {
        public OnClearRoomExtraAttributesResult(long requestId, int code, String desc, long roomId) {
            super(requestId, code, desc);
        }
    }

    /**
     * Pushes: the room they concern comes first.
     */
    public static class OnRoomEvent {
        /**
         * Built once from the pushed room id; every subclass exposes the same ChatRoom through
         * getChatRoom.
         */
        private final ChatRoom chatRoom;

        /**
         * Package-private, so only code in this package can build a bare OnRoomEvent; the public
         * subclass constructors reach it through super.
         */
        OnRoomEvent(long roomId) {
            chatRoom = new ChatRoom(roomId);
        }

        public ChatRoom getChatRoom() {
            return chatRoom;
        }
    }

    /**
     * Pushes 409 (dismissed) and 410: operator, properties and time of the change.
     */
    public static class OnBasicInfoChanged extends OnRoomEvent {
        private final User user;
        private final Map<String, String> props;
        private final long latestUpdateTs;

        /**
         * Parameter order is uid, props, ts, while OnRoomExtraAttributesChanged takes its map
         * before the uid, so the two pushes are not decoded in the same sequence.
         */
        public OnBasicInfoChanged(long roomId, long uid, Map<String, String> props, long latestUpdateTs) {
            super(roomId);
            user = new User(uid);
            this.props = props;
            this.latestUpdateTs = latestUpdateTs;
        }

        public User getUser() {
            return user;
        }

        public Map<String, String> getProps() {
            return props;
        }

        public long getLatestUpdateTs() {
            return latestUpdateTs;
        }
    }

    /**
     * Pushes 412-415: the attributes concerned, then operator uid and time of the change.
     */
    public static class OnRoomExtraAttributesChanged extends OnRoomEvent {
        private final Map<String, String> attributes;
        private final User user;
        private final long latestUpdateTs;

        public OnRoomExtraAttributesChanged(long roomId, Map<String, String> attributes, long uid,
                                            long latestUpdateTs) {
            super(roomId);
            this.attributes = attributes;
            user = new User(uid);
            this.latestUpdateTs = latestUpdateTs;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public User getUser() {
            return user;
        }

        public long getLatestUpdateTs() {
            return latestUpdateTs;
        }
    }

    /**
     * Pushes 519-521: members joined, went offline or left.
     */
    public static class OnMemberJoined extends OnRoomEvent {
        private final List<User> members;

        public OnMemberJoined(long roomId, List<User> members) {
            super(roomId);
            this.members = members;
        }

        public List<User> getMembers() {
            return members;
        }
    }

    public static class OnMemberCountChanged extends OnRoomEvent {
        /**
         * A total after the change, not a delta: as members come and go, listeners see counts such
         * as 1, 2, 1, 0.
         */
        private final int count;

        public OnMemberCountChanged(long roomId, int count) {
            super(roomId);
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Takes the operator and the members as ready-made User objects and keeps kickType as the raw
     * wire int; getKickType returns that int without any range check.
     */
    public static class OnMemberKicked extends OnRoomEvent {
        private final User user;
        private final List<User> users;
        private final String reason;
        private final int kickType;

        public OnMemberKicked(long roomId, User user, List<User> users, String reason, int kickType) {
            super(roomId);
            this.user = user;
            this.users = users;
            this.reason = reason;
            this.kickType = kickType;
        }

        public User getUser() {
            return user;
        }

        public List<User> getUsers() {
            return users;
        }

        public String getReason() {
            return reason;
        }

        public int getKickType() {
            return kickType;
        }
    }

    public static class OnUserKicked extends OnRoomEvent {
        private final User user;
        private final int kickOutType;
        private final Map<String, String> extraInfo;

        /**
         * Stores the raw kick type; conversion happens on each call to getKickOutType, so a bad
         * value surfaces there rather than at construction.
         */
        public OnUserKicked(long roomId, User user, int kickOutType, Map<String, String> extraInfo) {
            super(roomId);
            this.user = user;
            this.kickOutType = kickOutType;
            this.extraInfo = extraInfo;
        }

        public User getUser() {
            return user;
        }

        /**
         * The wire value is the KickOutType ordinal.
         */
        public KickOutType getKickOutType() {
            // With two KickOutType constants, 0 gives KICKED_BY_OPERATOR and 1 gives
            // KICKED_BY_SERVER; any other value, negative ones included, throws
            // ArrayIndexOutOfBoundsException.
            return KickOutType.values()[kickOutType];
        }

        public Map<String, String> getExtraInfo() {
            return extraInfo;
        }
    }

    /**
     * Pushes 524 and 525: the admin (operator) set or removed the role of the fellow (target).
     */
    public static class OnRoleAdded extends OnRoomEvent {
        private final String role;
        private final User admin;
        private final User fellow;

        /**
         * admin and fellow are both plain longs, so swapping them at the call site still compiles
         * and silently reverses operator and target.
         */
        public OnRoleAdded(long roomId, String role, long admin, long fellow) {
            super(roomId);
            this.role = role;
            this.admin = new User(admin);
            this.fellow = new User(fellow);
        }

        public String getRole() {
            return role;
        }

        public User getAdmin() {
            return admin;
        }

        public User getFellow() {
            return fellow;
        }
    }

    /**
     * Pushes 526 and 527: members muted or unmuted.
     */
    public static class OnMemberMuted extends OnRoomEvent {
        private final User operatorUser;
        private final Set<User> members;
        private final String reason;

        /**
         * The operator and the muted set arrive as User objects already, unlike the uid-taking
         * pushes above.
         */
        public OnMemberMuted(long roomId, User operatorUser, Set<User> members, String reason) {
            super(roomId);
            this.operatorUser = operatorUser;
            this.members = members;
            this.reason = reason;
        }

        public User getOperatorUser() {
            return operatorUser;
        }

        public Set<User> getMembers() {
            return members;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Pushes 528-530: a user's info was set, deleted or added/updated.
     */
    public static class OnUserInfoSet extends OnRoomEvent {
        private final User user;
        private final Map<String, String> infoMap;

        public OnUserInfoSet(long roomId, long uid, Map<String, String> infoMap) {
            super(roomId);
            // One class serves set, delete and add-or-update pushes; only the uid is converted.
            user = new User(uid);
            this.infoMap = infoMap;
        }

        public User getUser() {
            return user;
        }

        public Map<String, String> getInfoMap() {
            return infoMap;
        }
    }
}
