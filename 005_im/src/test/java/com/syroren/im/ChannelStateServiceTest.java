/*
 * Checks that the channel state service reports Disconnected before login, Connected after open
 * and Disconnected after close. It also checks that a listener hears every transition in order.
 * The latch counts the three expected transitions, so the test waits for the last one before
 * comparing. Self-removing listeners are registered alongside the main one to check that removing
 * a listener during notification leaves delivery to the others intact.
 */
package com.syroren.im;

import static org.junit.Assert.assertEquals;

import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.ChannelStateService.ChannelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ChannelStateServiceTest {
    @Test
    public void followsConnectionState() {
        Sdk.init();
        ChannelStateService service = HMR.getService(ChannelStateService.class);
        assertEquals(ChannelState.Disconnected, service.getState());
        List<String> changes = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        ChannelStateService.ChannelStateListener listener = (from, to) -> {
            changes.add(from + ">" + to);
            done.countDown();
        };
        service.addChannelStateListener(listener);
        // Two listeners that remove themselves in their callback hear the first change only, and
        // the others still hear every change.
        List<String> once = new CopyOnWriteArrayList<>();
        // Two such listeners each record the first change once, which gives the two identical
        // entries in the last assertion.
        for (int i = 0; i < 2; i++) {
            service.addChannelStateListener(new ChannelStateService.ChannelStateListener() {
                @Override
                public void onUpdateChannelState(ChannelState from, ChannelState to) {
                    once.add(from + ">" + to);
                    service.removeChannelStateListener(this);
                }
            });
        }
        // Opening drives Disconnected to Connecting to Connected, and the self-removing listeners
        // are already gone after the first step.
        Sdk.open(61);
        assertEquals(ChannelState.Connected, service.getState());
        Sdk.close();
        Sdk.await(done);
        // The listener is removed before asserting, so nothing it hears later can change the
        // compared list.
        service.removeChannelStateListener(listener);
        assertEquals(List.of("Disconnected>Connecting", "Connecting>Connected", "Connected>Disconnected"), changes);
        assertEquals(ChannelState.Disconnected, service.getState());
        assertEquals(List.of("Disconnected>Connecting", "Disconnected>Connecting"), once);
    }
}
