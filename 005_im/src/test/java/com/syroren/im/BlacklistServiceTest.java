/*
 * Robolectric tests of the blacklist service. They cover blocking, checking, listing and
 * unblocking a user, hearing other users block and unblock the signed-in user through the stub
 * server, and the error codes for calls made before open or with bad users. Each test gets the
 * service from blacklist(), which initializes the SDK and registers the shared listener. tearDown
 * removes that listener and closes any open session. Listener callbacks are turned into strings
 * and counted on a latch, so a test can wait for its two events before checking their order.
 */
package com.syroren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubs.core.BlacklistServer;

@RunWith(RobolectricTestRunner.class)
public class BlacklistServiceTest {
    /**
     * Callbacks append to this list and the test reads it after awaiting heard. The assertions
     * compare its exact order.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Both tests that await this latch expect exactly two listener events.
     */
    private volatile CountDownLatch heard = new CountDownLatch(2);
    private final BlacklistService.BlacklistListener listener = new BlacklistService.BlacklistListener() {
        public void onBlockUser(@NonNull User user) { hear("block " + user.getId()); }
        public void onUnblockUser(@NonNull User user) { hear("unblock " + user.getId()); }
        public void onBlockedByUser(@NonNull User user) { hear("blockedBy " + user.getId()); }
        public void onUnblockedByUser(@NonNull User user) { hear("unblockedBy " + user.getId()); }
    };

    /**
     * The event is added before the latch is counted down, so once await returns the entry is
     * already in the list.
     */
    private void hear(String event) {
        events.add(event);
        heard.countDown();
    }

    private BlacklistService blacklist() {
        Sdk.init();
        BlacklistService blacklist = HMR.getService(BlacklistService.class);
        blacklist.addListener(listener);
        return blacklist;
    }

    @After
    public void tearDown() {
        // The shared listener is removed here so it is not left registered on the service for the
        // next test.
        HMR.getService(BlacklistService.class).removeListener(listener);
        // Close only when a user is signed in, for example when a test failed before or after
        // Sdk.open.
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    @Test
    public void blocksListsAndUnblocks() {
        BlacklistService blacklist = blacklist();
        Sdk.open(51);
        Sdk.Result block = new Sdk.Result();
        blacklist.block(new User(52), block);
        assertNull(block.get());
        Sdk.Value<Boolean> blocked = new Sdk.Value<>();
        blacklist.isBlocked(new User(52), blocked);
        assertTrue(blocked.get());
        Sdk.Value<List<User>> list = new Sdk.Value<>();
        blacklist.listBlacklist(list);
        assertEquals(List.of(new User(52)), list.get());
        Sdk.Result unblock = new Sdk.Result();
        blacklist.unblock(new User(52), unblock);
        assertNull(unblock.get());
        Sdk.Value<Boolean> after = new Sdk.Value<>();
        blacklist.isBlocked(new User(52), after);
        assertFalse(after.get());
        // Wait for both listener events before checking them, since the results above do not show
        // when the events were delivered.
        Sdk.await(heard);
        assertEquals(List.of("block 52", "unblock 52"), events);
    }

    @Test
    public void hearsOtherUsersBlockingMe() {
        blacklist();
        Sdk.open(53);
        // The stub server makes user 54 block the signed-in user 53, which the listener hears as
        // blockedBy 54.
        BlacklistServer.block(54, 53);
        BlacklistServer.unblock(54, 53);
        Sdk.await(heard);
        assertEquals(List.of("blockedBy 54", "unblockedBy 54"), events);
    }

    @Test
    public void refusesBadCalls() {
        BlacklistService blacklist = blacklist();
        // Before Sdk.open, block fails with code 1009, and listBlacklist below fails with the same
        // code.
        assertEquals(1009, block(blacklist, new User(56)).code);
        Sdk.Value<List<User>> list = new Sdk.Value<>();
        blacklist.listBlacklist(list);
        assertEquals(1009, list.error().code);
        Sdk.open(55);
        // After opening, a negative id gives 2001 and blocking one's own id (55) gives 3011.
        assertEquals(2001, block(blacklist, new User(-1)).code);
        assertEquals(3011, block(blacklist, new User(55)).code);
    }

    private static Error block(BlacklistService blacklist, User user) {
        Sdk.Result result = new Sdk.Result();
        blacklist.block(user, result);
        return result.get();
    }
}
