/*
 * Singleton facade for remote calls, group subscriptions and incoming-message listeners. rpc and
 * the subscribe methods go straight to native calls. Listeners are kept in the shared
 * HydraListenerHolders, which native code calls once Hummer.init has registered it.
 */
package com.syroren.im;

import com.syroren.im._internal.HummerJNIProxy;
import com.syroren.im._internal.HydraListenerHolders;

import java.util.List;

public class Hydra {

    public static Hydra hydra() {
        return hydra;
    }

    /**
     * The three onRecv variants match messages addressed directly, to a string group, or to a
     * numeric group.
     */
    public interface Listener {
        public void onRecv(ServiceId serviceId, Message message);
        public void onRecv(ServiceId serviceId, String strGroup, Message message);
        public void onRecv(ServiceId serviceId, DigitGroup digitGroup, Message message);
    }

    public interface RPCCompletion {
        public void onSuccess(long rpcId, ServiceId serviceId, Message result);
        public void onFailed(long rpcId, ServiceId serviceId, Code code, Message reqMessage);
    }

    public long rpc(ServiceId serviceId, Message message, RPCCompletion completion) {
        // The completion is wrapped with the service id and request message so that a failure can
        // hand the original request back; the returned number is the rpc id, also passed to the
        // completion.
        return HummerJNIProxy.jniRPC(serviceId, message, new HummerJNIProxy.RPCCompletionProxy(serviceId, message, completion));
    }

    public void subscribeStrGroups(List<String> strGroups) {
        HummerJNIProxy.jniSubscribe(strGroups);
    }

    public void subscribeDigitGroups(List<DigitGroup> digitGroups) {
        HummerJNIProxy.jniSubscribeDGroups(digitGroups);
    }

    public void unsubscribeStrGroups(List<String> strGroups) {
        HummerJNIProxy.jniUnsubscribe(strGroups);
    }

    public void unsubscribeDigitGroups(List<DigitGroup> digitGroups) {
        HummerJNIProxy.jniUnsubscribeDGroups(digitGroups);
    }

    public void addListener(Listener listener) {
        HydraListenerHolders.getInstance().addListener(listener);
    }

    public void removeListener(Listener listener) {
        HydraListenerHolders.getInstance().removeListener(listener);
    }

    private Hydra() {}
    private static Hydra hydra = new Hydra();
}
