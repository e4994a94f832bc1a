package com.syroren.im.chatroom._internals.proto;

/**
 * 聊天室protobuffer
 */
public final class ChatRoom {
  /**
   * Holder for the nested types only. It is never instantiated.
   */
  private ChatRoom() {}
  /**
   * Nothing is registered, so the registry passed in is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * 聊天室消息，around 12xxxxx
   *
   * Protobuf enum {@code chat_room.ChatRoomAction}
   */
  public enum ChatRoomAction
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <pre>
     * 0
     * </pre>
     *
     * <code>kChatRoomAction = 0;</code>
     */
    kChatRoomAction(0),
    /**
     * <pre>
     * 发送消息
     * </pre>
     *
     * <code>kSendUnicastUc = 1200001;</code>
     */
    kSendUnicastUc(1200001),
    /**
     * <pre>
     * 解散聊天室
     * </pre>
     *
     * <code>kDismissChatRoomBc = 1250001;</code>
     */
    kDismissChatRoomBc(1250001),
    /**
     * <pre>
     * 聊天室信息更新
     * </pre>
     *
     * <code>kUpdateChatRoomInfoBc = 1250002;</code>
     */
    kUpdateChatRoomInfoBc(1250002),
    /**
     * <pre>
     * 更新用户角色（增加角色或删除角色）
     * </pre>
     *
     * <code>kUpdateRolerBc = 1250003;</code>
     */
    kUpdateRolerBc(1250003),
    /**
     * <pre>
     * 踢出用户
     * </pre>
     *
     * <code>kKickOffUserBc = 1250004;</code>
     */
    kKickOffUserBc(1250004),
    /**
     * <pre>
     * 向聊天室推送信息(房间、广播、单播)
     * </pre>
     *
     * <code>kSendBroadcastBc = 1250005;</code>
     */
    kSendBroadcastBc(1250005),
    /**
     * <pre>
     * 用户信息变更广播
     * </pre>
     *
     * <code>kUserInfoChangeBc = 1250006;</code>
     */
    kUserInfoChangeBc(1250006),
    /**
     * <pre>
     * 聊天室文本消息
     * </pre>
     *
     * <code>kTextChatBc = 1260001;</code>
     */
    kTextChatBc(1260001),
    /**
     * <pre>
     * 聊天室人数信息
     * </pre>
     *
     * <code>kUserCountBc = 1270001;</code>
     */
    kUserCountBc(1270001),
    /**
     * <pre>
     * 用户在线状态变化
     * </pre>
     *
     * <code>kUserOnlineChangeBc = 1270002;</code>
     */
    kUserOnlineChangeBc(1270002),
    /**
     * Has no case in forNumber, so its number -1 does not map back to it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     * 0
     * </pre>
     *
     * <code>kChatRoomAction = 0;</code>
     */
    public static final int kChatRoomAction_VALUE = 0;
    /**
     * <pre>
     * 发送消息
     * </pre>
     *
     * <code>kSendUnicastUc = 1200001;</code>
     */
    public static final int kSendUnicastUc_VALUE = 1200001;
    /**
     * <pre>
     * 解散聊天室
     * </pre>
     *
     * <code>kDismissChatRoomBc = 1250001;</code>
     */
    public static final int kDismissChatRoomBc_VALUE = 1250001;
    /**
     * <pre>
     * 聊天室信息更新
     * </pre>
     *
     * <code>kUpdateChatRoomInfoBc = 1250002;</code>
     */
    public static final int kUpdateChatRoomInfoBc_VALUE = 1250002;
    /**
     * <pre>
     * 更新用户角色（增加角色或删除角色）
     * </pre>
     *
     * <code>kUpdateRolerBc = 1250003;</code>
     */
    public static final int kUpdateRolerBc_VALUE = 1250003;
    /**
     * <pre>
     * 踢出用户
     * </pre>
     *
     * <code>kKickOffUserBc = 1250004;</code>
     */
    public static final int kKickOffUserBc_VALUE = 1250004;
    /**
     * <pre>
     * 向聊天室推送信息(房间、广播、单播)
     * </pre>
     *
     * <code>kSendBroadcastBc = 1250005;</code>
     */
    public static final int kSendBroadcastBc_VALUE = 1250005;
    /**
     * <pre>
     * 用户信息变更广播
     * </pre>
     *
     * <code>kUserInfoChangeBc = 1250006;</code>
     */
    public static final int kUserInfoChangeBc_VALUE = 1250006;
    /**
     * <pre>
     * 聊天室文本消息
     * </pre>
     *
     * <code>kTextChatBc = 1260001;</code>
     */
    public static final int kTextChatBc_VALUE = 1260001;
    /**
     * <pre>
     * 聊天室人数信息
     * </pre>
     *
     * <code>kUserCountBc = 1270001;</code>
     */
    public static final int kUserCountBc_VALUE = 1270001;
    /**
     * <pre>
     * 用户在线状态变化
     * </pre>
     *
     * <code>kUserOnlineChangeBc = 1270002;</code>
     */
    public static final int kUserOnlineChangeBc_VALUE = 1270002;

    /**
     * Returns the wire number. For example, kTextChatBc gives 1260001. UNRECOGNIZED gives -1 here
     * instead of throwing.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static ChatRoomAction valueOf(int value) {
      // Same lookup as forNumber, including the null result for unknown numbers.
      return forNumber(value);
    }

    /**
     * Maps a wire number back to its constant. For example, 1250004 gives kKickOffUserBc. Callers
     * must handle null for any number not listed.
     */
    public static ChatRoomAction forNumber(int value) {
      switch (value) {
        case 0: return kChatRoomAction;
        case 1200001: return kSendUnicastUc;
        case 1250001: return kDismissChatRoomBc;
        case 1250002: return kUpdateChatRoomInfoBc;
        case 1250003: return kUpdateRolerBc;
        case 1250004: return kKickOffUserBc;
        case 1250005: return kSendBroadcastBc;
        case 1250006: return kUserInfoChangeBc;
        case 1260001: return kTextChatBc;
        case 1270001: return kUserCountBc;
        case 1270002: return kUserOnlineChangeBc;
        // Unknown numbers, including -1, yield null. UNRECOGNIZED is never returned by this
        // lookup.
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<ChatRoomAction>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegates to forNumber, so lookups through this map always agree with it, null results
     * included.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ChatRoomAction> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ChatRoomAction>() {
            public ChatRoomAction findValueByNumber(int number) {
              return ChatRoomAction.forNumber(number);
            }
          };

    /**
     * The wire number, not the ordinal. Reordering constants keeps numbers stable. A new constant
     * also needs a matching _VALUE field and a case in forNumber, or lookups by number will miss
     * it.
     */
    private final int value;

    ChatRoomAction(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:chat_room.ChatRoomAction)
  }


}
