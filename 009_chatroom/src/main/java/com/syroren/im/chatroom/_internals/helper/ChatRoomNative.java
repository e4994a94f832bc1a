/*
 * Turns each chat-room call into one ChatRoomEvent and hands it to HummerNative.sdkProcess,
 * returning nothing to the caller. The event class chosen decides the wire layout: EventRoom for
 * header-only requests, EventUser, EventUserText and EventUserMap when a user is named, and
 * EventText, EventMap, EventKeys or EventUsers otherwise. Callers supply the request id
 * themselves, so uniqueness of ids is up to them. Maps keyed by an enum pass through byName first
 * so only string keys reach the event.
 */
package com.syroren.im.chatroom._internals.helper;

import static com.syroren.im.chatroom._internals.helper.ChatRoomEvent.*;

import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im.chatroom.ChatRoomInfo;
import com.syroren.im.chatroom.ChatRoomService;
import com.syroren.im.chatroom.model.attribute.ChatRoomAttributeOptions;
import com.syroren.im.chatroom.model.attribute.RoomBasicAttributesOptions;
import com.syroren.im.chatroom.model.kick.KickUserOptions;
import com.syroren.im.model.fetch.FetchingParams;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static entry points that wrap their arguments in a ChatRoomEvent and pass it to
 * HummerNative.sdkProcess. Replies come back as notifications 4xx-6xx carrying the same request id.
 */
public class ChatRoomNative {
    /**
     * Sends no request id, so nothing in this call lets a reply be matched to it.
     */
    public static void setRegion(String region) {
        HummerNative.sdkProcess(new EventSetRegion(region));
    }

    /**
     * info must be non-null because its four strings are read during marshalling.
     */
    public static void createRoom(long requestId, ChatRoomInfo info) {
        HummerNative.sdkProcess(new EventCreateRoom(requestId, info));
    }

    /**
     * Header-only request: request id and truncated room id.
     */
    public static void dismissRoom(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(DISMISS_ROOM, requestId, chatRoom));
    }

    /**
     * joinProps goes after the header as a string map.
     */
    public static void joinRoom(long requestId, ChatRoom chatRoom, Map<String, String> joinProps) {
        HummerNative.sdkProcess(new EventMap(JOIN_ROOM, requestId, chatRoom, joinProps));
    }

    public static void exitRoom(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(EXIT_ROOM, requestId, chatRoom));
    }

    /**
     * EKickInfo keys are turned into their names, e.g. Reason as "Reason", before the map is
     * pushed after the uid.
     */
    public static void kick(long requestId, ChatRoom chatRoom, User user,
                            Map<ChatRoomService.EKickInfo, String> extraInfo) {
        HummerNative.sdkProcess(new EventUserMap(KICK, requestId, chatRoom, user, byName(extraInfo)));
    }

    /**
     * extraInfo already has string keys, so it is sent without conversion.
     */
    public static void kickUser(long requestId, ChatRoom chatRoom, User user, Map<String, String> extraInfo,
                                KickUserOptions options) {
        HummerNative.sdkProcess(new EventUserMap(KICK_USER, requestId, chatRoom, user, extraInfo));
    }

    /**
     * Same layout as addRole and removeRole; only the event code differs.
     */
    public static void setUserRole(long requestId, ChatRoom chatRoom, User user, String role) {
        HummerNative.sdkProcess(new EventUserText(SET_USER_ROLE, requestId, chatRoom, user, role));
    }

    /**
     * Sends the uid alone after the header.
     */
    public static void deleteUserRole(long requestId, ChatRoom chatRoom, User user) {
        HummerNative.sdkProcess(new EventUser(DELETE_USER_ROLE, requestId, chatRoom, user));
    }

    public static void fetchUserRole(long requestId, ChatRoom chatRoom, User user) {
        HummerNative.sdkProcess(new EventUser(FETCH_USER_ROLE, requestId, chatRoom, user));
    }

    /**
     * The role goes out as text with no user attached.
     */
    public static void fetchRoomUsersByRole(long requestId, ChatRoom chatRoom, String role) {
        HummerNative.sdkProcess(new EventText(FETCH_ROOM_USERS_BY_ROLE, requestId, chatRoom, role));
    }

    public static void addRole(long requestId, ChatRoom chatRoom, User user, String role) {
        HummerNative.sdkProcess(new EventUserText(ADD_ROLE, requestId, chatRoom, user, role));
    }

    public static void removeRole(long requestId, ChatRoom chatRoom, User user, String role) {
        HummerNative.sdkProcess(new EventUserText(REMOVE_ROLE, requestId, chatRoom, user, role));
    }

    /**
     * Written as num then offset after the header.
     */
    public static void fetchMembers(long requestId, ChatRoom chatRoom, int num, int offset) {
        HummerNative.sdkProcess(new EventFetchMembers(requestId, chatRoom, num, offset));
    }

    /**
     * The flag is the only field after the header.
     */
    public static void fetchRoleMembers(long requestId, ChatRoom chatRoom, boolean online) {
        HummerNative.sdkProcess(new EventFetchRoleMembers(requestId, chatRoom, online));
    }

    public static void fetchMemberCount(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(FETCH_MEMBER_COUNT, requestId, chatRoom));
    }

    public static void fetchBasicInfo(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(FETCH_BASIC_INFO, requestId, chatRoom));
    }

    /**
     * A null keys set is sent as a count of 0.
     */
    public static void fetchRoomBasicAttributes(long requestId, ChatRoom chatRoom, Set<String> keys) {
        HummerNative.sdkProcess(new EventKeys(FETCH_ROOM_BASIC_ATTRIBUTES, requestId, chatRoom, keys));
    }

    /**
     * BasicInfoType keys become their constant names, matching the keys Name, Description,
     * Bulletin and AppExtra in the layout table.
     */
    public static void changeBasicInfo(long requestId, ChatRoom chatRoom,
                                       Map<ChatRoomInfo.BasicInfoType, String> propInfo) {
        HummerNative.sdkProcess(new EventMap(CHANGE_BASIC_INFO, requestId, chatRoom, byName(propInfo)));
    }

    public static void updateRoomBasicAttributes(long requestId, ChatRoom chatRoom, Map<String, String> attributes,
                                                 RoomBasicAttributesOptions options) {
        HummerNative.sdkProcess(new EventMap(UPDATE_ROOM_BASIC_ATTRIBUTES, requestId, chatRoom, attributes));
    }

    /**
     * Like the basic-attribute fetch but with its own event code.
     */
    public static void fetchRoomExtraAttributes(long requestId, ChatRoom chatRoom, Set<String> keys) {
        HummerNative.sdkProcess(new EventKeys(FETCH_ROOM_EXTRA_ATTRIBUTES, requestId, chatRoom, keys));
    }

    /**
     * Same layout as the update call, which uses a different code.
     */
    public static void setRoomExtraAttributes(long requestId, ChatRoom chatRoom, Map<String, String> attributes,
                                              ChatRoomAttributeOptions options) {
        HummerNative.sdkProcess(new EventMap(SET_ROOM_EXTRA_ATTRIBUTES, requestId, chatRoom, attributes));
    }

    public static void updateRoomExtraAttributes(long requestId, ChatRoom chatRoom, Map<String, String> attributes,
                                                 ChatRoomAttributeOptions options) {
        HummerNative.sdkProcess(new EventMap(UPDATE_ROOM_EXTRA_ATTRIBUTES, requestId, chatRoom, attributes));
    }

    /**
     * A null set is written as count 0, identical to an empty set.
     */
    public static void deleteRoomExtraAttributes(long requestId, ChatRoom chatRoom, Set<String> keys,
                                                 ChatRoomAttributeOptions options) {
        HummerNative.sdkProcess(new EventKeys(DELETE_ROOM_EXTRA_ATTRIBUTES, requestId, chatRoom, keys));
    }

    /**
     * Sends the header only, so no keys are named.
     */
    public static void clearRoomExtraAttributes(long requestId, ChatRoom chatRoom, ChatRoomAttributeOptions options) {
        HummerNative.sdkProcess(new EventRoom(CLEAR_ROOM_EXTRA_ATTRIBUTES, requestId, chatRoom));
    }

    /**
     * The reason text follows the uid; unMuteMember uses the same layout.
     */
    public static void muteMember(long requestId, ChatRoom chatRoom, User user, String reason) {
        HummerNative.sdkProcess(new EventUserText(MUTE_MEMBER, requestId, chatRoom, user, reason));
    }

    public static void unMuteMember(long requestId, ChatRoom chatRoom, User user, String reason) {
        HummerNative.sdkProcess(new EventUserText(UNMUTE_MEMBER, requestId, chatRoom, user, reason));
    }

    public static void fetchMutedUsers(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(FETCH_MUTED_USERS, requestId, chatRoom));
    }

    /**
     * Asks about one user by uid.
     */
    public static void isMuted(long requestId, ChatRoom chatRoom, User user) {
        HummerNative.sdkProcess(new EventUser(IS_MUTED, requestId, chatRoom, user));
    }

    public static void fetchOnlineUserInfoList(long requestId, ChatRoom chatRoom) {
        HummerNative.sdkProcess(new EventRoom(FETCH_ONLINE_USER_INFO_LIST, requestId, chatRoom));
    }

    /**
     * users must be non-null, since EventUsers reads its size without a check.
     */
    public static void batchFetchUserInfos(long requestId, ChatRoom chatRoom, Set<User> users) {
        HummerNative.sdkProcess(new EventUsers(BATCH_FETCH_USER_INFOS, requestId, chatRoom, users));
    }

    /**
     * Sends one uid, unlike batchFetchUserInfos, which sends a count and a list.
     */
    public static void fetchUserInfo(long requestId, ChatRoom chatRoom, User user) {
        HummerNative.sdkProcess(new EventUser(FETCH_USER_INFO, requestId, chatRoom, user));
    }

    public static void setUserInfo(long requestId, ChatRoom chatRoom, Map<String, String> infoMap) {
        HummerNative.sdkProcess(new EventMap(SET_USER_INFO, requestId, chatRoom, infoMap));
    }

    /**
     * Shares EventKeys with the attribute calls, so null keys are sent as count 0 here too.
     */
    public static void deleteUserInfoByKeys(long requestId, ChatRoom chatRoom, Set<String> keys) {
        HummerNative.sdkProcess(new EventKeys(DELETE_USER_INFO_BY_KEYS, requestId, chatRoom, keys));
    }

    public static void addOrUpdateUserInfo(long requestId, ChatRoom chatRoom, Map<String, String> infoMap) {
        HummerNative.sdkProcess(new EventMap(ADD_OR_UPDATE_USER_INFO, requestId, chatRoom, infoMap));
    }

    /**
     * params must be non-null; only its anchor timestamp and limit are read, and they are copied
     * now rather than at marshal time.
     */
    public static void fetchHistoryMessages(long requestId, ChatRoom chatRoom, FetchingParams params) {
        HummerNative.sdkProcess(new EventFetchHistoryMessages(requestId, chatRoom, params.getAnchorTs(),
                params.getLimit()));
    }

    /**
     * Enum keys go on the wire as their names, e.g. EKickInfo.Reason as "Reason".
     */
    private static Map<String, String> byName(Map<? extends Enum<?>, String> map) {
        // Null stays null, so the event receives the same null it would for a string-keyed map.
        if (map == null) {
            return null;
        }
        // A new HashMap leaves the entry order unspecified, so the pushed order may differ from
        // the input map's order; keys cannot collide because names within one enum type are
        // distinct.
        Map<String, String> names = new HashMap<>();
        for (Map.Entry<? extends Enum<?>, String> entry : map.entrySet()) {
            // name() is used rather than toString(), so an enum that overrides toString still
            // sends its declared constant name.
            names.put(entry.getKey().name(), entry.getValue());
        }
        return names;
    }
}
