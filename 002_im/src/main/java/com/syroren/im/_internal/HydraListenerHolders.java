/*
 * Single native-side listener that passes each incoming message to every registered
 * Hydra.Listener. Hummer.init registers the instance with native code, and Hydra's add and remove
 * methods edit the listener set. Each onRecv variant builds a ServiceId, Data and Message for each
 * listener and calls the matching Listener overload.
 */
package com.syroren.im._internal;

import com.syroren.im.Data;
import com.syroren.im.DigitGroup;
import com.syroren.im.Hydra;
import com.syroren.im.Message;
import com.syroren.im.ServiceId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HydraListenerHolders implements HummerJNIProxy.HydraListenerProxy {
    @Override
    public void onRecv(String serviceName, String functionName, String context, HashMap<String,String> headers, String proto, byte[] body) {
        synchronized (listeners) {
            // The loop walks a copy, so a listener may add or remove listeners during its callback
            // without breaking iteration. The lock is reentrant for that thread, but other threads
            // wait until every listener returns.
            for (Hydra.Listener l : new HashSet<>(listeners)) {
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data data = new Data(proto, body);
                Message message = new Message(context, headers, data);
                l.onRecv(serviceId, message);
            }
        }
    }

    @Override
    public void onRecv(String serviceName, String functionName, String strGroup, String context, HashMap<String,String> headers, String proto, byte[] body) {
        synchronized (listeners) {
            for (Hydra.Listener l : new HashSet<>(listeners)) {
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data data = new Data(proto, body);
                Message message = new Message(context, headers, data);
                l.onRecv(serviceId, strGroup, message);
            }
        }
    }

    @Override
    public void onRecv(String serviceName, String functionName, long groupType, long groupId, String context, HashMap<String,String> headers, String proto, byte[] body) {
        synchronized (listeners) {
            for (Hydra.Listener l : new HashSet<>(listeners)) {
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data data = new Data(proto, body);
                Message message = new Message(context, headers, data);
                // The numeric group type and id are rebuilt into a DigitGroup for each listener.
                DigitGroup dgroup = new DigitGroup(groupType, groupId);
                l.onRecv(serviceId, dgroup, message);
            }
        }
    }

    public static HydraListenerHolders getInstance() {
        return instance;
    }

    public void addListener(Hydra.Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Hydra.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private HydraListenerHolders() {}
    /**
     * A set, so a listener added twice still gets each message only once, and a single removal
     * drops it.
     */
    private Set<Hydra.Listener> listeners = new HashSet<>();
    private static HydraListenerHolders instance = new HydraListenerHolders();
}
