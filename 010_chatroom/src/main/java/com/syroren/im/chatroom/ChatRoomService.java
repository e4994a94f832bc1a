package com.syroren.im.chatroom;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;
import com.syroren.im.model.kick.KickOff;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聊天室服务类
 */
public interface ChatRoomService {
    /**
     * 设置地区
     * @param region 地区
     */
    void setRegion(String region);
    /**
     * 创建聊天室
     * @param info 聊天室信息
     * @param completion 完成回调
     */
    void createChatRoom(@NonNull ChatRoomInfo info, @NonNull HMR.CompletionArg<ChatRoom> completion);

    /**
     * 解散聊天室
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void dismissChatRoom(@NonNull ChatRoom room, @Nullable HMR.Completion completion);

    /**
     * 加入聊天室
     * @param room 聊天室id
     * @param appExtra 额外信息
     * @param completion 完成回调
     */
    void join(@NonNull ChatRoom room, @NonNull Map<String, String> appExtra, @NonNull Challenges.JoiningCompletion completion);

    /**
     * 离开聊天室
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void leave(@NonNull ChatRoom room, @Nullable HMR.Completion completion);

    /**
     * 踢人
     * @param room      大厅里的聊天室
     * @param target    被踢对象
     * @param kickInfos 踢人说明：封禁时间、踢人原因
     * @param completion 完成回调
     */
    void kick(@NonNull ChatRoom room, @NonNull User target, @Nullable Map<EKickInfo, String> kickInfos, @NonNull HMR.Completion completion);

    /**
     * 增加角色（默认有房主，管理员角色，可自定义其他权限
     * @param room 聊天室id
     * @param target 增加角色
     * @param roleName 具体角色
     * @param completion 完成回调
     */
    void addRole(@NonNull ChatRoom room, @NonNull User target, @NonNull String roleName, @NonNull HMR.Completion completion);

    /**
     * 删除角色
     * @param room 聊天室id
     * @param target 被删除的角色
     * @param roleName 角色名
     * @param completion 完成回调
     */
    void removeRole(@NonNull ChatRoom room, @NonNull User target, @NonNull String roleName, @NonNull HMR.Completion completion);

    /**
     * 获取成员
     * @param room 聊天室id
     * @param offset 偏移位置
     * @param limit 限制数量
     * @param completion 完成回调
     */
    void fetchMembers(@NonNull ChatRoom room, int offset, int limit, @NonNull HMR.CompletionArg<List<User>> completion);

    /**
     * 获取角色成员
     * @param room 聊天室id
     * @param includesMe 是否包含自己
     * @param completion 完成回调
     */
    void fetchRoleMembers(@NonNull ChatRoom room, boolean includesMe, @NonNull HMR.CompletionArg<Map<String, List<User>>> completion);

    /**
     * 获取成员数量
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void fetchMemberCount(@NonNull ChatRoom room, @NonNull HMR.CompletionArg<Integer> completion);
    /**
     * 获取聊天室信息
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void fetchBasicInfo(@NonNull ChatRoom room, @NonNull HMR.CompletionArg<ChatRoomInfo> completion);

    /**
     * 修改基本信息
     * @param room 聊天室id
     * @param changes 改变的 KV
     * @param completion 完成回调
     */
    void changeBasicInfo(@NonNull ChatRoom room, @NonNull Map<ChatRoomInfo.BasicInfoType, String> changes, @NonNull HMR.Completion completion);

    /**
     * 获取聊天室额外信息
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void fetchChatRoomInfo(@NonNull ChatRoom room, @Nullable HMR.CompletionArg<Map<String, String>> completion);

    /**
     * 新增或更新聊天室信息
     *
     * @param room 聊天室id
     * @param appExtra 额外信息
     * @param completion 完成回调
     */
    void addOrUpdateChatRoomInfo(@NonNull ChatRoom room, @NonNull Map<String, String> appExtra, @Nullable HMR.Completion completion);

    /**
     * 禁言成员
     *
     * @param room    聊天室id
     * @param target  禁言对象
     * @param reason 原因
     * @param completion 完成回调
     */
    void muteMember(@NonNull ChatRoom room, @NonNull User target, @Nullable String reason, @NonNull HMR.Completion completion);

    /**
     * 解除禁言成员
     *
     * @param room    聊天室id
     * @param target  被解除禁言的用户
     * @param reason 原因说明
     * @param completion 完成回调
     */
    void unmuteMember(@NonNull ChatRoom room, @NonNull User target, @Nullable String reason, @NonNull HMR.Completion completion);

    /**
     * 获取被禁言用户
     *
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void fetchMutedUsers(@NonNull ChatRoom room, @NonNull HMR.CompletionArg<Set<User>> completion);

    /**
     * 判断用户是否被禁言
     *
     * @param room 聊天室id
     * @param user 被判断的用户
     * @param completion 完成回调
     */
    void isMuted(@NonNull ChatRoom room, @NonNull User user, @NonNull HMR.CompletionArg<Boolean> completion);

    /**
     * 拉取用户信息列表
     *
     * @param room 聊天室id
     * @param completion 完成回调
     */
    void fetchOnlineUserInfoList(@NonNull ChatRoom room, @NonNull HMR.CompletionArg<Map<User, Map<String, String>>> completion);


    /**
     * 批量获取用户信息
     *
     * @param room 聊天室id
     * @param users 用户列表
     * @param completion 完成回调
     */
    void batchFetchUserInfos(@NonNull ChatRoom room, @NonNull Set<User> users, @Nullable HMR.CompletionArg<Map<User, Map<String, String>>> completion);

    /**
     * 获取用户信息
     *
     * @param room 聊天室id
     * @param user 用户
     * @param completion 完成回调
     */
    void fetchUserInfo(@NonNull ChatRoom room, @NonNull User user, @NonNull HMR.CompletionArg<Map<String, String>> completion);

    /**
     * 设置用户信息
     *
     * @param room 聊天室id
     * @param kv 用户设置的 K、V
     * @param completion 完成回调
     */
    void setUserInfo(@NonNull ChatRoom room, @NonNull Map<String, String> kv, @Nullable HMR.Completion completion);

    /**
     * 删除用户信息
     *
     * @param room 聊天室id
     * @param keys 用户信息的 key list
     * @param completion 完成回调
     */
    void deleteUserInfoByKeys(@NonNull ChatRoom room, @NonNull Set<String> keys, @Nullable HMR.Completion completion);

    /**
     * 添加或更新用户信息
     * @param room 聊天室id
     * @param kv 用户信息的 K、V
     * @param completion 完成回调
     */
    void addOrUpdateUserInfo(@NonNull ChatRoom room, @NonNull Map<String, String> kv, @Nullable HMR.Completion completion);

    /**
     * 添加聊天室监听器
     * @param listener 聊天室监听器
     */
    void addListener(@NonNull ChatRoomListener listener);

    /**
     * 移除聊天室监听器
     * @param listener 聊天室监听器
     */
    void removeListener(@NonNull ChatRoomListener listener);

    /**
     * 添加成员监听器
     * @param listener 成员监听
     */
    void addMemberListener(@NonNull MemberListener listener);

    /**
     * 删除成员监听
     * @param listener 成员监听
     */
    void removeMemberListener(@NonNull MemberListener listener);

    /**
     * Room-level events, registered through addListener and removed through removeListener. Each
     * callback names the room it concerns, so one listener can serve several rooms.
     */
    interface ChatRoomListener {
        /**
         * 聊天室解散
         * @param room 聊天室id
         * @param operator 操作者
         */
        void onChatRoomDismissed(@NonNull ChatRoom room, @NonNull User operator);

        /**
         * 更改基本信息
         * @param room 聊天室id
         * @param kv 表中 K、v
         */
        void onBasicInfoChanged(@NonNull ChatRoom room, @NonNull Map<ChatRoomInfo.BasicInfoType, String> kv);

        /**
         * 新增或更新房间信息
         * @param room 聊天室id
         * @param operator 操作者
         * @param room_info 房间信息
         */
        void onRoomInfoAddedOrUpdated(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> room_info);
    }

    interface MemberListener {
        /**
         * 成员加入
         * @param room    聊天室id
         * @param joiners 新加入的成员列表
         */
        void onMemberJoined(@NonNull ChatRoom room, @NonNull List<User> joiners);

        /**
         * 房间人数改变
         * @param room    聊天室id
         * @param count  人数变化
         */
        void onMemberCountChanged(@NonNull ChatRoom room, int count);

        /**
         * 成员离开
         *
         * @param room    聊天室id
         * @param leavers    离开的成员列表
         * @param leaveType 离开类型
         * @param leaveTag  离开的标签接口
         */
        @Deprecated
        void onMemberLeaved(@NonNull ChatRoom room, @NonNull List<User> leavers, int leaveType, @NonNull String leaveTag);

        /**
         *
         * 聊天室成员离开
         * @param room 聊天室id
         * @param leavers 离开的成员列表
         */
        void onChatRoomMemberLeave(@NonNull ChatRoom room, @NonNull List<User> leavers);

        /***
         * 聊天室成员离线
         * @param room 聊天室id
         */
        void onChatRoomMemberOffline(@NonNull ChatRoom room);
        /**
         * 成员被踢
         *
         * @param room          聊天室id
         * @param operator         操作者
         * @param target         被踢对象
         * @param kickOffTag 踢人通知
         */
        void onMemberKicked(@NonNull ChatRoom room, @NonNull User operator, @NonNull List<User> target, @NonNull KickOff kickOffTag);


        /**
         * 成员被踢
         *
         * @param room          聊天室id
         * @param operator         操作者
         * @param target         被踢对象
         * @param kickOffTag 踢人除通知
         */
        @Deprecated
        void onMemberKicked(@NonNull ChatRoom room, @NonNull User operator, @NonNull List<User> target, @NonNull String kickOffTag);


        /**
         * 增加角色
         *
         * @param room          聊天室id
         * @param roleName          某个角色
         * @param operator          操作者
         * @param target            被操作对象
         */
        void onRoleAdded(@NonNull ChatRoom room, @NonNull String roleName, @NonNull User operator, @NonNull User target);

        /**
         * 减少角色
         *
         * @param room          聊天室id
         * @param roleName          某个角色
         * @param operator          操作者
         * @param target            被操作对象
         */
        void onRoleRemoved(@NonNull ChatRoom room, @NonNull String roleName, @NonNull User operator, @NonNull User target);

        /**
         * 禁言成员
         *
         * @param room          聊天室id
         * @param operator          操作者
         * @param target          被禁言对象
         * @param muteInfo          禁言信息
         */
        void onMemberMuted(@NonNull ChatRoom room, @NonNull User operator, @NonNull Set<User> target, @Nullable String muteInfo);

        /**
         *取消禁言成员
         *
         * @param room          聊天室id
         * @param operator          操作者
         * @param target          被解除禁言者
         * @param unMuteInfo          解除禁言信息
         */
        void onMemberUnmuted(@NonNull ChatRoom room, @NonNull User operator, @NonNull Set<User> target, @Nullable String unMuteInfo);

        /**
         *用户信息设置
         *
         * @param room          聊天室id
         * @param operator          操作者
         * @param user_info          用户信息
         */
        void onUserInfoSet(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> user_info);

        /**
         * 新增或更新用户信息
         *
         * @param room          聊天室id
         * @param operator          操作者
         * @param kv          用户信息的 K、V
         */
        void onUserInfoAddedOrUpdated(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> kv);

        /**
         * 删除用户信息
         *
         * @param room          聊天室id
         * @param operator          操作者
         * @param kv          删除的用户 K、V
         */
        void onUserInfoDeleted(@NonNull ChatRoom room, @NonNull User operator, @NonNull Map<String, String> kv);
    }

    /**
     * Keys for the kickInfos map passed to kick. Both values are strings, so a ban time has to be
     * written as text before it is put in the map. The map itself may be null when no details are
     * given.
     */
    enum EKickInfo {
        /**
         * 时间
         */
        Time,
        /**
         * 原因
         */
        Reason
    }

    /**
     * 角色
     */
    final class Roles {
        /**
         * 管理员
         */
        public static final String Admin = "admin";
        /**
         * 所有者
         */
        public static final String Owner = "owner";
    }

    /**
     * 信号类
     */
    final class Signal extends Content {
        /**
         * Null for a broadcast and set for a unicast. Code handling a Signal tells the two kinds
         * apart only by checking this field for null.
         */
        public final User user;
        public final String content;

        /**
         * 单播
         * @param user 用户
         * @param content 内容
         * @return 信号
         */
        public static Signal unicast(@NonNull User user, @NonNull String content) {
            // Unicast signal addressed to one user. The user given here is stored as the target.
            return new Signal(user, content);
        }

        /**
         * 广播
         * @param content 内容
         * @return 信号
         */
        public static Signal broadcast(@NonNull String content) {
            // Passing a null user is what marks this signal as a broadcast to the whole room.
            return new Signal(null, content);
        }

        /**
         * 信号
         * @param user 用户信息
         * @param content 内容
         */
        private Signal(User user, @NonNull String content) {
            // Private, so the unicast and broadcast factories are the only way to build a Signal.
            // That keeps user null exactly for broadcasts. The NonNull annotation is a lint hint
            // only, and nothing here rejects a null content.
            this.user = user;
            this.content = content;
        }

        @Override
        public String toString() {
            // The user is left out, so a unicast and a broadcast with the same content print
            // alike. For example, broadcast("hi") prints ChatRoom.Signal{hi}.
            return "ChatRoom.Signal" + "{" + content + "}";
        }
    }
}
