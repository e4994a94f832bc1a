/*
 * Handles blacklist queries and block/unblock requests through a native bridge that replies
 * asynchronously. Each request gets a request id and its completion is parked in a static map
 * under that id before the native call is made. The native layer later delivers a numbered
 * notification to handleNotify, which decodes it, removes the parked completion and dispatches the
 * result. Notifications 961 to 964 carry pushed block events, and these go to registered listeners
 * instead. initService must run before any reply can reach this object, because it registers the
 * object as a notification listener.
 */
package com.syroren.im._internals;

import androidx.annotation.NonNull;

import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.helper.BlacklistNative;
import com.syroren.im._internals.bridge.helper.BlacklistNotification;
import com.syroren.im._internals.bridge.helper.HummerDispatch;
import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im._internals.bridge.helper.HummerNotification;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The pending-request maps and the listener set are static, so all instances share them and a
 * reply is matched no matter which instance sent the request.
 */
public class BlacklistServiceImpl implements BlacklistService, ServiceProvider.Service, HummerNative.NotificationListener {

    @Override
    public void initService() {
        HummerNative.registerNotificationListener(this);
    }

    @Override
    public void openService(@NonNull HMRCompletion completion) {
        // Opening needs no setup here, so the completion succeeds at once.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public int serviceSort() {
        return 0;
    }

    @Override
    public void closeService() {
    }

    @Override
    public void listBlacklist(HMR.CompletionArg<List<User>> completion) {
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletionArg<List<User>> c = new HMRCompletionArg<>(requestId, completion);
        // A null completion is still wrapped but never parked, so its reply finds no entry.
        // Parking happens before the native call so the entry already exists when the reply is
        // handled.
        if (completion != null) {
            LIST_BLACKLIST_COMPLETIONS.put(requestId, c);
        }
        BlacklistNative.listBlacklist(requestId.getId());
    }

    @Override
    public void isBlocked(@NonNull User user, HMR.CompletionArg<Boolean> completion) {
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletionArg<Boolean> c = new HMRCompletionArg<>(requestId, completion);
        // The check runs despite @NonNull. A null user, or a negative id such as -1, fails at once
        // with INVALID_PARAMETER, and nothing is parked or sent to the native layer.
        if (user == null || user.getId() < 0L) {
            CompletionUtils.dispatchFailure(c, new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Invalid Operated Uid"));
            return;
        }
        if (completion != null) {
            IS_BLOCKED_COMPLETIONS.put(requestId, c);
        }
        BlacklistNative.isBlocked(requestId.getId(), user);
    }

    @Override
    public void block(@NonNull User user, HMR.Completion completion) {
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        // Same validation as isBlocked: an invalid user fails immediately and no block request is
        // sent.
        if (user == null || user.getId() < 0L) {
            CompletionUtils.dispatchFailure(c, new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Invalid Operated Uid"));
            return;
        }
        if (completion != null) {
            // Block and unblock both park in BLACKLIST_COMPLETIONS, because their replies share
            // one callback shape and are told apart only by request id.
            BLACKLIST_COMPLETIONS.put(requestId, c);
        }
        BlacklistNative.block(requestId.getId(), user);
    }

    @Override
    public void unblock(@NonNull User user, HMR.Completion completion) {
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        // Same validation as isBlocked: an invalid user fails immediately and no unblock request
        // is sent.
        if (user == null || user.getId() < 0L) {
            CompletionUtils.dispatchFailure(c, new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Invalid Operated Uid"));
            return;
        }
        if (completion != null) {
            BLACKLIST_COMPLETIONS.put(requestId, c);
        }
        BlacklistNative.unblock(requestId.getId(), user);
    }

    @Override
    public void addListener(BlacklistService.BlacklistListener listener) {
        if (listener != null) {
            synchronized (BLACKLIST_LISTENERS) {
                BLACKLIST_LISTENERS.add(listener);
            }
        }
        // The report is sent even when the listener is null and nothing was added.
        HMRContext.reportReturnCode("HMRAddBlacklistListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeListener(BlacklistService.BlacklistListener listener) {
        if (listener != null) {
            synchronized (BLACKLIST_LISTENERS) {
                BLACKLIST_LISTENERS.remove(listener);
            }
        }
        // As in addListener, the report is sent whether or not anything was removed.
        HMRContext.reportReturnCode("HMRRemoveBlacklistListener", HMRContext.getCurrentTime());
    }

    @Override
    public void handleNotify(int type, byte[] data) {
        // Blacklist notifications are the 9xx range
        int notifyType = type / 100;
        // Integer division keeps only the hundreds digit, so 903 / 100 = 9 passes and 1001 / 100 =
        // 10 returns early. Any 9xx code not matched below is silently ignored.
        if (notifyType != 9) {
            return;
        }
        // Decoding or dispatch failures are logged with the type and swallowed, so they never
        // propagate back to the caller of handleNotify.
        try {
            if (type == 901) {
                handleCallbackOnListBlacklist(data);
            } else if (type == 902) {
                handleCallbackOnIsUserBlocked(data);
            } else if (type == 903) {
                handleCallbackOnBlockUser(data);
            } else if (type == 904) {
                handleCallbackOnUnblockUser(data);
            } else if (type == 961) {
                handleBlacklistNotification(data, 961);
            } else if (type == 962) {
                handleBlacklistNotification(data, 962);
            } else if (type == 963) {
                handleBlacklistNotification(data, 963);
            } else if (type == 964) {
                handleBlacklistNotification(data, 964);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
        }
    }

    private void handleCallbackOnListBlacklist(byte[] data) {
        BlacklistNotification.CallbackOnListBlacklist notify = new BlacklistNotification.CallbackOnListBlacklist();
        notify.unmarshall(data);
        BlacklistNotification.OnListBlacklist callback = notify.get();
        RequestId requestId = new RequestId(callback.getRequestId());
        // remove fetches and discards the parked entry, so a second reply with the same id finds
        // nothing. If no completion was parked, null is what reaches dispatchCompletion.
        HMRCompletionArg<List<User>> completion = LIST_BLACKLIST_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callback.getUsers(), callback.getCode(), callback.getDesc());
        HMRContext.report("HMRListBlacklist", callback.getRequestId(), callback.getCode());
    }

    private void handleCallbackOnIsUserBlocked(byte[] data) {
        BlacklistNotification.CallbackOnIsUserBlocked notify = new BlacklistNotification.CallbackOnIsUserBlocked();
        notify.unmarshall(data);
        BlacklistNotification.OnIsUserBlocked callback = notify.get();
        RequestId requestId = new RequestId(callback.getRequestId());
        HMRCompletionArg<Boolean> completion = IS_BLOCKED_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callback.getIsBlock(), callback.getCode(), callback.getDesc());
        HMRContext.report("HMRIsBlocked", callback.getRequestId(), callback.getCode());
    }

    private void handleCallbackOnBlockUser(byte[] data) {
        handleBaseCallback(data, "HMRBlock");
    }

    private void handleCallbackOnUnblockUser(byte[] data) {
        handleBaseCallback(data, "HMRUnblock");
    }

    /**
     * Shared by replies 903 and 904, whose payload holds only request id, code and description.
     * functionName only labels the report.
     */
    private void handleBaseCallback(byte[] data, String functionName) {
        HummerNotification.NotifyBaseCallback notify = new HummerNotification.NotifyBaseCallback();
        notify.unmarshall(data);
        HummerNotification.BaseCallback callback = notify.get();
        RequestId requestId = new RequestId(callback.getRequestId());
        HMRCompletion completion = BLACKLIST_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
        HMRContext.report(functionName, callback.getRequestId(), callback.getCode());
    }

    public void handleBlacklistNotification(byte[] data, int type) {
        BlacklistNotification.NotifyOnBlockUser notify = new BlacklistNotification.NotifyOnBlockUser();
        notify.unmarshall(data);
        BlacklistNotification.OnBlockUser info = notify.get();
        // The payload is decoded on the notifying thread; only the listener calls are handed to
        // runOutAction.
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so a listener may add or
                // remove listeners during its callback. Holding the lock makes addListener and
                // removeListener calls from other threads wait until the fan-out ends.
                synchronized (BLACKLIST_LISTENERS) {
                    for (BlacklistListener listener : BLACKLIST_LISTENERS) {
                        if (type == 961) {
                            listener.onBlockUser(info.getUser());
                        } else if (type == 962) {
                            listener.onUnblockUser(info.getUser());
                        } else if (type == 963) {
                            listener.onBlockedByUser(info.getUser());
                        } else if (type == 964) {
                            listener.onUnblockedByUser(info.getUser());
                        }
                    }
                }
            }
        });
    }

    /**
     * Writers in this class also synchronize on the set itself, even though it is a copy-on-write
     * set.
     */
    private static final Set<BlacklistListener> BLACKLIST_LISTENERS = new CopyOnWriteArraySet<>();

    private static final Map<RequestId, HMRCompletion> BLACKLIST_COMPLETIONS = new ConcurrentHashMap<>();

    private static final Map<RequestId, HMRCompletionArg<List<User>>> LIST_BLACKLIST_COMPLETIONS = new ConcurrentHashMap<>();

    private static final Map<RequestId, HMRCompletionArg<Boolean>> IS_BLOCKED_COMPLETIONS = new ConcurrentHashMap<>();

    private static final String TAG = "BlacklistService";

}
