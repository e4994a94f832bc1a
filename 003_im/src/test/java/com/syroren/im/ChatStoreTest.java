/*
 * Robolectric tests of the chat store's chat handling, together with helpers the other store tests
 * reuse: store, settle, addChat, tags and the Events recorder. Each test logs in under its own
 * user number. Calls get Sdk.Result or Sdk.Value callbacks, and the tests read them with get or
 * error. The tests check both the chats the store holds in memory and those read back after
 * Sdk.close and a new Sdk.open. tearDown closes the SDK only when a test left a user logged in.
 */
package com.syroren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im.model.Chat;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatStoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat jobs of the chat store: chats, priority, tags, unread, listeners, limits, and the chats
 * kept across a close and a new open.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    @After
    public void tearDown() {
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    static ChatStoreService store() {
        return HMR.getService(ChatStoreService.class);
    }

    /** Waits until listeners added before this call are in place (they are added on the work queue). */
    static void settle() {
        // An empty task is enough, since nothing has to run: the queue only has to get past the
        // work queued before it.
        HMRContext.work.sync(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    static Chat addChat(com.syroren.im.model.id.Identifiable target) {
        Sdk.Value<Chat> made = new Sdk.Value<>();
        // makeChat only builds the Chat. addChat then stores it, and a null result from the
        // callback means it was added.
        store().makeChat(target, made);
        Chat chat = made.get();
        Sdk.Result added = new Sdk.Result();
        store().addChat(chat, added);
        assertNull(added.get());
        return chat;
    }

    static Set<String> tags(String... tags) {
        return new HashSet<>(Arrays.asList(tags));
    }

    /** Records the chat listener's calls, in order. */
    static final class Events implements ChatStoreService.ChatListener {
        /**
         * A synchronized list, because the store's calls to the listener can arrive from its work
         * queue while the test reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void afterCreatingChat(Chat chat) {
        }

        @Override
        public void afterAddChat(Chat chat) {
            calls.add("add " + chat.getTarget().getId());
        }

        @Override
        public void beforeRemovingChat(Chat chat) {
            calls.add("remove " + chat.getTarget().getId());
        }

        @Override
        public void afterUpdateChat(Chat chat) {
            calls.add("update " + chat.getTarget().getId());
        }

        @Override
        public void afterUpdateChats(List<Chat> chats) {
        }
    }

    @Test
    public void addUpdateAndRemoveChats() {
        Sdk.open(101);
        Events events = new Events();
        store().addChatListener(events);
        settle();

        Chat chat = addChat(new User(2));
        Sdk.Value<Chat> created = new Sdk.Value<>();
        // createChat builds and adds in one call, so the listener records it as add 3, just as an
        // addChat would.
        store().createChat(new Group(3), created);
        Chat group = created.get();
        assertEquals(chat, store().getChat(new User(2)));
        assertEquals(2, store().getChats().size());

        // After this update the assert below expects user 2's chat ahead of the group in getChats,
        // although the group was created later.
        chat.setTimestamp(group.getTimestamp() + 1);
        chat.setExtra("extra-v2");
        Sdk.Result updated = new Sdk.Result();
        store().updateChat(chat, updated);
        assertNull(updated.get());
        assertEquals(Arrays.asList(chat, group), store().getChats());

        Sdk.Result removed = new Sdk.Result();
        store().removeChat(group, removed);
        assertNull(removed.get());
        assertNull(store().getChat(new Group(3)));
        // One listener call for each store change, in call order. makeChat for user 2 adds nothing
        // to the list, and removeChat shows as remove before the chat is gone.
        assertEquals(Arrays.asList("add 2", "add 3", "update 2", "remove 3"), events.calls);
        store().removeChatListener(events);
        Sdk.close();

        // Opening the same user again reads the chat back from that user's file, with the updated
        // extra.
        Sdk.open(101);
        assertEquals("extra-v2", store().getChat(new User(2)).getExtra());
    }

    @Test
    public void priorityAndTags() {
        Sdk.open(102);
        Chat first = addChat(new User(2));
        Chat second = addChat(new User(3));

        Sdk.Result priority = new Sdk.Result();
        store().setPriority(first, 5, priority);
        assertNull(priority.get());
        // Even though second was added after it, the chat set to priority 5 comes first in
        // getChats.
        assertEquals(first, store().getChats().get(0));

        Sdk.Result set = new Sdk.Result();
        store().setTags(first, tags("work", "family"), set);
        assertNull(set.get());
        Sdk.Result add = new Sdk.Result();
        store().addTags(second, tags("work"), add);
        assertNull(add.get());
        Sdk.Result remove = new Sdk.Result();
        // Afterwards first has only family and second has only work, which the two getChatsByTag
        // asserts check.
        store().removeTags(first, tags("work"), remove);
        assertNull(remove.get());
        assertEquals(Collections.singletonList(second), store().getChatsByTag("work"));
        assertEquals(Collections.singletonList(first), store().getChatsByTag("family"));
    }

    @Test
    public void limits() {
        Sdk.open(103);
        Chat chat = addChat(new User(2));

        Sdk.Result again = new Sdk.Result();
        store().addChat(chat, again);
        // The second addChat of the same chat fails with code 1002, and the createChat below gives
        // the same code for a target that already has a chat.
        assertEquals(1002, again.get().code);
        Sdk.Value<Chat> created = new Sdk.Value<>();
        store().createChat(new User(2), created);
        assertEquals(1002, created.error().code);

        // An extra of 8193 characters is rejected with INVALID_PARAMETER before anything is
        // stored.
        char[] big = new char[8193];
        Arrays.fill(big, 'x');
        Sdk.Result extra = new Sdk.Result();
        store().addChat(new Chat(new User(4), new String(big), 0, null, 0, 0, null), extra);
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), extra.get().code);

        // Both -1 and 100000 fall outside the priority values the store accepts.
        for (int value : new int[]{-1, 100000}) {
            Sdk.Result priority = new Sdk.Result();
            store().setPriority(chat, value, priority);
            assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), priority.get().code);
        }

        Set<String> many = new HashSet<>();
        // Adds 33 distinct tags, tag0 to tag32, in one addTags call, which the store rejects as
        // too many.
        for (int i = 0; i < 33; i++) {
            many.add("tag" + i);
        }
        Sdk.Result tags = new Sdk.Result();
        store().addTags(chat, many, tags);
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), tags.get().code);
    }

    @Test
    public void callsWhileNotLoggedIn() {
        Sdk.open(104);
        Chat chat = addChat(new User(2));
        // With no user logged in, reads return nothing. Every write fails with BAD_USER_ERROR,
        // even for a chat made while the user was open.
        Sdk.close();

        assertNull(store().getChat(new User(2)));
        assertTrue(store().getChats().isEmpty());
        Sdk.Value<Chat> made = new Sdk.Value<>();
        store().makeChat(new User(3), made);
        assertEquals(ErrorEnum.BAD_USER_ERROR.getCode(), made.error().code);
        Sdk.Result added = new Sdk.Result();
        store().addChat(chat, added);
        assertEquals(ErrorEnum.BAD_USER_ERROR.getCode(), added.get().code);
        Sdk.Result priority = new Sdk.Result();
        store().setPriority(chat, 1, priority);
        assertEquals(ErrorEnum.BAD_USER_ERROR.getCode(), priority.get().code);
    }

    @Test
    public void chatsSurviveReopen() {
        Sdk.open(105);
        Chat chat = addChat(new User(2));
        Sdk.Result priority = new Sdk.Result();
        store().setPriority(chat, 7, priority);
        assertNull(priority.get());
        Sdk.Result tagged = new Sdk.Result();
        store().addTags(chat, tags("work"), tagged);
        assertNull(tagged.get());
        Sdk.close();

        // User 106 sees none of user 105's chats, because each user opens a different file.
        Sdk.open(106);
        assertNull(store().getChat(new User(2)));
        Sdk.close();

        Sdk.open(105);
        Chat again = store().getChat(new User(2));
        assertNotNull(again);
        assertEquals(7, again.getPriority());
        // Priority and tags come back from the file after reopening, and the tags compare equal as
        // sets.
        assertEquals(tags("work"), again.getTags());
    }
}
