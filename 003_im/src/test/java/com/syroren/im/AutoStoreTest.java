/*
 * Robolectric tests that the chat store keeps what ChatService sends and receives, that the
 * store's filter decides which messages are kept, and that a message left pending is loaded as
 * Failed on the next open. Each test opens the SDK as its own user number, and the database path
 * shows that each user has its own file. The first two tests wait on a CountDownLatch that the
 * archived listener counts down, then read the chats and messages the store built. tearDown closes
 * the SDK only if a test left a user logged in.
 */
package com.syroren.im;

import static com.syroren.im.ChatStoreTest.settle;
import static com.syroren.im.ChatStoreTest.store;
import static com.syroren.im.MessageStoreTest.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.core.ChatServer;

/**
 * The chat store keeps what ChatService sends and receives (through the stand-in), as the filter
 * allows.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStoreTest {
    @After
    public void tearDown() {
        // A test that already called Sdk.close leaves no user, so nothing is closed a second time.
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    /** Sends a text and waits for the send's completion. */
    static void send(com.syroren.im.model.id.Identifiable to, String text) {
        ChatService chatService = HMR.getService(ChatService.class);
        Sdk.Result sent = new Sdk.Result();
        chatService.send(chatService.createMessage(to, chatService.createText(text)), sent);
        assertNull(sent.get());
    }

    /** Opens the latch when the chat store has stored an archived message that many times. */
    static ChatStoreService.MessageListener archived(final CountDownLatch latch) {
        // Added and updated messages both go through the same check, so a message counts only once
        // the store holds it as Archived. A message stored as Archived by two separate calls
        // counts twice.
        return new ChatStoreService.MessageListener() {
            @Override
            public void afterAddingMessage(Chat chat, Message message) {
                afterUpdateMessage(chat, message);
            }

            @Override
            public void afterUpdateMessage(Chat chat, Message message) {
                if (message.getState() instanceof Archived) {
                    latch.countDown();
                }
            }

            @Override
            public void beforeRemovingMessages(Chat chat, List<Message> messages) {
            }

            @Override
            public void afterClearMessages(Chat chat) {
            }
        };
    }

    @Test
    public void storesSentAndReceivedMessages() {
        Sdk.open(301);
        // Archived twice for the message to me (sent, then received), once for each of the others.
        CountDownLatch stored = new CountDownLatch(4);
        ChatStoreService.MessageListener listener = archived(stored);
        // Passing null rather than one chat makes the listener hear the messages that land in
        // three different chats here.
        store().addMessageListener(null, listener);
        // Lets the listener be added on the work queue before the sends, so no count is missed.
        settle();

        send(new User(2), "out");
        send(new User(301), "self");
        // A message from user 3 to this user, 301, arriving through ChatServer rather than through
        // a send.
        ChatServer.sendText(3, "user_301", "in");
        Sdk.await(stored);
        store().removeMessageListener(null, listener);

        Chat other = store().getChat(new User(2));
        assertEquals(Collections.singletonList("out"), fetch(other, new FetchingClauses().all()));
        Chat self = store().getChat(new User(301));
        assertEquals(Collections.singletonList("self"), fetch(self, new FetchingClauses().all()));
        // The chat with oneself ends with an archived latest message and no unread, even though
        // the message was also received.
        assertTrue(self.getLatestMsg().getState() instanceof Archived);
        assertEquals(0, self.getUnreadNum());
        Chat in = store().getChat(new User(3));
        assertEquals(Collections.singletonList("in"), fetch(in, new FetchingClauses().all()));
        // A message received from another user adds one unread.
        assertEquals(1, in.getUnreadNum());
    }

    @Test
    public void filterDecidesWhatIsStored() {
        Sdk.open(302);
        // Sent under the filter in place before setChatFilter below. The later assert expects no
        // chat for group 5, so that filter does not keep this group message.
        send(new Group(5), "group");
        settle();
        // Rejects only messages whose target is user 3, so the message to group 6 passes.
        store().setChatFilter(new ChatStoreService.Filter() {
            @Override
            public boolean shouldAcceptMessage(Message message) {
                return !new User(3).equals(message.getTarget());
            }
        });
        try {
            // One count, because only the accepted group message should reach the store as
            // Archived.
            CountDownLatch stored = new CountDownLatch(1);
            ChatStoreService.MessageListener listener = archived(stored);
            store().addMessageListener(null, listener);
            settle();
            send(new User(3), "rejected");
            send(new Group(6), "accepted");
            Sdk.await(stored);
            store().removeMessageListener(null, listener);
        } finally {
            // Set in finally, so the filter that accepts only user targets is back in place even
            // when the wait above fails.
            store().setChatFilter(new ChatStoreService.Filter() {
                @Override
                public boolean shouldAcceptMessage(Message message) {
                    return message.getTarget() instanceof User;
                }
            });
        }
        assertNull(store().getChat(new Group(5)));
        // The filter rejected the message to user 3, so no chat was made for that user.
        assertNull(store().getChat(new User(3)));
        Chat group = store().getChat(new Group(6));
        assertEquals(Collections.singletonList("accepted"), fetch(group, new FetchingClauses().all()));
    }

    @Test
    public void messageLeftSendingIsStoredAsFailedOnOpen() {
        Sdk.open(303);
        // The chat must exist before closing, so that after reopening there is a chat to fetch the
        // pending message from.
        ChatStoreTest.addChat(new User(2));
        Sdk.close();
        // A message whose send the app never saw end, as the chat store keeps it meanwhile.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(HMRContext.getAppContext()
                .getDatabasePath("hmr_" + Sdk.APP_ID + "_private_share_303.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The JSON gives state Init, and the asserts after the reopen expect the store to report
        // this message as Failed.
        db.execSQL("INSERT INTO pending_chat_messages VALUES (?, ?, ?, ?, 0)", new Object[]{"p1", 1000,
                "chat_message", "{\"uuid\":\"p1\",\"ts\":1000,\"sender\":\"user_303\","
                + "\"receiver\":\"user_2\",\"state\":\"Init\",\"contentType\":0,\"content\":\"left\"}"});
        db.close();

        // The open itself is what must turn the pending row into a stored Failed message.
        Sdk.open(303);
        Sdk.Value<List<Message>> fetched = new Sdk.Value<>();
        store().fetchMessages(store().getChat(new User(2)), new FetchingClauses().all(), fetched);
        assertEquals(1, fetched.get().size());
        assertTrue(fetched.get().get(0).getState() instanceof Failed);
    }
}
