/*
 * Keeps an in-memory set of the users the current user has blocked and fans changes out to
 * registered listeners. initService registers MQBlacklistNtfyMsgParser so pushed notifications
 * arrive as BlacklistNotifyMsg, and openService subscribes to them and, for non-anonymous users,
 * loads the server list with RPCGetBlackList. block and unblock send an RPC and chain the local
 * update onto its completion, while pushed messages either change the set or only report that
 * someone else blocked the current user. A session token lets closeService discard a fetch that
 * lands after the service closed, and every listener callback is posted to DispatchQueue.main.
 */
package com.syroren.im.relation.blacklist._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.channel.Channel;
import com.syroren.im.id.Identifiable;
import com.syroren.im.id.User;
import com.syroren.im.relation.blacklist.BlacklistService;
import com.syroren.im.services.mq.MQService;
import com.syroren.im.services.user.UserService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.ServiceProvider;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import junit.framework.Assert;

public final class BlacklistServiceImpl implements BlacklistService, MQService.MQSubscriber {
    private static final String TAG = "BlacklistService";

    @Override
    public Class[] staticDependencies() {
        return new Class[]{MQService.class};
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{UserService.class, Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[]{MQService.class};
    }

    @Override
    public void initService() {
        HMR.<MQService>getService(MQService.class).registerMsgParser(new MQBlacklistNtfyMsgParser());
    }

    @Override
    public void openService(@NonNull final com.syroren.im.shared.completion.Completion completion) {
        HMR.<MQService>getService(MQService.class).addSubscriber(this);
        // A fresh token per open: the fetch callback compares it with currentSession, so a
        // response arriving after closeService (which sets it to null) or after a later open is
        // dropped instead of refilling the set.
        final Object session = new Object();
        currentSession = session;

        // Anonymous users skip the fetch and keep an empty set; the open completes at once without
        // waiting, so listBlacklist can return an empty list until onUpdateBlacklist fires.
        if (!HMR.getMe().isAnonymous()) {
            ServiceProvider.get(Channel.class).run(new RPCGetBlackList(new CompletionArg<List<User>>()
                    .onSuccess(blacklist -> {
                        // A synchronizedSet uses itself as its lock, the same monitor closeService
                        // takes, so a close cannot slip between the token check and addAll.
                        synchronized (blockedUsers) {
                            if (session != currentSession) {
                                return;
                            }
                            blockedUsers.addAll(blacklist);
                        }
                        notifyBlacklistChanged();
                    })));
        }

        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        // Listeners get no onUpdateBlacklist for this clear.
        synchronized (blockedUsers) {
            currentSession = null;
            blockedUsers.clear();
        }
        HMR.<MQService>getService(MQService.class).removeSubscriber(this);
    }

    @Override
    public void listBlacklist(CompletionArg<List<User>> completion) {
        // Error 1011 is returned whenever the service is not opened or the user is anonymous; the
        // same guard opens isInBlacklist, block and unblock.
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        // Hands back a copy, so a caller cannot change the shared set.
        CompletionUtils.dispatchSuccess(completion, new ArrayList<>(blockedUsers));
    }

    @Override
    public void isInBlacklist(@NonNull User user, CompletionArg<Boolean> completion) {
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        // Answers from the local set only, with no server call, so the result depends on User
        // equality and hashing.
        CompletionUtils.dispatchSuccess(completion, blockedUsers.contains(user));
    }

    /**
     * The local update is chained onto the completion given to the RPC rather than done here, so
     * nothing changes locally before the server call returns; if the same change also arrives as a
     * pushed message, the add check in blockUser suppresses the second set of events.
     */
    public void block(@NonNull final User user, @NonNull final com.syroren.im.shared.completion.Completion completion) {
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        // 1. 屏蔽对方
        ServiceProvider.get(Channel.class).run(new RPCBlockUser(user, completion.beforeSuccess(() -> {
            // 2. 同步数据
            blockUser(user);
        })));
    }

    public void unblock(@NonNull final User user, @NonNull final com.syroren.im.shared.completion.Completion completion) {
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        // 1. 取消屏蔽
        ServiceProvider.get(Channel.class).run(new RPCUnblockUser(user, completion.beforeSuccess(() -> {
            // 2. 同步数据
            unblockUser(user);
        })));
    }

    /**
     * Touched by the work queue, RPC callbacks and public queries; single calls are atomic, and
     * the explicit lock is needed only where a check and a write must stay together.
     */
    private final Set<User> blockedUsers = Collections.synchronizedSet(new HashSet<>());

    /**
     * Identity token of the current open; null while closed.
     */
    private volatile Object currentSession;

    /**
     * Copy-on-write lets main-thread notification loops iterate while listeners are added or
     * removed, and a listener registered twice is kept once.
     */
    private final Set<BlacklistService.BlacklistListener> observers = new CopyOnWriteArraySet<>();

    public void addListener(@NonNull final BlacklistService.BlacklistListener listener) {
        // Registration is queued on the work queue, so it takes effect after this call returns,
        // not during it.
        HMRContext.work.async(() -> {
            observers.add(listener);
            Log.i(TAG, Trace.once().method("addListener").info("listener", listener.getClass().getSimpleName()).info("size", observers.size()));
        });
    }

    public void removeListener(@NonNull final BlacklistService.BlacklistListener listener) {
        HMRContext.work.async(() -> {
            observers.remove(listener);
            Log.i(TAG, Trace.once().method("removeListener").info("listener", listener.getClass().getSimpleName()).info("size", observers.size()));
        });
    }

     public boolean shouldReceiveMessage(HMR.Message message) {
        return message instanceof BlacklistNotifyMsg;
    }

    public void onReceiveMessage(HMR.Message message) {
        Assert.assertTrue(message instanceof BlacklistNotifyMsg);
        BlacklistNotifyMsg msg = (BlacklistNotifyMsg) message;
        Log.i(TAG, Trace.once().method("onReceiveMessage").info("isAdding", msg.isAdding).info("initiator", msg.initiator).info("target", msg.target));

        // Processing is deferred to the work queue, off the thread that delivered the message.
        HMRContext.work.async(() -> processNotificationMessage(msg));
    }

    private void processNotificationMessage(BlacklistNotifyMsg msg) {
        // The initiator decides the outcome: if it is the current user, the target is added or
        // removed and the set's events fire; otherwise another user acted on the current user, so
        // only onBlockedByUser or onUnblockedByUser fires with that initiator and the set stays
        // unchanged.
        if (msg.isAdding) {
            if (Identifiable.equals(msg.initiator, HMR.getMe())) {
                blockUser(msg.target);
            } else {
                notifyBlockedBy(msg.initiator);
            }
        } else {
            if (Identifiable.equals(msg.initiator, HMR.getMe())) {
                unblockUser(msg.target);
            } else {
                notifyUnblockedBy(msg.initiator);
            }
        }
    }

    private void notifyBlacklistChanged() {
        // The snapshot is taken before posting, so listeners receive the list as of this change
        // even if more changes happen before the main queue runs.
        final ArrayList<User> copy = new ArrayList<>(blockedUsers);
        DispatchQueue.main.async(() -> {
            for (BlacklistService.BlacklistListener l : observers) {
                l.onUpdateBlacklist(copy);
            }
        });
    }

    private void notifyBlockedBy(User user) {
        DispatchQueue.main.async(() -> {
            for (BlacklistService.BlacklistListener l : observers) {
                l.onBlockedByUser(user);
            }
        });
    }

    private void notifyUnblockedBy(User user) {
        DispatchQueue.main.async(() -> {
            for (BlacklistService.BlacklistListener l : observers) {
                l.onUnblockedByUser(user);
            }
        });
    }

    private void blockUser(User user) {
        // add returns false for a user who is already blocked, so the RPC success and a pushed
        // message for the same change fire events only once.
        if (!blockedUsers.add(user)) {
            return;
        }

        // The single-user event is posted before the whole-list update.
        DispatchQueue.main.async(() -> {
            for (BlacklistService.BlacklistListener l : observers) {
                l.onBlockUser(user);
            }
        });
        notifyBlacklistChanged();
    }

    private void unblockUser(User user) {
        if(!blockedUsers.remove(user)) {
            return;
        }

        DispatchQueue.main.async(() -> {
            for (BlacklistService.BlacklistListener l : observers) {
                l.onUnblockUser(user);
            }
        });
        notifyBlacklistChanged();
    }
}
