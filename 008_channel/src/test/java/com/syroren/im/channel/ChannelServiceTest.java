/*
 * Robolectric tests that drive ChannelService through the Sdk helper: a test opens a session as a
 * numeric user, issues join, leave or send calls, and turns each completion into an integer code
 * where 0 means success and anything else is an ErrorEnum code. The message tests register an
 * Inbox listener, wait on its latch while Sdk idles the main looper, and remove the listener in a
 * finally block. tearDown closes any open session, so the next test starts signed out. Each test
 * uses its own room name, and every test that opens a session uses its own user id.
 */
package com.syroren.im.channel;

import static org.junit.Assert.assertEquals;

import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im.Sdk;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import stubs.core.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelServiceTest {
    /**
     * Listeners added to this service are removed in finally blocks, so a listener from one test
     * never sees a later test's messages.
     */
    private final ChannelService channels = ChannelService.getInstance();

    @After
    public void tearDown() {
        // channelIdString never opens a session, so close is called only when getMe reports a
        // signed-in user.
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    /**
     * Passes null options and blocks until the completion fires, returning 0 or the error code.
     */
    private int join(ChannelId channelId) {
        Sdk.Result result = new Sdk.Result();
        channels.joinChannel(channelId, null, result);
        return code(result);
    }

    private int leave(ChannelId channelId) {
        Sdk.Result result = new Sdk.Result();
        channels.leaveChannel(channelId, result);
        return code(result);
    }

    private int send(ChannelId channelId, String text) {
        Sdk.Result result = new Sdk.Result();
        channels.sendP2CMessage(channelId, HMR.createTextMessage(text), null, result);
        return code(result);
    }

    /**
     * result.get() idles the main looper until the completion runs and fails the test after about
     * ten seconds; a null error maps to 0, so a code of 0 is never an error code here.
     */
    private static int code(Sdk.Result result) {
        com.syroren.im.Error error = result.get();
        return error == null ? 0 : error.code;
    }

    /** Listens until one P2C text arrives; returns the channel, sender and text it got. */
    private static final class Inbox implements ChannelService.ChannelEventListener {
        /**
         * Opens on the first message only; a later message would still overwrite last.
         */
        final CountDownLatch got = new CountDownLatch(1);
        /**
         * Holds {channelId, user, text} in that order; the assertions index into it as 0, 1 and 2.
         */
        final AtomicReference<Object[]> last = new AtomicReference<>();

        @Override
        public void onP2CTextMessageReceived(ChannelId channelId, User user, TextMessage message) {
            // The text is read out here so the assertions compare plain strings.
            last.set(new Object[]{channelId, user, message.getText()});
            got.countDown();
        }
    }

    @Test
    public void joinAndLeave() {
        Sdk.open(801);
        ChannelId channelId = new ChannelId("room-1", "cn");
        assertEquals(0, join(channelId));
        // Joining a channel the user is already in is refused with its own code rather than
        // succeeding twice.
        assertEquals(ErrorEnum.CHANNEL_USER_ALREADY_JOINED.getCode(), join(channelId));
        assertEquals(0, leave(channelId));
        // The second leave fails because the first one already removed the membership.
        assertEquals(ErrorEnum.USER_NOT_IN_CHANNEL.getCode(), leave(channelId));
    }

    @Test
    public void closeLeavesChannels() {
        ChannelId channelId = new ChannelId("room-2", "cn");
        Sdk.open(802);
        assertEquals(0, join(channelId));
        // After close and a fresh open as the same user 802, leave fails, which shows that close
        // ended the channel membership.
        Sdk.close();
        Sdk.open(802);
        assertEquals(ErrorEnum.USER_NOT_IN_CHANNEL.getCode(), leave(channelId));
    }

    @Test
    public void sendP2CTextComesBack() {
        Sdk.open(803);
        ChannelId channelId = new ChannelId("room-3", "cn");
        assertEquals(0, join(channelId));
        Inbox inbox = new Inbox();
        channels.addChannelEventListener(inbox);
        try {
            // A successful send is not enough: the same text must also come back to the sender
            // through the listener.
            assertEquals(0, send(channelId, "hello"));
            Sdk.await(inbox.got);
        } finally {
            channels.removeChannelEventListener(inbox);
        }
        assertEquals(channelId, inbox.last.get()[0]);
        // The echoed message names the local user 803 as its sender.
        assertEquals(new User(803), inbox.last.get()[1]);
        assertEquals("hello", inbox.last.get()[2]);
    }

    @Test
    public void receiveP2CTextFromAnotherMember() {
        Sdk.open(804);
        ChannelId channelId = new ChannelId("room-4", "cn");
        assertEquals(0, join(channelId));
        Inbox inbox = new Inbox();
        channels.addChannelEventListener(inbox);
        try {
            // The stub server makes user 905 join room-4 and send to it, so the message arrives as
            // a push from another member.
            ChannelServer.join(905, "room-4", "cn");
            ChannelServer.sendP2CText(905, "room-4", "cn", "hi all");
            Sdk.await(inbox.got);
        } finally {
            channels.removeChannelEventListener(inbox);
        }
        assertEquals(channelId, inbox.last.get()[0]);
        assertEquals(new User(905), inbox.last.get()[1]);
        assertEquals("hi all", inbox.last.get()[2]);
    }

    @Test
    public void refusedRequests() {
        Sdk.init();
        ChannelId channelId = new ChannelId("room-5", "cn");
        // Sdk.init without open means no user is signed in, so join is refused as unauthorized.
        assertEquals(ErrorEnum.UNAUTHORIZED_EXCEPTION.getCode(), join(channelId));
        Sdk.open(805);
        // A null channel id is refused before any membership check.
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), join(null));
        // User 805 never joined room-5, so the send is refused.
        assertEquals(ErrorEnum.USER_NOT_IN_CHANNEL.getCode(), send(channelId, "nobody hears"));
    }

    @Test
    public void channelIdString() {
        Sdk.init();
        ChannelId channelId = new ChannelId("room-6", "cn");
        // The string form must parse back into an equal ChannelId.
        String text = IDFactory.makeString(channelId);
        assertEquals("channel_room-6/region_cn", text);
        assertEquals(channelId, IDFactory.makeId(text));
    }
}
