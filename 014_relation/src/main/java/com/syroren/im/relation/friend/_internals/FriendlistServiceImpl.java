/*
 * Keeps an in-memory set of friends and tells registered listeners when it changes. Opening
 * subscribes to the message queue and, for a non-anonymous user, fills the set from one list
 * request. After that, added and deleted notifications update the set on the work queue, and the
 * listener callbacks for them run on the main queue. Queries answer from the set alone, while
 * adding and removing a friend go to the server through the channel and leave the set to the later
 * notifications.
 */
package com.syroren.im.relation.friend._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.channel.Channel;
import com.syroren.im.db.DBService;
import com.syroren.im.id.User;
import com.syroren.im.relation.friend.FriendService;
import com.syroren.im.services.mq.MQService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.ServiceProvider;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FriendlistServiceImpl implements FriendService, MQService.MQSubscriber {

    public static final String TAG = "FriendService";

    /**
     * Copy-on-write set: the notify loops iterate a snapshot, so a listener added or removed
     * during a round of callbacks does not disturb it, and registering the same listener twice
     * keeps one entry.
     */
    private final Set<FriendListener> friendObservers = new CopyOnWriteArraySet<>();
    /**
     * Concurrent set, because the list request's callback and the work queue write it while
     * queries read it on the caller's thread; membership relies on User's equals and hashCode.
     */
    private final Set<User> cachedFriends = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public Class[] staticDependencies() {
        return new Class[]{MQService.class};
    }

    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class, DBService.class};
    }

    public Class[] plantingDynamicDependencies() {
        return new Class[]{MQService.class};
    }

    public void initService() {
        // The parser turns the two friend notification actions into the message types that
        // shouldReceiveMessage accepts, so without it no notification reaches this service.
        HMR.getService(MQService.class).registerMsgParser(new MQFriendlistNtfyMsgParser());
    }

    public void openService(@NonNull Completion completion) {
        HMR.getService(MQService.class).addSubscriber(this);
        if (!HMR.getMe().isAnonymous()) {
            // Completion is signalled at once without waiting for this request, so listFriends
            // just after opening can return an empty list until the reply lands. The reply is
            // merged with addAll, so buddies already added by a notification stay, and listeners
            // get the fetched list itself, not the merged set; a failed request has no handler and
            // leaves the set as it was.
            ServiceProvider.get(Channel.class).run(
                    new RPCGetFriendList(new CompletionArg<List<User>>()
                            .onSuccess(it -> {
                                cachedFriends.addAll(it);
                                notifyUpdateFriendList(it);
                            })));
        }
        CompletionUtils.dispatchSuccess(completion);
    }

    public void closeService() {
        cachedFriends.clear();

        HMR.getService(MQService.class).removeSubscriber(this);
    }

    @Override public void listFriends(CompletionArg<List<User>> completion) {
        // Outside the Opened state, or for an anonymous user, this still succeeds with an empty
        // list instead of failing; otherwise the caller gets a copy, so changing it leaves the
        // cache alone.
        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchSuccess(completion, new ArrayList<>(cachedFriends));
        } else {
            CompletionUtils.dispatchSuccess(completion, new ArrayList<>());
        }
    }

    @Override public void isFriend(User user, CompletionArg<Boolean> completion) {
        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchSuccess(completion, cachedFriends.contains(user));
        } else {
            CompletionUtils.dispatchSuccess(completion, false);
        }
    }

    @Override public void addFriend(User user, String extra, CompletionArg<RPCAddFriend.Response> completion) {
        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            ServiceProvider.get(Channel.class).run(new RPCAddFriend(user, extra, new CompletionArg<RPCAddFriend.Response>()
                    .onSuccess(r -> CompletionUtils.dispatchSuccess(completion, r))
                    .onFailure(e -> CompletionUtils.dispatchFailure(completion, e))));
        } else {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
        }
    }

    @Override public void removeFriend(User user, String extra, CompletionArg<String> completion) {
        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            ServiceProvider.get(Channel.class).run(new RPCRemoveFriend(user, extra, completion));
        } else {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
        }
    }

    public boolean shouldReceiveMessage(HMR.Message message) {
        return message instanceof FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg ||
                message instanceof FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg;
    }

    public void onReceiveMessage(HMR.Message message) {
        Log.i(TAG, message);
        // Processing moves to the work queue, so cache changes happen there and not on the thread
        // that delivers queue messages.
        HMRContext.work.async(() -> processNotificationMessage(message));
    }

    private void processNotificationMessage(HMR.Message message) {
        if (message instanceof FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg) {
            FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg m = (FriendlistNotifyMsg.NotifyFriendBuddyAddedMsg) message;
            cachedFriends.add(m.getBuddy());
            // The snapshot for onUpdateFriends is taken when this main-queue task runs, so it can
            // include later changes: if buddy A is added and then deleted before the task runs,
            // listeners get onAddedFriend(A) together with a list that lacks A.
            DispatchQueue.main.async(() -> {
                notifyFriendAdded(m.getBuddy());
                notifyUpdateFriendList(new ArrayList<>(cachedFriends));
            });
        } else if (message instanceof FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg) {
            FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg m = (FriendlistNotifyMsg.NotifyFriendBuddyDeletedMsg) message;
            cachedFriends.remove(m.getBuddy());
            DispatchQueue.main.async(() -> {
                notifyFriendRemoved(m.getBuddy());
                notifyUpdateFriendList(new ArrayList<>(cachedFriends));
            });
        }
    }

    @Override public void addFriendListener(FriendListener listener) {
        // Registration waits for the work queue, so callbacks that run before this task are not
        // delivered to the new listener.
        HMRContext.work.async(() -> {
            friendObservers.add(listener);
            Log.i(TAG, Trace.once()
                    .method("addListener")
                    .info("listener", listener.getClass().getSimpleName())
                    .info("size", friendObservers.size()));
        });
    }

    @Override public void removeFriendListener(FriendListener listener) {
        HMRContext.work.async(() -> {
            friendObservers.remove(listener);
            Log.i(TAG, Trace.once()
                    .method("removeListener")
                    .info("listener", listener.getClass().getSimpleName())
                    .info("size", friendObservers.size()));
        });
    }

    private void notifyUpdateFriendList(@NonNull List<User> friends) {
        for (FriendListener listener : friendObservers) {
            listener.onUpdateFriends(friends);
        }
    }

    private void notifyFriendAdded(User who) {
        for (FriendListener listener : friendObservers) {
            listener.onAddedFriend(who);
        }
    }

    private void notifyFriendRemoved(User who) {
        for (FriendListener listener : friendObservers) {
            listener.onRemoveFriend(who);
        }
    }
}
