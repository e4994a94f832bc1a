/*
 * Notification service that registers the notification parser with the message-queue service,
 * subscribes to that service once opened, and passes each received NotificationMessage to every
 * registered listener. Subscribing, unsubscribing, manual pulls and listener add/remove are all
 * posted to HMRContext.work, while delivery runs synchronously on DispatchQueue.main. send checks
 * login state and receiver, chooses a message adapter by receiver scope, and runs the resulting
 * RPC on the Channel.
 */
package com.syroren.im._internals.notif;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.channel.Channel;
import com.syroren.im.id.ScopeAll;
import com.syroren.im.id.ScopeSignal;
import com.syroren.im.services.mq.MQService;
import com.syroren.im.services.notification.NotificationMessage;
import com.syroren.im.services.notification.NotificationService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.MessageAdapt;
import com.syroren.im.shared.ServiceProvider;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.HashSet;
import java.util.Set;

public final class NotificationServiceImpl implements MQService.MQSubscriber, NotificationService {

    public static final String TAG = "NotificationService";
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and listeners are notified in
     * no fixed order.
     */
    private final Set<Listener> mListeners = new HashSet<>();

    @Override
    public void initService() {
        // The parser is registered here, before openService subscribes, so notify records can
        // already be decoded when delivery starts.
        HMR.getService(MQService.class).registerMsgParser(new MQSNotificationMsgParser());
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return null;
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        // MQService is the only dependency declared; the other two dependency lists return null.
        return new Class[] { MQService.class };
    }

    @Override
    public void openService(@NonNull Completion completion) {
        // Success is dispatched inside the same task, only after the subscriber has been added.
        HMRContext.work.async(() -> {
            HMR.getService(MQService.class).addSubscriber(this);
            CompletionUtils.dispatchSuccess(completion);
        });
    }

    @Override
    public void closeService() {
        // No completion is offered, so removal takes effect some time after this method returns.
        HMRContext.work.async(() -> {
            HMR.getService(MQService.class).removeSubscriber(this);
        });
    }

    @Override
    public void loadManually() {
        HMRContext.work.async(() -> HMR.getService(MQService.class).pullManually());
    }

    @Override
    public void send(@NonNull NotificationMessage message, @NonNull Completion completion) {
        com.syroren.im.Error error = null;

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            error = new com.syroren.im.Error(1011, "User not login, or using anonymous mode");
        }

        // This check runs after the login check and overwrites its error, so a message with no
        // receiver sent while logged out reports 1002, not 1011.
        if (message.getReceiver() == null) {
            error = new com.syroren.im.Error(1002, "Bad message, no receiver found");
        }

        if (error != null) {
            CompletionUtils.dispatchFailure(completion, error);
            return;
        }

        MessageAdapt adapt = null;
        // Only ScopeSignal and ScopeAll receivers get an adapter; any other receiver type, or a
        // missing entry in sharedAdapts, fails with 1002 "unsupported receiver".
        if (message.getReceiver() instanceof ScopeSignal) {
            adapt = NotificationMessage.sharedAdapts.get(ScopeSignal.class);
        } else if (message.getReceiver() instanceof ScopeAll) {
            adapt = NotificationMessage.sharedAdapts.get(ScopeAll.class);
        }

        if (adapt != null) {
            // The completion is handed to the adapter with the message, and this method does not
            // dispatch it itself on this path.
            final Channel.RPC rpc = (Channel.RPC) adapt.transform(message, completion);
            ServiceProvider.get(Channel.class).run(rpc);
        } else {
            CompletionUtils.dispatchFailure(completion,
                    new com.syroren.im.Error(1002, "Bad message, unsupported receiver"));
        }
    }

    @Override
    public void addListener(Listener listener) {
        HMRContext.work.async(() -> {
            mListeners.add(listener);
            Log.d(TAG, Trace.once()
                    .method("addListener")
                    .info("listener", listener.getClass().getSimpleName())
                    .info("size", mListeners.size())
            );
        });
    }

    @Override
    public void removeListener(Listener listener) {
        HMRContext.work.async(() -> {
            mListeners.remove(listener);
            Log.d(TAG, Trace.once()
                    .method("removeListener")
                    .info("listener", listener.getClass().getSimpleName())
                    .info("size", mListeners.size())
            );
        });
    }

    @Override
    public boolean shouldReceiveMessage(HMR.Message message) {
        // onReceiveMessage casts to NotificationMessage without checking, so it depends on
        // messages having passed this filter.
        return message instanceof NotificationMessage;
    }

    @Override
    public void onReceiveMessage(HMR.Message message) {
        // sync blocks the calling thread until every listener has run on the main queue.
        DispatchQueue.main.sync(() -> {
            for (Listener listener : mListeners) {
                listener.onReceiveNotificationMessages((NotificationMessage) message);
            }
        });
    }
}
