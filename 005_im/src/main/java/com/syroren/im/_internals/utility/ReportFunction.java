/*
 * Holds the string names of public API calls, one constant per call, each value starting with
 * "HMR". The values fall into groups: initialisation, open, close and token handling; connection
 * state and service lookup; chat rooms; channels; messages; chats and the local message store;
 * blacklists; and logging.
 */
package com.syroren.im._internals.utility;

// 包含所有上报到后台的函数名
public class ReportFunction {

    /**
     * Field names are only handles and do not always match their values; any caller uses the value
     * string, so editing a value changes the emitted name while renaming a field does not.
     */
    public static final String initWithTokenProvider = "HMRInitWithTokenProvider";
    public static final String init = "HMRInit";
    public static final String open = "HMROpen";
    public static final String openWithTokenProvider = "HMROpenWithTokenProvider";
    public static final String openWithToken = "HMROpenWithToken";
    public static final String openWithByteToken = "HMROpenWithByteToken";
    public static final String close = "HMRClose";
    public static final String refreshToken = "HMRRefreshToken";
    public static final String refreshTokenWithCompletion = "HMRRefreshTokenWithCompletion";
    /**
     * These values end in "1" without "WithCompletion", which keeps them distinct from
     * refreshTokenWithCompletion above; the next line does the same for byte tokens.
     */
    public static final String refreshToken1WithCompletion = "HMRRefreshToken1";
    public static final String refreshByteToken1WithCompletion = "HMRRefreshByteToken1";
    public static final String addTokenInvalidListener = "HMRAddTokenInvalidListener";
    public static final String removeTokenInvalidListener = "HMRRemoveTokenInvalidListener";
    /**
     * The HMR_ prefix keeps these core state-listener fields apart from addStateListener and
     * removeStateListener further down, whose values name message state listeners.
     */
    public static final String HMR_addStateListener = "HMRAddStateListener";
    public static final String HMR_removeStateListener = "HMRRemoveStateListener";
    public static final String addHummerListener = "HMRAddHummerListener";
    public static final String removeHummerListener = "HMRRemoveHummerListener";
    public static final String getVersion = "HMRGetVersion";
    /**
     * HMR_getState yields "HMRGetState", while the field getState a few lines down yields
     * "HMRGetChannelState".
     */
    public static final String HMR_getState = "HMRGetState";
    public static final String getConnectionState = "HMRGetConnectionState";
    public static final String getService = "HMRGetService";
    public static final String SEND_P2P_MESSAGE = "HMRSendP2PMessage";
    public static final String FETCH_USER_ONLINE_STATUS = "HMRFetchUserOnlineStatus";
    /**
     * Channel state names, despite the unprefixed field names.
     */
    public static final String getState = "HMRGetChannelState";
    public static final String addChannelStateListener = "HMRAddChannelStateListener";
    public static final String removeChannelStateListener = "HMRRemoveChannelStateListener";
    /**
     * From here to UPDATE_ROOM_BASIC_ATTRIBUTES the values name chat room operations, several
     * under short field names such as join, leave and kick.
     */
    public static final String setRegion = "HMRSetChatRoomRegion";
    public static final String createChatRoom = "HMRCreateChatRoomWithInfo";
    public static final String dismissChatRoom = "HMRDismissChatRoom";
    public static final String fetchBasicInfo = "HMRChatRoomFetchBasicInfo";
    public static final String fetchMemberCount = "HMRChatRoomFetchMemberCount";
    public static final String changeBasicInfo = "HMRChatRoomChangeBasicInfo";
    public static final String addListener = "HMRAddChatRoomListener";
    public static final String removeListener = "HMRRemoveChatRoomListener";
    public static final String FETCH_ROOM_EXTRA_ATTRIBUTES = "HMRFetchRoomExtraAttributes";
    public static final String SET_ROOM_EXTRA_ATTRIBUTES = "HMRSetRoomExtraAttributes";
    public static final String UPDATE_ROOM_EXTRA_ATTRIBUTES = "HMRUpdateRoomExtraAttributes";
    public static final String DELETE_ROOM_EXTRA_ATTRIBUTES = "HMRDeleteRoomExtraAttributes";
    public static final String CLEAR_ROOM_EXTRA_ATTRIBUTES = "HMRClearRoomExtraAttributes";
    public static final String join = "HMRJoinChatRoom";
    public static final String leave = "HMRLeaveChatRoom";
    /**
     * kick yields "HMRChatRoomKickMember" and KICK_USER below yields "HMRChatRoomKickUser"; the
     * two are separate names.
     */
    public static final String kick = "HMRChatRoomKickMember";
    public static final String addRole = "HMRChatRoomAddRole";
    public static final String removeRole = "HMRChatRoomRemoveRole";
    public static final String fetchMembers = "HMRChatRoomFetchMembers";
    public static final String fetchRoleMembers = "HMRChatRoomFetchRoleMembers";
    public static final String muteMember = "HMRChatRoomMuteMember";
    public static final String unmuteMember = "HMRChatRoomUnmuteMember";
    public static final String fetchMutedUsers = "HMRChatRoomFetchMutedUsers";
    public static final String isMuted = "HMRChatRoomIsUserMuted";
    public static final String setUserInfo = "HMRChatRoomSetUserInfo";
    public static final String deleteUserInfoByKeys = "HMRChatRoomDeleteUserInfo";
    public static final String addOrUpdateUserInfo = "HMRChatRoomAddOrUpdateUserInfo";
    public static final String fetchUserInfo = "HMRChatRoomFetchUserInfo";
    public static final String batchFetchUserInfos = "HMRChatRoomBatchFetchUserInfos";
    public static final String fetchOnlineUserInfoList = "HMRChatRoomFetchOnLineUserInfoList";
    /**
     * Member listener values carry no "ChatRoom" part, unlike the entries around them.
     */
    public static final String addMemberListener = "HMRAddMemberListener";
    public static final String removeMemberListener = "HMRRemoveMemberListener";
    public static final String SET_USER_ROLE = "HMRChatRoomSetUserRole";
    public static final String DELETE_USER_ROLE = "HMRChatRoomDeleteUserRole";
    public static final String FETCH_USER_ROLE = "HMRChatRoomFetchUserRole";
    public static final String FETCH_ROOM_USERS_BY_ROLE = "HMRChatRoomFetchRoomUsersByRole";
    public static final String KICK_USER= "HMRChatRoomKickUser";
    public static final String FETCH_ROOM_BASIC_ATTRIBUTES = "HMRFetchRoomBasicAttributes";
    public static final String UPDATE_ROOM_BASIC_ATTRIBUTES = "HMRUpdateRoomBasicAttributes";
    /**
     * Channel join, leave, messaging and event-listener names.
     */
    public static final String JOIN_CHANNEL = "HMRJoinChannel";
    public static final String LEAVE_CHANNEL = "HMRLeaveChannel";
    public static final String SEND_P2C_MESSAGE = "HMRSendP2CMessage";
    public static final String ADD_CHANNEL_EVENT_LISTENER = "HMRAddChannelEventListener";
    public static final String REMOVE_CHANNEL_EVENT_LISTENER = "HMRRemoveChannelEventListener";
    /**
     * Message sending and listener names; addMessageListener yields "HMRAddMessageListener",
     * distinct from ADD_MESSAGE_LISTENER below, which yields "HMRAddChatMessageObserver".
     */
    public static final String send = "HMRSendMessage";
    public static final String addStateListener = "HMRAddMessageStateListener";
    public static final String removeStateListener = "HMRRemoveMessageStateListener";
    public static final String addMessageListener = "HMRAddMessageListener";
    public static final String removeMessageListener = "HMRRemoveMessageListener";
    public static final String ADD_MESSAGE_SERVICE_LISTENER = "HMRAddMessageServiceListener";
    public static final String REMOVE_MESSAGE_SERVICE_LISTENER = "HMRRemoveMessageServiceListener";
    public static final String FETCH_HISTORY_MESSAGES = "HMRFetchHistoryMessages";
    public static final String SEND_MESSAGE_WITH_OPTIONS = "HMRSendMessageWithOptions";
    /**
     * Chat list and local message store names; GET_CHATS yields a "Fetch" value, and
     * FETCH_MESSAGES and REMOVE_MESSAGES yield by-clause variants.
     */
    public static final String GET_CHATS = "HMRFetchChats";
    public static final String GET_CHATS_BY_TAG = "HMRFetchChatsByTags";
    public static final String GET_CHAT = "HMRGetChat";
    public static final String CREATE_CHAT = "HMRCreateChat";
    public static final String MAKE_CHAT = "HMRMakeChat";
    public static final String ADD_CHAT = "HMRAddChat";
    public static final String REMOVE_CHAT = "HMRRemoveChat";
    public static final String UPDATE_CHAT = "HMRUpdateChat";
    public static final String RESET_UNREAD = "HMRResetUnreadNumber";
    public static final String ADD_OR_UPDATE_MESSAGE = "HMRAddOrUpdateMessage";
    public static final String FETCH_MESSAGES = "HMRFetchMessageByClause";
    public static final String FETCH_MESSAGES_BY_UUIDS = "HMRFetchMessageByUuids";
    public static final String REMOVE_MESSAGES = "HMRRemoveMessageByClause";
    public static final String SET_PRIORITY = "HMRSetChatPriority";
    public static final String SET_TAGS = "HMRSetChatTags";
    public static final String ADD_TAGS = "HMRAddChatTags";
    public static final String REMOVE_TAGS = "HMRRemoveChatTags";
    public static final String SET_CHAT_FILTER = "HMRSetChatFilter";
    /**
     * Chat observer names; these LISTENER fields yield "Observer" values.
     */
    public static final String ADD_MESSAGE_LISTENER = "HMRAddChatMessageObserver";
    public static final String REMOVE_MESSAGE_LISTENER = "HMRRemoveChatMessageObserver";
    public static final String ADD_CHAT_LISTENER = "HMRAddChatObserver";
    public static final String REMOVE_CHAT_LISTENER = "HMRRemoveChatObserver";
    /**
     * Blacklist query, change and listener names.
     */
    public static final String LIST_BLACKLIST = "HMRListBlacklist";
    public static final String IS_BLOCKED = "HMRIsBlocked";
    public static final String BLOCK = "HMRBlock";
    public static final String UNBLOCK = "HMRUnblock";
    public static final String ADD_BLACKLIST_LISTENER = "HMRAddBlacklistListener";
    public static final String REMOVE_BLACKLIST_LISTENER = "HMRRemoveBlacklistListener";
    /**
     * Logging configuration names, the last group in the list.
     */
    public static final String SET_LOGGER_FILE_PATH = "HMRSetLoggerFilePath";
    public static final String SET_LOG_LEVEL = "HMRSetLogLevel";
    public static final String UPLOAD_LOGS_MANUALLY = "HMRUploadLogsManually";
    public static final String SET_LOG_CALLBACK = "HMRSetLogCallback";
}
