/*
 * Holds only public string constants, each naming one SDK call with an "HMR" prefix and grouped
 * under comments by the service that exposes it. There are no methods or state; callers read a
 * field to get the fixed name. Values are not derived mechanically from field names, so read the
 * string itself rather than inferring it.
 */
package com.syroren.im._internals.utility;

/**
 * @hide
 */
public class ReportFunction {

    /**
     * HMRHummerService- 模块,平台级方法
     */
    // 发起连接时传入Token
    public static final String initWithTokenProvider = "HMRInitWithTokenProvider";
    // 初始化方法
    public static final String init = "HMRInit";
    // 打开方法
    public static final String open = "HMROpen";
    // 主动拉起连接时直接传入Token
    public static final String openWithTokenProvider = "HMROpenWithTokenProvider";
    /**
     * Its value differs from openWithTokenProvider only by lacking the "Provider" suffix, so the
     * two calls stay distinct names.
     */
    public static final String openWithToken = "HMROpenWithToken";
    // 关闭方法
    public static final String close = "HMRClose";
    // 更新Token方法
    public static final String refreshToken = "HMRRefreshToken";
    // 更新Token方法,带完成回调
    public static final String refreshTokenWithCompletion = "HMRRefreshTokenWithCompletion";
    /**
     * The value is "HMRRefreshToken1" and lacks the "WithCompletion" suffix the field name
     * carries.
     */
    public static final String refreshToken1WithCompletion = "HMRRefreshToken1";
/**
 * token过期的事件监听方法
 */
public static final String addTokenInvalidListener = "HMRAddTokenInvalidListener";
    /**
     * Counterpart of addTokenInvalidListener, with its own distinct value.
     */
    public static final String removeTokenInvalidListener = "HMRRemoveTokenInvalidListener";
// HMRHummerService current state 当前连接状态方法
    public static final String HMR_addStateListener = "HMRAddStateListener";
    /**
     * The HMR_ prefix keeps these connection-state fields apart from addStateListener and
     * removeStateListener further down, whose values name message-state listeners instead.
     */
    public static final String HMR_removeStateListener = "HMRRemoveStateListener";
// HMRServerListener
    public static final String addHummerListener = "HMRAddHummerListener";
    public static final String removeHummerListener = "HMRRemoveHummerListener";
// 获取SDK版本
public static final String getVersion = "HMRGetVersion";
// 获取hummer的状态
public static final String HMR_getState = "HMRGetState";
// HMRDAPService 获取channel层状态等接口
public static final String getConnectionState = "HMRGetConnectionState";
    public static final String getService = "HMRGetService";
// HMRChannelModuleService IM-模块,入口函数调用方法
    public static final String getState = "HMRGetChannelState";
    /**
     * The getState field above has the value "HMRGetChannelState", unlike HMR_getState, whose
     * value is "HMRGetState".
     */
    public static final String addChannelStateListener = "HMRAddChannelStateListener";
    public static final String removeChannelStateListener = "HMRRemoveChannelStateListener";
// HMRChatRoomModule
    public static final String setRegion = "HMRSetChatRoomRegion";
// HMRChatRoomService
    public static final String createChatRoom = "HMRCreateChatRoomWithInfo";
    /**
     * Most chat room values put "ChatRoom" right after the prefix, but some do not. For example,
     * createChatRoom is "HMRCreateChatRoomWithInfo" and addListener is "HMRAddChatRoomListener",
     * so the field name does not predict the value.
     */
    public static final String dismissChatRoom = "HMRDismissChatRoom";
    public static final String fetchBasicInfo = "HMRChatRoomFetchBasicInfo";
    public static final String fetchChatRoomInfo = "HMRChatRoomFetchRoomInfo";
    public static final String fetchMemberCount = "HMRChatRoomFetchMemberCount";
    public static final String changeBasicInfo = "HMRChatRoomChangeBasicInfo";
    public static final String addOrUpdateChatRoomInfo = "HMRChatRoomAddOrUpdateRoomInfo";
    public static final String addListener = "HMRAddChatRoomListener";
    public static final String removeListener = "HMRRemoveChatRoomListener";
    public static final String join = "HMRJoinChatRoom";
    public static final String leave = "HMRLeaveChatRoom";
    public static final String kick = "HMRChatRoomKickMember";
    public static final String addRole = "HMRChatRoomAddRole";
    public static final String removeRole = "HMRChatRoomRemoveRole";
    public static final String fetchMembers = "HMRChatRoomFetchMembers";
    public static final String fetchRoleMembers = "HMRChatRoomFetchRoleMembers";
    public static final String muteMember = "HMRChatRoomMuteMember";
    public static final String unmuteMember = "HMRChatRoomUnmuteMember";
    public static final String fetchMutedUsers = "HMRChatRoomFetchMutedUsers";
    /**
     * The field is named isMuted, but the value is "HMRChatRoomIsUserMuted".
     */
    public static final String isMuted = "HMRChatRoomIsUserMuted";
    public static final String setUserInfo = "HMRChatRoomSetUserInfo";
    public static final String deleteUserInfoByKeys = "HMRChatRoomDeleteUserInfo";
    public static final String addOrUpdateUserInfo = "HMRChatRoomAddOrUpdateUserInfo";
    public static final String fetchUserInfo = "HMRChatRoomFetchUserInfo";
    public static final String batchFetchUserInfos = "HMRChatRoomBatchFetchUserInfos";
    /**
     * The value spells "OnLine" with a capital L, unlike the field's "Online".
     */
    public static final String fetchOnlineUserInfoList = "HMRChatRoomFetchOnLineUserInfoList";
    public static final String addMemberListener = "HMRAddMemberListener";
    public static final String removeMemberListener = "HMRRemoveMemberListener";
// HMRIMService
    public static final String send = "HMRSendMessage";
    /**
     * Apart from the prefix these match the HMR_ state listener fields by name, yet their values
     * name message-state listeners, not connection state.
     */
    public static final String addStateListener = "HMRAddMessageStateListener";
    public static final String removeStateListener = "HMRRemoveMessageStateListener";
    public static final String addMessageListener = "HMRAddMessageListener";
    public static final String removeMessageListener = "HMRRemoveMessageListener";
// HMRHistoryService
public static final String FETCH_HISTORY_MESSAGES = "HMRFetchHistoryMessages";
// HMRLogService
public static final String SET_LOGGER_FILE_PATH = "HMRSetLoggerFilePath";
    /**
     * History and log constants use upper-case field names unlike the rest of the class; their
     * values still keep the HMR prefix.
     */
    public static final String SET_LOG_LEVEL = "HMRSetLogLevel";
    public static final String UPLOAD_LOGS_MANUALLY = "HMRUploadLogsManually";
    public static final String SET_LOG_CALLBACK = "HMRSetLogCallback";
}
