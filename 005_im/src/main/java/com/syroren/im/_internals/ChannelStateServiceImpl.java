/*
 * Exposes the native channel's connection state, both on demand and as change events. getState
 * queries the native layer synchronously and maps its numeric code to ChannelState. handleNotify
 * reacts only to the state-changed notification: it decodes the old and new codes and hands the
 * listener callbacks to HummerDispatch. The listener set is a static plain HashSet, and every
 * access to it synchronizes on the set. initService must run for change events to arrive.
 */
package com.syroren.im._internals;

import androidx.annotation.NonNull;

import com.syroren.im._internals.bridge.helper.HummerDispatch;
import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im._internals.bridge.helper.HummerNotification;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.RequestId;
import com.syroren.im.service.ChannelStateService;

import java.util.HashSet;
import java.util.Set;

public class ChannelStateServiceImpl implements ChannelStateService, ServiceProvider.Service, HummerNative.NotificationListener {
    private static final String TAG = "ChannelStateServiceImpl";

    @Override
    public void handleNotify(int type, byte[] data) {
        // Every notification type is logged, though only the state change is acted on.
        Log.i(TAG, "handleNotify | type: " + type);
        if (type == HummerNotification.NOTIFY_HUMMER_STATE_CHANGED) {
            handleHummerStateChanged(data);
        }
    }

    @Override
    public void initService() {
        HummerNative.registerNotificationListener(this);
    }

    @Override
    public void openService(@NonNull HMRCompletion completion) {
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
    public ChannelState getState() {
        long now = HMRContext.getCurrentTime();
        // The request id only tags the native query; nothing is parked, because the call returns
        // the state directly.
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        int state = HummerNative.getState(requestId.getId());
        ChannelState channelState = getConvertState(state);
        HMRContext.reportReturnCode("HMRGetChannelState", now);
        return channelState;
    }


    @Override
    public void addChannelStateListener(@NonNull ChannelStateListener listener) {
        // The report is sent before the null check, so a null listener still produces one.
        HMRContext.reportReturnCode("HMRAddChannelStateListener", HMRContext.getCurrentTime());
        if (listener != null) {
            synchronized (mChannelStateListener) {
                mChannelStateListener.add(listener);
            }
        }
    }

    @Override
    public void removeChannelStateListener(@NonNull ChannelStateListener listener) {
        HMRContext.reportReturnCode("HMRRemoveChannelStateListener", HMRContext.getCurrentTime());
        if (listener != null) {
            synchronized (mChannelStateListener) {
                mChannelStateListener.remove(listener);
            }
        }
    }

    private class NotifyHummerStateChanged extends Marshallable {
        private Object notification;

        public Object get() {
            return notification;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Java evaluates arguments left to right, so the two ints and then the string are
            // popped in payload order. Reordering these calls would misread the buffer.
            notification = new HummerNotification.HummerStateChanged(popInt(), popInt(), popString16UTF8());
        }
    }

    private void handleHummerStateChanged(byte[] data) {
        NotifyHummerStateChanged base = new NotifyHummerStateChanged();
        base.unmarshall(data);
        HummerNotification.HummerStateChanged notify = (HummerNotification.HummerStateChanged) base.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                // Callbacks run while the set's lock is held, over a copy, so a listener may add
                // or remove listeners from inside its callback.
                synchronized (mChannelStateListener) {
                    for (ChannelStateListener l : new HashSet<>(mChannelStateListener)) {
                        // Every listener gets the same pair, recomputed from the one decoded
                        // notification; for example, codes 3 and 4 give Connecting then Connected.
                        ChannelState oldState = getConvertState(notify.getOldState());
                        ChannelState newState = getConvertState(notify.getNewState());

                        l.onUpdateChannelState(oldState, newState);
                    }
                }
            }
        });
    }

    // Maps the native connection state code to the public channel state
    private static ChannelState getConvertState(int state) {
        // Codes outside 0 to 4, such as 7 or -1, fall back to Disconnected.
        switch (state) {
            case 0:
            case 1:
                return ChannelState.Disconnected;
            case 2:
            case 3:
                return ChannelState.Connecting;
            case 4:
                return ChannelState.Connected;
            default:
                return ChannelState.Disconnected;
        }
    }

    /**
     * A plain HashSet, so every read and write in this class synchronizes on it.
     */
    private static final Set<ChannelStateListener> mChannelStateListener = new HashSet<>();
}
