/*
 * Exercises the chat service against a stub chat server. It covers sending to a user, a group and
 * an app session, receiving from each, media sends that report preparation and upload progress,
 * and the error codes for invalid or refused sends. A shared service listener records state and
 * progress changes as strings in events, collects received messages and counts down the receiving
 * latch. chat() initializes the SDK and registers that listener, and tests that expect several
 * messages replace the latch before the sends. tearDown unregisters the listener and closes any
 * open session.
 */
package com.syroren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.syroren.im.model.chat.ContentProgress;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.MessageOptions;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.contents.Video;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import stubs.core.BlacklistServer;
import stubs.core.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Message> received = new CopyOnWriteArrayList<>();
    /**
     * The field is volatile because tests replace the latch with a larger count while callbacks
     * read this field to count it down.
     */
    private volatile CountDownLatch receiving = new CountDownLatch(1);
    private final ChatService.MessageServiceListener serviceListener = new ChatService.MessageServiceListener() {
        @Override
        public void onMessageReceived(@NonNull Message message) {
            received.add(message);
            receiving.countDown();
        }

        @Override
        public void onMessageStateUpdated(@NonNull Message message) {
            events.add("state " + message.getState().getClass().getSimpleName());
        }

        @Override
        public void onContentProgressUpdated(@NonNull Message message) {
            ContentProgress progress = message.getContent().getProgress();
            // Progress below total is logged as a part and anything else as done. For example, 512
            // of 2048 gives "progress part" and 2048 of 2048 gives "progress done".
            events.add(progress.getCurrent() < progress.getTotal() ? "progress part" : "progress done");
        }
    };

    private ChatService chat() {
        Sdk.init();
        ChatService chat = HMR.getService(ChatService.class);
        chat.addMessageServiceListener(serviceListener);
        return chat;
    }

    @After
    public void tearDown() {
        HMR.getService(ChatService.class).removeMessageServiceListener(serviceListener);
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    @Test
    public void sendsToUserWithStatesAndReceives() {
        ChatService chat = chat();
        Sdk.open(41);
        // The message is sent to the signed-in user's own id (41), so the same message comes back
        // through onMessageReceived.
        Message message = chat.createMessage(new User(41), chat.createText("hi"));
        chat.addStateListener(message, (msg, state) -> events.add("listener " + state.getClass().getSimpleName()));
        chat.addMessageListener(new User(41), new ChatService.MessageListener() {
            public void beforeSendingMessage(@NonNull Message m) { events.add("beforeSending"); }
            public void afterSendingMessage(@NonNull Message m) { events.add("afterSending"); }
            public void beforeReceivingMessage(@NonNull Message m) { events.add("beforeReceiving"); }
            public void afterReceivingMessage(@NonNull Message m) { events.add("afterReceiving"); }
        });
        Sdk.Result result = new Sdk.Result();
        chat.sendMessage(message, new MessageOptions(), result);
        assertNull(result.get());
        Sdk.await(receiving);
        // For each state, the per-message listener is heard before the service listener.
        // beforeSending follows Init, afterSending follows Archived, and the two receiving hooks
        // come last.
        assertEquals(List.of("listener Init", "state Init", "beforeSending", "listener Delivering",
                "state Delivering", "listener Archived", "state Archived", "afterSending",
                "beforeReceiving", "afterReceiving"), events);
        Message got = received.get(0);
        // The received message has the same uuid, so it is the sent message arriving back, with
        // the signed-in user as sender.
        assertEquals(message.getUuid(), got.getUuid());
        assertEquals(new User(41), got.getSender());
        assertEquals("hi", ((Text) got.getContent()).getText());
    }

    @Test
    public void sendsToGroupAndAppSession() {
        ChatService chat = chat();
        Sdk.open(43);
        Sdk.Result toGroup = new Sdk.Result();
        // send takes no options, unlike sendMessage. The result is still checked for a null error.
        chat.send(chat.createMessage(new Group(5), chat.createCustomContent(new byte[]{1})), toGroup);
        Sdk.Result toApp = new Sdk.Result();
        chat.send(chat.createMessage(new AppSession("game", 7, null), chat.createAppContent(10001, new byte[]{2})), toApp);
        assertNull(toGroup.get());
        assertNull(toApp.get());
        // Neither send produced a received message for the signed-in user.
        assertTrue(received.isEmpty());

        receiving = new CountDownLatch(3);
        // The stub server sends texts from user 42 to string targets. The assertion below shows
        // user_43 reaching the signed-in user, group_5 becoming Group(5) and app_7_game becoming
        // AppSession("game", 7).
        ChatServer.sendText(42, "user_43", "to me");
        ChatServer.sendText(42, "group_5", "to group");
        ChatServer.sendText(42, "app_7_game", "to app");
        Sdk.await(receiving);
        // For the one-to-one message the target is the sender (42), not the recipient. The group
        // and app-session messages keep their conversation as target.
        assertEquals(List.of(new User(42), new Group(5), new AppSession("game", 7, null)),
                received.stream().map(Message::getTarget).collect(Collectors.toList()));
    }

    @Test
    public void mediaReportsProgressAndArrives() {
        ChatService chat = chat();
        Sdk.open(44);
        receiving = new CountDownLatch(3);
        // A null result callback is accepted, and only the video send's result is checked.
        chat.send(chat.createMessage(new User(44), chat.createImage("a.jpg", 64, 48)), null);
        chat.send(chat.createMessage(new User(44), chat.createAudio("a.aac", 12)), null);
        Sdk.Result result = new Sdk.Result();
        chat.send(chat.createMessage(new User(44),
                chat.createVideo("v.mp4", 2048L, 640, 480, 30, "c.jpg", 64, 48)), result);
        assertNull(result.get());
        // By the time the video result is in, the preparing state and both a partial and a final
        // progress step have been recorded. Their order is not asserted.
        assertTrue(events.containsAll(List.of("state Preparing", "progress part", "progress done")));
        Sdk.await(receiving);
        // Index 2 relies on the three messages arriving in send order: image, audio, video.
        Video video = (Video) received.get(2).getContent();
        assertEquals(2048L, video.getSize());
        assertEquals(30, video.getDuration());
        assertEquals("c.jpg", video.getCoverUrl());
    }

    @Test
    public void refusesBadMessagesAndForbiddenSends() {
        ChatService chat = chat();
        // Before Sdk.open, sending fails with code 1009.
        assertEquals(1009, send(chat, chat.createMessage(new User(46), new Text("x"))).code);
        Sdk.open(45);
        // A null target, null content, a negative id and a null text all give the same code, 2001.
        assertEquals(2001, send(chat, chat.createMessage(null, new Text("x"))).code);
        assertEquals(2001, send(chat, chat.createMessage(new User(46), null)).code);
        assertEquals(2001, send(chat, chat.createMessage(new User(-1), new Text("x"))).code);
        assertEquals(2001, send(chat, chat.createMessage(new User(46), new Text(null))).code);
        // User 46 blocks the sender 45. The send then fails with 3001 and the message ends in a
        // Failed state.
        BlacklistServer.block(46, 45);
        assertEquals(3001, send(chat, chat.createMessage(new User(46), new Text("x"))).code);
        assertTrue(events.contains("state Failed"));
        BlacklistServer.unblock(46, 45);
        // Once unblocked, the same kind of send succeeds with a null error.
        assertNull(send(chat, chat.createMessage(new User(46), new Text("x"))));
    }

    private static Error send(ChatService chat, Message message) {
        Sdk.Result result = new Sdk.Result();
        // Options are passed as null. The successful send in refusesBadMessagesAndForbiddenSends
        // shows that sendMessage accepts this.
        chat.sendMessage(message, null, result);
        return result.get();
    }
}
