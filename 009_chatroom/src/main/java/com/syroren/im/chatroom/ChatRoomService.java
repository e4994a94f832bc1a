/*
 * Declares the asynchronous chat room API. Each operation takes a ChatRoom, plus users, maps or
 * key sets, and reports its outcome through a Completion, or through a CompletionArg that carries
 * the fetched value, instead of returning it. The operations cover the room lifecycle, joining and
 * leaving, kicking, roles, member and mute queries, basic and extra room attributes, per-member
 * info and history. Events come back through ChatRoomListener and MemberListener instances
 * registered with the add and remove methods. Only join uses Challenges.JoiningCompletion, which
 * can ask for a password or challenge answer before it reports success or failure.
 */
package com.syroren.im.chatroom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.HMR.Completion;
import com.syroren.im.HMR.CompletionArg;
import com.syroren.im.chatroom.model.attribute.ChatRoomAttributeOptions;
import com.syroren.im.chatroom.model.attribute.ChatRoomExtraAttribute;
import com.syroren.im.chatroom.model.attribute.FetchRoomBasicAttributesResult;
import com.syroren.im.chatroom.model.attribute.RoomBasicAttributesOptions;
import com.syroren.im.chatroom.model.kick.KickOutType;
import com.syroren.im.chatroom.model.kick.KickUserOptions;
import com.syroren.im.chatroom.model.role.RoleOptions;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.fetch.FetchingParams;
import com.syroren.im.model.fetch.FetchingResult;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;
import com.syroren.im.model.kick.KickOff;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ChatRoomService {

    void setRegion(String region);

    /**
     * Keys of the optional kickInfo map passed to kick, each paired with a string value.
     */
    enum EKickInfo {
        Time,
        Reason
    }

    /**
     * The new room's ChatRoom id is available only once cb delivers it, and only the name in info
     * is required.
     */
    void createChatRoom(@NonNull ChatRoomInfo info, @NonNull CompletionArg<ChatRoom> cb);

    /**
     * cb may be null when the caller ignores the outcome. The matching event is
     * ChatRoomListener.onChatRoomDismissed, which also names the operator.
     */
    void dismissChatRoom(@NonNull ChatRoom room, @Nullable Completion cb);

    /**
     * appExtra is non-null, so pass an empty map when there is nothing to send. cb may get a
     * Password or AppChallenge to fill in before onSucceed or onFailure.
     */
    void join(
        @NonNull ChatRoom room,
        @NonNull Map<String, String> appExtra,
        @NonNull Challenges.JoiningCompletion cb
    );

    void leave(@NonNull ChatRoom room, @Nullable Completion cb);

    /**
     * Takes the keyed EKickInfo map and requires cb, while kickUser below takes a free-form
     * appExtra map and KickUserOptions and leaves those last three parameters unannotated.
     */
    void kick(
        @NonNull ChatRoom room,
        @NonNull User user,
        @Nullable Map<EKickInfo, String> kickInfo,
        @NonNull Completion cb
    );

    void kickUser(
        @NonNull ChatRoom room,
        @NonNull User user,
        Map<String, String> appExtra,
        KickUserOptions options,
        Completion completion
    );

    /**
     * role is any string, and Roles.Owner and Roles.Admin hold the two predefined names. The
     * matching event is MemberListener.onUserRoleSet.
     */
    void setUserRole(
        @NonNull ChatRoom room,
        @NonNull User user,
        @NonNull String role,
        RoleOptions options,
        Completion cb
    );

    /**
     * Unlike the deprecated removeRole, takes no role name. The matching event is
     * MemberListener.onUserRoleDeleted.
     */
    void deleteUserRole(
        @NonNull ChatRoom room,
        @NonNull User user,
        RoleOptions options,
        Completion cb
    );

    void fetchUserRole(
        @NonNull ChatRoom room,
        @NonNull User user,
        CompletionArg<String> cb
    );

    /**
     * The result maps role names to user lists, the same shape the deprecated fetchRoleMembers
     * delivers.
     */
    void fetchRoomUsersByRole(
        @NonNull ChatRoom room,
        String role,
        CompletionArg<Map<String, List<User>>> cb
    );

    /**
     * @deprecated please use [setUserRole] instead
     */
    @Deprecated
    void addRole(
        @NonNull ChatRoom room,
        @NonNull User user,
        @NonNull String role,
        @NonNull Completion cb
    );

    /**
     * @deprecated please use [deleteUserRole] instead
     */
    @Deprecated
    void removeRole(
        @NonNull ChatRoom room,
        @NonNull User user,
        @NonNull String role,
        @NonNull Completion cb
    );

    /**
     * Fetches members of the chat room, paged by [offset] and [count].
     */
    void fetchMembers(@NonNull ChatRoom room, int offset, int count, @NonNull CompletionArg<List<User>> completion);

    @Deprecated
    void fetchRoleMembers(@NonNull ChatRoom room, boolean includeMembers, @NonNull CompletionArg<Map<String, List<User>>> cb);

    /**
     * Gives a single reading, and MemberListener.onMemberCountChanged reports later counts.
     */
    void fetchMemberCount(@NonNull ChatRoom room, @NonNull CompletionArg<Integer> cb);

    /**
     * @deprecated use [fetchRoomBasicAttributes] instead
     */
    @Deprecated
    void fetchBasicInfo(@NonNull ChatRoom room, @NonNull CompletionArg<ChatRoomInfo> cb);

    /**
     * fetch attribution of chat room: name, description and bulletin.
     */
    void fetchRoomBasicAttributes(@NonNull ChatRoom room, Set<String> keys, CompletionArg<FetchRoomBasicAttributesResult> cb);

    /**
     * @deprecated use [updateRoomBasicAttributes] instead
     */
    @Deprecated
    void changeBasicInfo(@NonNull ChatRoom room, @NonNull Map<ChatRoomInfo.BasicInfoType, String> infoType, @NonNull Completion cb);

    /**
     * modify basic info: name, description and bulletin.
     */
    void updateRoomBasicAttributes(
        @NonNull ChatRoom room,
        @NonNull Map<String, String> attributes,
        RoomBasicAttributesOptions options,
        Completion completion
    );

    /**
     * Each of the four extra-attribute writes (set, update, delete, clear) has a matching
     * ChatRoomListener event carrying attributes, operator and a long timestamp. options and
     * completion may be null.
     */
    void setRoomExtraAttributes(
        @NonNull ChatRoom room,
        @NonNull Map<String, String> attributes,
        @Nullable ChatRoomAttributeOptions options,
        @Nullable Completion completion
    );

    void updateRoomExtraAttributes(
        @NonNull ChatRoom room,
        @NonNull Map<String, String> attributes,
        @Nullable ChatRoomAttributeOptions options,
        @Nullable Completion completion
    );

    /**
     * Takes only key names, while set and update take key-value maps. The Deleted event still
     * reports a Map<String, String>.
     */
    void deleteRoomExtraAttributes(
        @NonNull ChatRoom room,
        @NonNull Set<String> keys,
        @Nullable ChatRoomAttributeOptions options,
        @Nullable Completion completion
    );

    /**
     * Takes no keys at all.
     */
    void clearRoomExtraAttributes(
        @NonNull ChatRoom room,
        @Nullable ChatRoomAttributeOptions options,
        @Nullable Completion completion
    );

    /**
     * keys is nullable, and the result arrives as one ChatRoomExtraAttribute.
     */
    void fetchRoomExtraAttributes(
        @NonNull ChatRoom room,
        @Nullable Set<String> keys,
        @Nullable CompletionArg<ChatRoomExtraAttribute> completion
    );

    /**
     * Acts on one target with a single nullable appExtra string, while onMemberMuted reports a Set
     * of users.
     */
    void muteMember(
        @NonNull ChatRoom room,
        @NonNull User target,
        @Nullable String appExtra,
        @NonNull Completion cb
    );

    void unmuteMember(
        @NonNull ChatRoom room,
        @NonNull User target,
        @Nullable String appExtra,
        @NonNull Completion cb
    );

    /**
     * Returns the muted users as a Set, and isMuted below answers for one user.
     */
    void fetchMutedUsers(@NonNull ChatRoom room, @NonNull CompletionArg<Set<User>> cb);

    void isMuted(@NonNull ChatRoom room, @NonNull User user, @NonNull CompletionArg<Boolean> cb);

    /**
     * Maps each online user to their key-value info, the same shape as batchFetchUserInfos.
     * fetchUserInfo returns only the inner map for one user.
     */
    void fetchOnlineUserInfoList(@NonNull ChatRoom room, @NonNull CompletionArg<Map<User, Map<String, String>>> cb);

    void batchFetchUserInfos(
        @NonNull ChatRoom room,
        @NonNull Set<User> userSet,
        @Nullable CompletionArg<Map<User, Map<String, String>>> cb
    );

    void fetchUserInfo(
        @NonNull ChatRoom room,
        @NonNull User userSet,
        @NonNull CompletionArg<Map<String, String>> cb
    );

    /**
     * These three writes take no User, unlike the info fetches. Their events onUserInfoSet,
     * onUserInfoDeleted and onUserInfoAddedOrUpdated report the operator with a map.
     */
    void setUserInfo(@NonNull ChatRoom room, @NonNull Map<String, String> info, @Nullable Completion cb);

    void deleteUserInfoByKeys(@NonNull ChatRoom room, @NonNull Set<String> key, @Nullable Completion cb);

    void addOrUpdateUserInfo(@NonNull ChatRoom room, @NonNull Map<String, String> info, @Nullable Completion cb);

    /**
     * Uses the shared FetchingParams and FetchingResult types rather than types specific to rooms.
     */
    void fetchHistoryMessages(@NonNull ChatRoom room, @NonNull FetchingParams params, CompletionArg<FetchingResult> cb);

    /**
     * Room-wide events go to ChatRoomListener. Membership, role, kick, mute and member-info events
     * go to MemberListener, and each type has its own add and remove pair.
     */
    void addListener(@NonNull ChatRoomListener listener);
    void removeListener(@NonNull ChatRoomListener listener);
    void addMemberListener(@NonNull MemberListener listener);
    void removeMemberListener(@NonNull MemberListener listener);

    /**
     * Predefined role-name strings, usable wherever a role String is taken, such as setUserRole.
     */
    final class Roles {
        public static final String Owner = "owner";

        public static final String Admin = "admin";
    }

    /**
     * The content based chat room signal message model
     */
    final class Signal extends Content {

        public static Signal unicast(@NonNull User user, @NonNull String content) {
            return new Signal(user, content);
        }

        /**
         * broadcast leaves user null, so code reading a Signal can tell the two kinds apart by
         * checking user for null.
         */
        public static Signal broadcast(@NonNull String content) {
            return new Signal(null, content);
        }

        /**
         * Private, so a Signal can only be built through unicast or broadcast.
         */
        private Signal(User user, @NonNull String content) {
            this.user = user;
            this.content = content;
        }

        public final User user;
        public final String content;

        @Override
        public String toString() {
            // Prints only content and leaves out the target user, so a unicast and a broadcast
            // with the same text print alike.
            return "ChatRoom.Signal{" + content + "}";
        }
    }

    /**
     * No method has a default body, so an implementation must override every one, the deprecated
     * ones included.
     */
    interface MemberListener {

        void onMemberJoined(@NonNull ChatRoom room, @NonNull List<User> memberList);

        /**
         * @deprecated use [onChatRoomMemberLeave] instead
         */
        @Deprecated
        void onMemberLeaved(
            @NonNull ChatRoom room,
            @NonNull List<User> memberList,
            int reason,
            @NonNull String extra
        );

        /**
         * It's triggered when [memberList] leave this [room].
         */
        void onChatRoomMemberLeave(@NonNull ChatRoom room, @NonNull List<User> memberList);

        /**
         * Carries only the room, with no user list.
         */
        void onChatRoomMemberOffline(@NonNull ChatRoom room);

        /**
         * real-time changed the member count of room
         */
        void onMemberCountChanged(@NonNull ChatRoom room, int memberCount);

        /**
         * @deprecated callback of [onUserRoleSet] instead
         */
        @Deprecated
        void onRoleAdded(
            @NonNull ChatRoom room,
            @NonNull String roleName,
            @NonNull User operator,
            @NonNull User user
        );

        /**
         * @deprecated callback of [onUserRoleDeleted] instead
         */
        @Deprecated
        void onRoleRemoved(
            @NonNull ChatRoom room,
            @NonNull String roleName,
            @NonNull User operator,
            @NonNull User user
        );

        /**
         * Takes the same parameters as the deprecated onRoleAdded.
         */
        void onUserRoleSet(
            @NonNull ChatRoom room,
            @NonNull String roleName,
            @NonNull User operator,
            @NonNull User user
        );

        void onUserRoleDeleted(
            @NonNull ChatRoom room,
            @NonNull String roleName,
            @NonNull User operator,
            @NonNull User user
        );

        /**
         * Unlike the deprecated onMemberKicked overloads, carries no member list. A KickOutType
         * and an appExtra map describe the kick.
         */
        void onUserKicked(
            @NonNull ChatRoom room,
            @NonNull User operator,
            @NonNull KickOutType type,
            @NonNull Map<String, String> appExtra
        );

        /**
         * @deprecated use [onUserKicked] instead
         * */
        @Deprecated
        void onMemberKicked(
            @NonNull ChatRoom room,
            @NonNull User operator,
            @NonNull List<User> memberList,
            @NonNull KickOff kickOff
        );

        /**
         * The two overloads differ only in their last parameter, KickOff or String, and
         * implementers must override both.
         */
        @Deprecated
        void onMemberKicked(
            @NonNull ChatRoom room,
            @NonNull User operator,
            @NonNull List<User> memberList,
            @NonNull String extra
        );

        /**
         * members is a Set, so a user appears at most once per event, and extra may be null.
         */
        void onMemberMuted(
            @NonNull ChatRoom room,
            @NonNull User operator,
            @NonNull Set<User> members,
            @Nullable String extra
        );

        void onMemberUnmuted(
            @NonNull ChatRoom room,
            @NonNull User operator,
            @NonNull Set<User> members,
            @Nullable String extra
        );

        /**
         * All three events share one shape: room, operator and the info map involved.
         */
        void onUserInfoSet(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> info);
        void onUserInfoAddedOrUpdated(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> info);
        void onUserInfoDeleted(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> info);
    }

    interface ChatRoomListener {
        void onChatRoomDismissed(@NonNull ChatRoom room, @NonNull User operator);

        /**
         * Keyed by BasicInfoType, whereas onRoomBasicAttributesUpdated uses String keys and also
         * gives the operator and a timestamp.
         */
        @Deprecated
        void onBasicInfoChanged(@NonNull ChatRoom room, @NonNull Map<ChatRoomInfo.BasicInfoType, String> infoType);

        void onRoomExtraAttributesSet(
            @NonNull ChatRoom room,
            @NonNull Map<String, String> attributes,
            @NonNull User operator,
            long timestamp
        );

        void onRoomExtraAttributesUpdated(
            @NonNull ChatRoom room,
            @NonNull Map<String, String> attributes,
            @NonNull User operator,
            long timestamp
        );

        void onRoomExtraAttributesDeleted(
            @NonNull ChatRoom room,
            @NonNull Map<String, String> attributes,
            @NonNull User operator,
            long timestamp
        );

        /**
         * Still receives an attributes map, even though clearRoomExtraAttributes takes no keys.
         */
        void onRoomExtraAttributesCleared(
            @NonNull ChatRoom room,
            @NonNull Map<String, String> attributes,
            @NonNull User operator,
            long timestamp
        );

        void onRoomBasicAttributesUpdated(
            @NonNull ChatRoom room,
            @NonNull Map<String, String> attributes,
            @NonNull User operator,
            long timestamp
        );
    }
}
