package com.syroren.im.channel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.model.Channel;
import com.syroren.im.model.id.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Channel membership operations. In ChannelServiceImpl every call fails with error 1011 unless HMR
 * is Opened and the current user is not anonymous.
 */
public interface ChannelService {

  /**
   * ChannelServiceImpl delivers these callbacks on DispatchQueue.main. It does so only for
   * channels it has marked joined, and not once the connection has been down for a minute or more.
   */
  interface ChannelServiceListener {
    void onUserJoined(@NonNull Channel channel, @NonNull User user);

    /**
     * Also fired with the current user for each joined channel when a reconnect follows a long
     * disconnect.
     */
    void onUserLeaved(@NonNull Channel channel, @NonNull User user);

    void onUserInfoSet(@NonNull Channel channel, @NonNull User user, @NonNull Map<String, String> userInfoMap);

    void onUserInfoRemove(@NonNull Channel channel, @NonNull User user, @NonNull Set<String> keys);
  }

  /**
   * 加入频道
   *
   * @param channel    待操作频道
   * @param userInfoMap 定义 String-String 映射的自定义字段
   * @param completion
   */
  void joinChannel(@NonNull Channel channel, @Nullable Map<String, String> userInfoMap, @Nullable HMR.Completion completion);

  /**
   * 离开频道
   *
   * @param channel
   * @param userInfoMap
   * @param completion
   */
  void leaveChannel(@NonNull Channel channel, @Nullable Map<String, String> userInfoMap, @Nullable HMR.Completion completion);

  /**
   * 获取频道内用户列表
   * @param channel
   * @param completionArg
   */
  void fetchMembers(@NonNull final Channel channel, @Nullable HMR.CompletionArg<java.util.List<User>> completionArg);

  /**
   * 通过属性获频道内用户列表
   *
   * @param channel
   * @param key
   * @param value
   * @param completionArg
   */
  void fetchMembers(@NonNull final Channel channel, @NonNull final String key, @NonNull final String value, @Nullable HMR.CompletionArg<java.util.List<User>> completionArg);

  /**
   * 设置自定义字段
   * @param channel
   * @param userInfoMap
   * @param completion
   */
  void setUserInfo(@NonNull final Channel channel, @NonNull final Map<String, String> userInfoMap, @Nullable HMR.Completion completion);

  /**
   * 移除自定义字段
   * @param channel
   * @param keys
   * @param completion
   */
  void removeUserInfoByKeys(@NonNull final Channel channel, @NonNull final Set<String> keys, @Nullable HMR.Completion completion);

  /**
   * Listeners are kept in a HashSet, so adding an equal listener twice registers it once.
   */
  void addListener(ChannelService.ChannelServiceListener listener);

  void removeListener(ChannelService.ChannelServiceListener listener);
}
