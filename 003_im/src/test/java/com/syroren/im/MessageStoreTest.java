/*
 * Robolectric tests of how the chat store keeps messages: adding and updating with unread counts
 * and the latest message, fetching by clauses and by uuids, removing and clearing, keeping
 * messages across a reopen, and moving a version 1 file's messages on open. message builds text
 * messages with ChatService and then sets the sender and timestamp by hand, so a test can place
 * messages in either direction at fixed times. save stores them through addOrUpdateMessage. fetch
 * and texts reduce the results to their texts, so asserts compare plain lists of strings. Events
 * records the message listener's calls in order, so a test can check exactly which adds, updates,
 * removes and clears the store reported.
 */
package com.syroren.im;

import static com.syroren.im.ChatStoreTest.addChat;
import static com.syroren.im.ChatStoreTest.settle;
import static com.syroren.im.ChatStoreTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The stored-message jobs of the chat store: adding and updating, fetching by clauses and by
 * uuids, removing and clearing, unread counts and the message listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    @After
    public void tearDown() {
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    /** A text message from one user to another, at the given time. */
    static Message message(long from, long to, long ts, String text) {
        // createMessage fills in the receiver. The sender and timestamp are then overwritten, so
        // the same helper builds both received messages and sent ones.
        ChatService chatService = HMR.getService(ChatService.class);
        Message message = chatService.createMessage(new User(to), chatService.createText(text));
        message.setSender(new User(from));
        message.setTimestamp(ts);
        return message;
    }

    static Message save(Chat chat, Message message) {
        Sdk.Result result = new Sdk.Result();
        // The same call adds a new message or updates one the store already holds, as
        // addUpdateAndUnread shows with its add hi then update hi.
        store().addOrUpdateMessage(chat, message, result);
        assertNull(result.get());
        return message;
    }

    static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            // Assumes Text content, so any other content type fails the cast. Every message these
            // tests build is text.
            texts.add(((Text) message.getContent()).getText());
        }
        return texts;
    }

    static List<String> fetch(Chat chat, FetchingClauses clauses) {
        Sdk.Value<List<Message>> fetched = new Sdk.Value<>();
        store().fetchMessages(chat, clauses, fetched);
        return texts(fetched.get());
    }

    /** Records the message listener's calls, in order. */
    static final class Events implements ChatStoreService.MessageListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void afterAddingMessage(Chat chat, Message message) {
            calls.add("add " + ((Text) message.getContent()).getText());
        }

        @Override
        public void afterUpdateMessage(Chat chat, Message message) {
            calls.add("update " + ((Text) message.getContent()).getText());
        }

        @Override
        public void beforeRemovingMessages(Chat chat, List<Message> messages) {
            calls.add("remove " + texts(messages));
        }

        @Override
        public void afterClearMessages(Chat chat) {
            calls.add("clear");
        }
    }

    @Test
    public void addUpdateAndUnread() {
        Sdk.open(201);
        Chat chat = addChat(new User(2));
        Events events = new Events();
        store().addMessageListener(chat, events);
        settle();

        // From user 2 to this user, so it counts as received: unread becomes 1 and it becomes the
        // chat's latest message.
        Message received = save(chat, message(2, 201, 1000, "hi"));
        assertEquals(1, chat.getUnreadNum());
        assertEquals(received, chat.getLatestMsg());
        // Saving the same message again with state Archived is an update, not a second add, and
        // unread stays at 1.
        received.setState(new Archived());
        save(chat, received);
        // Sent by this user, so unread stays at 1. Its later timestamp, 2000 against 1000, makes
        // it the latest message.
        Message sent = save(chat, message(201, 2, 2000, "hello"));
        assertEquals(1, chat.getUnreadNum());
        assertEquals(sent, chat.getLatestMsg());

        Sdk.Result reset = new Sdk.Result();
        store().resetUnread(chat, reset);
        assertNull(reset.get());
        assertEquals(0, store().getChat(new User(2)).getUnreadNum());
        Sdk.Result again = new Sdk.Result();
        // A second reset, with nothing left unread, fails with INVALID_PARAMETER.
        store().resetUnread(chat, again);
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), again.get().code);
        // Neither reset shows up here, so resetUnread calls no message listener.
        assertEquals(Arrays.asList("add hi", "update hi", "add hello"), events.calls);
        store().removeMessageListener(chat, events);
    }

    @Test
    public void fetchMessages() {
        Sdk.open(202);
        Chat chat = addChat(new User(2));
        Chat other = addChat(new User(3));
        // This chat gets times 1000, 2000 and 3000. The other chat gets 1500, which must never
        // show up in this chat's fetches.
        Message first = save(chat, message(2, 202, 1000, "one"));
        save(chat, message(202, 2, 2000, "two"));
        Message third = save(chat, message(2, 202, 3000, "three"));
        save(other, message(3, 202, 1500, "other"));

        assertEquals(Arrays.asList("one", "two", "three"), fetch(chat, new FetchingClauses().all()));
        // limits(2) keeps the newest two of the three, still listed oldest first.
        assertEquals(Arrays.asList("two", "three"), fetch(chat, new FetchingClauses().limits(2)));
        assertEquals(Arrays.asList("two", "three"), fetch(chat, new FetchingClauses().after(first)));
        // Before three leaves one and two, and the limit of 1 keeps the one nearest to three,
        // which is two.
        assertEquals(Arrays.asList("two"), fetch(chat, new FetchingClauses().before(third).limits(1)));
        // After and before together exclude both bounds, so only the message between them is left.
        assertEquals(Arrays.asList("two"), fetch(chat, new FetchingClauses().after(first).before(third)));

        Sdk.Value<List<Message>> byUuids = new Sdk.Value<>();
        // The set's order does not matter: the results come oldest first and the unknown uuid is
        // dropped without an error.
        store().fetchMessagesByUuids(chat,
                new HashSet<>(Arrays.asList(third.getUuid(), first.getUuid(), "unknown")), byUuids);
        assertEquals(Arrays.asList("one", "three"), texts(byUuids.get()));
        Sdk.Value<List<Message>> empty = new Sdk.Value<>();
        store().fetchMessagesByUuids(chat, new HashSet<String>(), empty);
        // An empty uuid set fails with INVALID_PARAMETER instead of returning an empty list.
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), empty.error().code);
    }

    @Test
    public void removeAndClearMessages() {
        Sdk.open(203);
        Chat chat = addChat(new User(2));
        Events events = new Events();
        // The listener is added with null, yet it receives this chat's events, as the expected
        // call list below shows.
        store().addMessageListener(null, events);
        settle();
        Message first = save(chat, message(2, 203, 1000, "one"));
        Message second = save(chat, message(2, 203, 2000, "two"));
        Message third = save(chat, message(2, 203, 3000, "three"));
        Message fourth = save(chat, message(2, 203, 4000, "four"));

        RemovingClauses byUuid = new RemovingClauses();
        byUuid.uuids = new HashSet<>(Collections.singletonList(fourth.getUuid()));
        Sdk.Result removed = new Sdk.Result();
        store().removeMessages(chat, byUuid, removed);
        assertNull(removed.get());
        // Removing the newest message moves the chat's latest back to three.
        assertEquals(third, store().getChat(new User(2)).getLatestMsg());
        Sdk.Result removedOne = new Sdk.Result();
        // one(first) removes just that message, and the latest stays three.
        store().removeMessages(chat, new RemovingClauses().one(first), removedOne);
        assertNull(removedOne.get());
        assertEquals(Arrays.asList("two", "three"), fetch(chat, new FetchingClauses().all()));

        Sdk.Result cleared = new Sdk.Result();
        // all() empties the chat. The listener reports it as clear rather than as a remove, and
        // the chat's latest message becomes null.
        store().removeMessages(chat, new RemovingClauses().all(), cleared);
        assertNull(cleared.get());
        assertEquals(Collections.emptyList(), fetch(chat, new FetchingClauses().all()));
        assertNull(chat.getLatestMsg());
        assertEquals(Arrays.asList("add one", "add two", "add three", "add four",
                "remove [four]", "remove [one]", "clear"), events.calls);
        store().removeMessageListener(null, events);
    }

    @Test
    public void messagesSurviveReopenAndRemoveChat() {
        Sdk.open(204);
        Chat chat = addChat(new User(2));
        // A received message, so the reopened chat should show 1 unread.
        save(chat, message(2, 204, 1000, "kept"));
        Sdk.close();

        // Reopening the same user must bring back the latest message, the unread count and the
        // stored messages from the file.
        Sdk.open(204);
        chat = store().getChat(new User(2));
        assertEquals("kept", ((Text) chat.getLatestMsg().getContent()).getText());
        assertEquals(1, chat.getUnreadNum());
        assertEquals(Collections.singletonList("kept"), fetch(chat, new FetchingClauses().all()));

        Sdk.Result removed = new Sdk.Result();
        store().removeChat(chat, removed);
        assertNull(removed.get());
        // Removing the chat removed its messages too, so a new chat for the same target starts
        // empty.
        chat = addChat(new User(2));
        assertEquals(Collections.emptyList(), fetch(chat, new FetchingClauses().all()));
    }

    @Test
    public void upgradeMovesOlderMessagesOnOpen() {
        // Sets the SDK up without opening a user, so the file can be written before user 205 opens
        // it and the listener can be added beforehand.
        Sdk.init();
        // The file as the older conversation module left it: version 1, its chat in
        // conversation_indexes and the chat's messages in their own table.
        File file = HMRContext.getAppContext()
                .getDatabasePath("hmr_" + Sdk.APP_ID + "_private_share_205.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // ActChatUpgrade turns each row of this table into a chat through addChat and then drops
        // the table.
        db.execSQL("CREATE TABLE conversation_indexes (name TEXT PRIMARY KEY, extra TEXT)");
        db.execSQL("INSERT INTO conversation_indexes VALUES (?, ?)", new Object[]{"user_2", "old-extra"});
        db.execSQL("CREATE TABLE conversation_user_2 (key TEXT PRIMARY KEY, ts INTEGER NOT NULL,"
                + " type TEXT NOT NULL, content TEXT NOT NULL, deleted BOOLEAN NOT NULL)");
        String insert = "INSERT INTO conversation_user_2 VALUES (?, ?, ?, ?, ?)";
        // The newer row goes in first, so the older-then-newer order of the fetch below must come
        // from the timestamps, not from the insert order.
        db.execSQL(insert, new Object[]{"u2", 2000, "chat_message", "{\"uuid\":\"u2\",\"ts\":2000,"
                + "\"sender\":\"user_205\",\"receiver\":\"user_2\",\"state\":\"Archived\","
                + "\"contentType\":0,\"content\":\"newer\"}", 0});
        // This row has another type and carries its text in a text field instead of content, so
        // the upgrade must read both forms.
        db.execSQL(insert, new Object[]{"u1", 1000, "hmr_text_message", "{\"uuid\":\"u1\",\"ts\":1000,"
                + "\"sender\":\"user_2\",\"receiver\":\"user_205\",\"state\":\"Archived\","
                + "\"text\":\"older\"}", 0});
        // Version 1 is above 0 and below the current version, which is the condition
        // ActChatUpgrade checks before moving anything.
        db.setVersion(1);
        db.close();
        ChatStoreTest.Events events = new ChatStoreTest.Events();
        // Added before the open, so the chat the upgrade adds reaches the listener as add 2.
        store().addChatListener(events);
        settle();

        Sdk.open(205);
        // Waits for the chat listener's add, since the test has nothing else that signals when the
        // moved chat is in the store.
        Sdk.await(() -> events.calls.contains("add 2"));
        store().removeChatListener(events);
        assertEquals(1, store().getChats().size());
        Chat chat = store().getChats().get(0);
        // The extra comes from conversation_indexes. The latest message and the timestamp come
        // from the newest moved message, at 2000.
        assertEquals("old-extra", chat.getExtra());
        assertEquals("newer", ((Text) chat.getLatestMsg().getContent()).getText());
        assertEquals(2000, chat.getTimestamp());
        assertEquals(Arrays.asList("older", "newer"), fetch(chat, new FetchingClauses().all()));
        Sdk.close();
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // conversation_indexes must be gone from sqlite_master once the upgrade has run.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?",
                new String[]{"conversation_indexes"}));
        db.close();
    }
}
