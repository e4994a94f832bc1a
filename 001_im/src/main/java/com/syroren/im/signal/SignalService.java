package com.syroren.im.signal;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.model.id.SSMessage;
import com.syroren.im.model.id.SendingOptions;
import com.syroren.im.model.id.User;

import java.util.List;

/**
 * Signalling between users: one-to-one messages, online checks and named group channels. Each
 * operation fails with error 1011 unless HMR is opened with a non-anonymous user.
 */
public interface SignalService {
  /**
   * Callbacks arrive on the main thread. Join and leave events come only for channels this client
   * has joined.
   */
  public interface SignalListener {
    /**
     * Runs on main thread.
     *
     * @param msg
     * @param fromUser sender of the message
     */
    public void didReceivedMessage(SSMessage msg, User fromUser);

    public void onUserJoined(User who, String channelName);

    public void onUserLeaved(User who, String channelName);
  }

  /**
   * @param user
   * @param completion arg is true if online
   */
  public void queryOnlineStatusForUser(User user, HMR.CompletionArg<Boolean> completion);

  /**
   * Send a P2P message to one user.
   *
   * @param msg
   * @param user
   * @param options
   * @param completion
   */
  public void sendMessage(SSMessage msg, User user, SendingOptions options, HMR.Completion completion);

  /**
   * Listeners are kept in a set, so adding the same one twice keeps a single registration.
   */
  public void addListener(final SignalListener listener);

  public void removeListener(final SignalListener listener);

  /**
   * Join a GROUP topic
   *
   * @param channelName
   * @param completion
   */
  public void joinChannel(@NonNull String channelName, HMR.Completion completion);


  /**
   * Leave a GROUP topic.
   *
   * @param channelName
   * @param completion
   */
  public void leaveChannel(@NonNull String channelName, HMR.Completion completion);

  /**
   * @param channelName
   * @param fromPosition
   * @param count
   * @param completion
   */
  public void fetchChannelMembers(@NonNull String channelName, int fromPosition, int count, HMR.CompletionArg<List<User>> completion);
}
