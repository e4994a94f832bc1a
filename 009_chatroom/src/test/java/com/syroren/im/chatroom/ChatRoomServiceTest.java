/*
 * Drives ChatRoomService end to end against the ChatRoomServer stub, which plays the other members
 * and the server-side actions. Each test opens the SDK as user 11 and registers one Events
 * recorder as both room and member listener. It then issues requests and checks both the returned
 * values and the strings the recorder logged. The helpers call, value and error hand an Sdk.Result
 * or Sdk.Value to a request and read its outcome back, turning callback APIs into plain return
 * values. Expected log strings embed the ids 11, 12 and 13 and the fixed room info used by create,
 * so changing those means changing the expectations.
 */
package com.syroren.im.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.Sdk;
import com.syroren.im.service.ChatService;
import com.syroren.im.chatroom.model.attribute.ChatRoomExtraAttribute;
import com.syroren.im.chatroom.model.attribute.FetchRoomBasicAttributesResult;
import com.syroren.im.chatroom.model.attribute.RoomBasicAttributesOptions;
import com.syroren.im.chatroom.model.kick.KickOutType;
import com.syroren.im.chatroom.model.kick.KickUserOptions;
import com.syroren.im.chatroom.model.role.RoleOptions;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.fetch.FetchingParams;
import com.syroren.im.model.fetch.FetchingResult;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;
import com.syroren.im.model.kick.KickOff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import stubs.core.ChatRoomServer;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomServiceTest {
    /**
     * ME is the user the SDK opens as; OTHER and THIRD act only through ChatRoomServer, until
     * serverRefusals reopens the SDK as OTHER.
     */
    static final long ME = 11;
    static final long OTHER = 12;
    static final long THIRD = 13;
    static final User OTHER_USER = new User(OTHER);

    /**
     * JUnit creates a fresh test object for each test method, so every test starts with an empty
     * log.
     */
    final Events events = new Events();
    ChatRoomService rooms;

    @Before
    public void setUp() {
        // The SDK is opened first; the service and both listeners are then attached while that
        // session is open.
        Sdk.open(ME);
        rooms = HMR.getService(ChatRoomService.class);
        rooms.addListener(events);
        rooms.addMemberListener(events);
    }

    @After
    public void tearDown() {
        rooms.removeListener(events);
        rooms.removeMemberListener(events);
        // serverRefusals closes the SDK itself and reopens it; the check skips closing when no
        // session is open.
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    @Test
    public void createAndDismiss() {
        rooms.setRegion("cn");
        ChatRoom room = create();
        // Created ids lie above the int range, so any code holding room ids in an int would fail
        // here.
        assertTrue(room.getId() > Integer.MAX_VALUE);
        assertNull(join(room));
        assertNull(call(r -> rooms.dismissChatRoom(room, r)));
        // The dismissal is pushed back to its own operator too, logged with user 11.
        assertTrue(events.seen.contains("dismissed by 11"));
        // After dismissal the room answers like one that never existed: 5001, the same code
        // serverRefusals gets for room 99.
        assertEquals(5001, this.<Integer>error(v -> rooms.fetchMemberCount(room, v)).code);
    }

    @Test
    public void joinAndLeave() {
        ChatRoom room = create();
        assertNull(join(room));
        ChatRoomServer.join(room.getId(), OTHER);
        // Counts both the SDK member and the one the stub joined.
        assertEquals(2, count(room));
        // A disconnect, unlike a leave, produces a leaved event with reason 1 plus an offline
        // event.
        ChatRoomServer.disconnect(OTHER);
        assertNull(call(r -> rooms.leave(room, r)));
        // Checked as the exact, ordered log. Every join or departure is followed by a count event
        // with the new total, and a voluntary leave logs reason 0 and a separate left event. Any
        // extra logged callback breaks this equality.
        assertEquals(Arrays.asList("joined [11]", "count 1", "joined [12]", "count 2", "leaved [12] reason 1",
                "offline", "count 1", "leaved [11] reason 0", "left [11]", "count 0"), events.seen);
    }

    @Test
    public void membersAndCount() {
        // Members join in the order 11, 12, 13.
        ChatRoom room = members(OTHER, THIRD);
        assertEquals(3, count(room));
        // With three members, the arguments 2 and 5 yield only user 13: the first two in join
        // order are skipped, and fewer than five remain.
        List<User> page = value(v -> rooms.fetchMembers(room, 2, 5, v));
        assertEquals(Collections.singletonList(new User(THIRD)), page);
    }

    @Test
    public void kickBothForms() {
        ChatRoom room = members(OTHER, THIRD);
        // The legacy kick takes its reason through EKickInfo and logs it; kickUser with an empty
        // map logs an empty reason, hence the double space in the expected string.
        Map<ChatRoomService.EKickInfo, String> info = Map.of(ChatRoomService.EKickInfo.Reason, "spam");
        assertNull(call(r -> rooms.kick(room, OTHER_USER, info, r)));
        assertNull(call(r -> rooms.kickUser(room, new User(THIRD), Map.of(), new KickUserOptions(), r)));
        // OTHER rejoins so that it can kick ME through the stub. ME hears that push both as a
        // member-kicked event and as onUserKicked with the extra map.
        ChatRoomServer.join(room.getId(), OTHER);
        ChatRoomServer.kick(room.getId(), OTHER, ME, Map.of("why", "test"));
        // ME has to rejoin before the server-side kick, which reports operator 0 and
        // KICKED_BY_SERVER with an empty extra map.
        assertNull(join(room));
        ChatRoomServer.kickByServer(room.getId(), ME);
        // Only OTHER remains after both kicks of ME, and the count is still readable although ME
        // is no longer a member.
        assertEquals(1, count(room));
        // containsAll ignores order and any other logged events, such as joins and counts.
        assertTrue(events.seen.containsAll(Arrays.asList("kicked [12] by 11 spam KICKED_BY_OPERATOR",
                "kicked [13] by 11  KICKED_BY_OPERATOR", "kicked [11] by 12  KICKED_BY_OPERATOR",
                "I was kicked by 12 KICKED_BY_OPERATOR {why=test}", "kicked [11] by 0  KICKED_BY_SERVER",
                "I was kicked by 0 KICKED_BY_SERVER {}")));
    }

    @Test
    public void roles() {
        ChatRoom room = members(OTHER, THIRD);
        // Both setUserRole and the older addRole surface through onUserRoleSet, as the expected
        // strings show.
        assertNull(call(r -> rooms.setUserRole(room, OTHER_USER, "admin", new RoleOptions(), r)));
        assertNull(call(r -> rooms.addRole(room, new User(THIRD), "vip", r)));
        assertEquals("admin", this.<String>value(v -> rooms.fetchUserRole(room, OTHER_USER, v)));
        // A null role returns every role in use, including owner, which the creator holds.
        Map<String, List<User>> all = value(v -> rooms.fetchRoomUsersByRole(room, null, v));
        assertEquals(Set.of("owner", "admin", "vip"), all.keySet());
        // A named role narrows the map down to that single key.
        Map<String, List<User>> admins = value(v -> rooms.fetchRoomUsersByRole(room, "admin", v));
        assertEquals(Map.of("admin", List.of(OTHER_USER)), admins);
        assertNull(call(r -> rooms.removeRole(room, new User(THIRD), "vip", r)));
        assertNull(call(r -> rooms.deleteUserRole(room, OTHER_USER, new RoleOptions(), r)));
        // The roles of 12 and 13 were removed above, and after ME leaves no role holder is online.
        // So the online query is empty, while the full query still lists ME as owner.
        assertNull(call(r -> rooms.leave(room, r)));
        Map<String, List<User>> online = value(v -> rooms.fetchRoleMembers(room, true, v));
        Map<String, List<User>> everyone = value(v -> rooms.fetchRoleMembers(room, false, v));
        assertEquals(Map.of(), online);
        assertEquals(Map.of("owner", List.of(new User(ME))), everyone);
        assertTrue(events.seen.containsAll(Arrays.asList("role set admin by 11 to 12", "role set vip by 11 to 13",
                "role deleted vip by 11 to 13", "role deleted admin by 11 to 12")));
    }

    @Test
    public void basicInfoAndAttributes() {
        ChatRoom room = members();
        // These values come from create, which names the room room, about, news and x.
        ChatRoomInfo info = value(v -> rooms.fetchBasicInfo(room, v));
        assertEquals(Arrays.asList("room", "about", "news", "x"),
                Arrays.asList(info.getName(), info.getDescription(), info.getBulletin(), info.getAppExtra()));
        // A bulletin change is logged twice: as a typed info change and as a basic-attribute
        // update.
        assertNull(call(r -> rooms.changeBasicInfo(room, Map.of(ChatRoomInfo.BasicInfoType.Bulletin, "new"), r)));
        // A custom key such as Topic is expected to yield only the basic-attribute line.
        assertNull(call(r -> rooms.updateRoomBasicAttributes(room, Map.of("Topic", "go"),
                new RoomBasicAttributesOptions(), r)));
        // Only the requested keys come back, with ME as last editor.
        FetchRoomBasicAttributesResult attributes = value(v -> rooms.fetchRoomBasicAttributes(room,
                Set.of("Bulletin", "Topic"), v));
        assertEquals(Map.of("Bulletin", "new", "Topic", "go"), attributes.getAttributes());
        assertEquals(new User(ME), attributes.getLatestUpdateUser());
        assertTrue(events.seen.containsAll(Arrays.asList("info {Bulletin=new}", "basic {Bulletin=new} by 11",
                "basic {Topic=go} by 11")));
    }

    @Test
    public void extraAttributes() {
        ChatRoom room = members();
        // Null options are accepted by every extra-attribute call here.
        assertNull(call(r -> rooms.setRoomExtraAttributes(room, Map.of("a", "1", "b", "2"), null, r)));
        // Update merges: b becomes 3 and a keeps 1.
        assertNull(call(r -> rooms.updateRoomExtraAttributes(room, Map.of("b", "3"), null, r)));
        // A null key set fetches all attributes.
        ChatRoomExtraAttribute extra = value(v -> rooms.fetchRoomExtraAttributes(room, null, v));
        assertEquals(Map.of("a", "1", "b", "3"), extra.getAttributes());
        assertEquals(new User(ME), extra.getLatestUpdateUser());
        assertNull(call(r -> rooms.deleteRoomExtraAttributes(room, Set.of("a"), null, r)));
        // Asking for a deleted key simply leaves it out of the result; the call still succeeds.
        extra = value(v -> rooms.fetchRoomExtraAttributes(room, Set.of("a", "b"), v));
        assertEquals(Map.of("b", "3"), extra.getAttributes());
        assertNull(call(r -> rooms.clearRoomExtraAttributes(room, null, r)));
        extra = value(v -> rooms.fetchRoomExtraAttributes(room, null, v));
        assertEquals(Map.of(), extra.getAttributes());
        // The delete and clear events carry the removed pairs with their last values, {a=1} and
        // {b=3}.
        assertTrue(events.seen.containsAll(Arrays.asList("extra set {a=1, b=2} by 11", "extra updated {b=3} by 11",
                "extra deleted {a=1} by 11", "extra cleared {b=3} by 11")));
    }

    @Test
    public void mute() {
        ChatRoom room = members(OTHER);
        // The reason string is what the mute and unmute events log as extra.
        assertNull(call(r -> rooms.muteMember(room, OTHER_USER, "noisy", r)));
        assertTrue(value(v -> rooms.isMuted(room, OTHER_USER, v)));
        Set<User> muted = value(v -> rooms.fetchMutedUsers(room, v));
        assertEquals(Set.of(OTHER_USER), muted);
        assertNull(call(r -> rooms.unmuteMember(room, OTHER_USER, "ok", r)));
        assertFalse(value(v -> rooms.isMuted(room, OTHER_USER, v)));
        assertTrue(events.seen.containsAll(Arrays.asList("muted [12] by 11 noisy", "unmuted [12] by 11 ok")));
    }

    @Test
    public void userInfo() {
        ChatRoom room = members(OTHER);
        // Info edits apply to ME's own entry. Set gives nick=a and age=3; add-or-update changes
        // age to 4 and adds city; deleting nick leaves age=4 and city=x.
        assertNull(call(r -> rooms.setUserInfo(room, Map.of("nick", "a", "age", "3"), r)));
        assertNull(call(r -> rooms.addOrUpdateUserInfo(room, Map.of("age", "4", "city", "x"), r)));
        assertNull(call(r -> rooms.deleteUserInfoByKeys(room, Set.of("nick"), r)));
        Map<String, String> mine = Map.of("age", "4", "city", "x");
        Map<String, String> fetched = value(v -> rooms.fetchUserInfo(room, new User(ME), v));
        assertEquals(mine, fetched);
        // OTHER has no info, yet the batch and online fetches both list it with an empty map; it
        // is online because the stub joined it.
        Map<User, Map<String, String>> all = Map.of(new User(ME), mine, OTHER_USER, Map.of());
        Map<User, Map<String, String>> batch = value(v -> rooms.batchFetchUserInfos(room, all.keySet(), v));
        Map<User, Map<String, String>> online = value(v -> rooms.fetchOnlineUserInfoList(room, v));
        assertEquals(all, batch);
        assertEquals(all, online);
        // The delete event carries the removed pair with its old value.
        assertTrue(events.seen.containsAll(Arrays.asList("info set 11 {age=3, nick=a}",
                "info updated 11 {age=4, city=x}", "info deleted 11 {nick=a}")));
    }

    @Test
    public void roomMessages() {
        ChatRoom room = members(OTHER);
        List<String> heard = new ArrayList<>();
        // Records each message after it is sent; the other hooks do nothing.
        ChatService.MessageListener sent = new ChatService.MessageListener() {
            @Override
            public void beforeSendingMessage(Message message) {
            }

            @Override
            public void afterSendingMessage(Message message) {
                heard.add("sent " + text(message));
            }

            @Override
            public void beforeReceivingMessage(Message message) {
            }

            @Override
            public void afterReceivingMessage(Message message) {
            }
        };
        // Records incoming messages with their sender id.
        ChatService.MessageServiceListener received = new ChatService.MessageServiceListener() {
            @Override
            public void onMessageReceived(Message message) {
                heard.add("got " + text(message) + " from " + message.getSender().getId());
            }

            @Override
            public void onMessageStateUpdated(Message message) {
            }

            @Override
            public void onContentProgressUpdated(Message message) {
            }
        };
        // The send listener is registered for this room, the receive listener for the whole
        // service.
        chat().addMessageListener(room, sent);
        chat().addMessageServiceListener(received);
        try {
            assertNull(send(room, new Text("hi")));
            // Signals are sent as message content: broadcast has no target, while unicast names
            // one user, which text() renders as to 12.
            assertNull(send(room, ChatRoomService.Signal.broadcast("ping")));
            assertNull(send(room, ChatRoomService.Signal.unicast(OTHER_USER, "yo")));
            // Stub pushes from OTHER; with target 0 the heard text has no to part. The last push,
            // aimed at THIRD, never reaches ME, so not for me is absent from the expected list.
            ChatRoomServer.send(room.getId(), OTHER, 10, 0, "hello");
            ChatRoomServer.send(room.getId(), OTHER, 20, 0, "all");
            ChatRoomServer.send(room.getId(), OTHER, 30, ME, "psst");
            ChatRoomServer.send(room.getId(), OTHER, 30, THIRD, "not for me");
            // The count is 2, ME and OTHER; THIRD, the target above, never joined this room.
            assertEquals(2, count(room));
            assertEquals(Arrays.asList("sent hi", "sent ping", "sent yo to 12", "got hello from 12",
                    "got all from 12", "got psst to 11 from 12"), heard);
        } finally {
            chat().removeMessageListener(room, sent);
            chat().removeMessageServiceListener(received);
        }
    }

    @Test
    public void history() {
        ChatRoom room = members();
        // The texts are sent in order, so one is the oldest message and three the newest.
        for (String text : Arrays.asList("one", "two", "three")) {
            assertNull(send(room, new Text(text)));
        }
        // With limit 2, the first page runs newest first, three then two, and reports that more
        // remain.
        FetchingResult page = value(v -> rooms.fetchHistoryMessages(room, new FetchingParams().setLimit(2), v));
        assertTrue(page.hasMore());
        assertEquals(Arrays.asList("three", "two"), texts(page));
        // The timestamp of the oldest message on that page, two, becomes the anchor, so the next
        // page holds only older messages.
        long anchor = page.getMessages().get(1).getTimestamp();
        FetchingResult rest = value(v -> rooms.fetchHistoryMessages(room,
                new FetchingParams().setAnchorTs(anchor).setLimit(2), v));
        // Only one message is left, below the limit, so hasMore is false.
        assertFalse(rest.hasMore());
        assertEquals(Collections.singletonList("one"), texts(rest));
        assertEquals(new User(ME), rest.getMessages().get(0).getSender());
    }

    @Test
    public void checksBeforeSending() {
        // 4294967295 is 2^32−1 and is refused, while room 1, never created, passes the id check.
        ChatRoom tooBig = new ChatRoom(4294967295L);
        ChatRoom valid = new ChatRoom(1);
        User negative = new User(-1);
        // The bad argument decides the code. Even with valid room 1, a negative user or null
        // params gives 2001 rather than the 5001 seen for a room that does not exist.
        assertEquals(2001, call(r -> rooms.leave(new ChatRoom(0), r)).code);
        assertEquals(2001, this.<Integer>error(v -> rooms.fetchMemberCount(tooBig, v)).code);
        assertEquals(2001, call(r -> rooms.kick(valid, negative, null, r)).code);
        assertEquals(2001, call(r -> rooms.muteMember(valid, negative, null, r)).code);
        assertEquals(2001, this.<Map<User, Map<String, String>>>error(v ->
                rooms.batchFetchUserInfos(valid, Set.of(negative), v)).code);
        assertEquals(2001, this.<FetchingResult>error(v -> rooms.fetchHistoryMessages(valid, null, v)).code);
    }

    @Test
    public void serverRefusals() {
        ChatRoom room = members(OTHER);
        // An empty room name is refused with 2001.
        ChatRoomInfo unnamed = new ChatRoomInfo("", null, null, null);
        assertEquals(2001, this.<ChatRoom>error(v -> rooms.createChatRoom(unnamed, v)).code);
        assertEquals(5001, call(r -> rooms.leave(new ChatRoom(99), r)).code);
        // THIRD is not a member of this room, and kicking it is refused with 5004.
        assertEquals(5004, call(r -> rooms.kick(room, new User(THIRD), null, r)).code);
        // ME, the owner, cannot mute itself (3012). Muting OTHER succeeds and stays in force for
        // the rest of the test.
        assertEquals(3012, call(r -> rooms.muteMember(room, new User(ME), null, r)).code);
        assertNull(call(r -> rooms.muteMember(room, OTHER_USER, null, r)));
        // With no session open, even leave fails, with 1009.
        Sdk.close();
        assertEquals(1009, call(r -> rooms.leave(room, r)).code);
        // The rooms reference obtained in setUp keeps being used after reopening as OTHER, which
        // the stub joined as a plain member.
        Sdk.open(OTHER);
        // As OTHER, dismissing ME's room gives 3000, kicking the owner gives 5012, and sending
        // while still muted gives 3004.
        assertEquals(3000, call(r -> rooms.dismissChatRoom(room, r)).code);
        assertEquals(5012, call(r -> rooms.kick(room, new User(ME), null, r)).code);
        assertEquals(3004, send(room, new Text("hi")).code);
        // Once OTHER has left, setting user info in the room fails with 5003.
        assertNull(call(r -> rooms.leave(room, r)));
        assertEquals(5003, call(r -> rooms.setUserInfo(room, Map.of("a", "b"), r)).code);
    }

    static ChatService chat() {
        return HMR.getService(ChatService.class);
    }

    static Error send(ChatRoom room, Content content) {
        // Wraps the content into a Message addressed to the room and reads the send result like
        // any other call.
        return call(r -> chat().send(new Message(room, content), r));
    }

    static String text(Message message) {
        // Text messages render as their text; all other content is cast to Signal, so any other
        // content type would throw ClassCastException here.
        if (message.getContent() instanceof Text) {
            return ((Text) message.getContent()).getText();
        }
        ChatRoomService.Signal signal = (ChatRoomService.Signal) message.getContent();
        // A broadcast signal has no user and renders bare; a unicast one gets a to suffix, as in
        // yo to 12.
        return signal.content + (signal.user == null ? "" : " to " + signal.user.getId());
    }

    static List<String> texts(FetchingResult result) {
        List<String> texts = new ArrayList<>();
        result.getMessages().forEach(message -> texts.add(text(message)));
        return texts;
    }

    int count(ChatRoom room) {
        // The type witness fixes T as Integer so the lambda's Sdk.Value matches fetchMemberCount;
        // the result then unboxes to int.
        return this.<Integer>value(v -> rooms.fetchMemberCount(room, v));
    }

    ChatRoom create() {
        // The fixed info room, about, news and x is what basicInfoAndAttributes expects back.
        return value(v -> rooms.createChatRoom(new ChatRoomInfo("room", "about", "news", "x"), v));
    }

    /** A new room that I own and am in, with the given other members. */
    ChatRoom members(long... others) {
        // ME creates and joins through the SDK first, then the stub adds the others, so join order
        // is ME followed by the others in argument order.
        ChatRoom room = create();
        assertNull(join(room));
        for (long uid : others) {
            ChatRoomServer.join(room.getId(), uid);
        }
        return room;
    }

    Error join(ChatRoom room) {
        // Adapts the join completion to an Sdk.Result: onSucceed and onFailure complete it, while
        // both challenge callbacks do nothing.
        return call(r -> rooms.join(room, Map.of(), new Challenges.JoiningCompletion() {
            @Override
            public void onReceiveChallenge(Challenges.Password args) {
            }

            @Override
            public void onReceiveChallenge(Challenges.AppChallenge args) {
            }

            @Override
            public void onSucceed() {
                r.onSuccess();
            }

            @Override
            public void onFailure(Error err) {
                r.onFailed(err);
            }
        }));
    }

    /**
     * Passes a fresh Sdk.Result to the request and returns its error, null on success, which is
     * why tests use assertNull on calls expected to work.
     */
    static Error call(Consumer<Sdk.Result> request) {
        Sdk.Result result = new Sdk.Result();
        request.accept(result);
        return result.get();
    }

    <T> T value(Consumer<Sdk.Value<T>> request) {
        // Same pattern for calls that produce a value; T is usually inferred from the assignment
        // target.
        Sdk.Value<T> result = new Sdk.Value<>();
        request.accept(result);
        return result.get();
    }

    <T> Error error(Consumer<Sdk.Value<T>> request) {
        // Returns the error instead of the value. T appears only in the argument, so callers name
        // it, as in this.<Integer>error(...).
        Sdk.Value<T> result = new Sdk.Value<>();
        request.accept(result);
        return result.error();
    }

    /** Records what the room and member listeners hear. */
    static final class Events implements ChatRoomService.ChatRoomListener, ChatRoomService.MemberListener {
        final List<String> seen = new ArrayList<>();

        /**
         * Sorts ids through a TreeSet so the logs read [12, 13] whatever order the members are
         * listed in; duplicate ids collapse to one.
         */
        static String ids(Collection<User> users) {
            Set<Long> ids = new TreeSet<>();
            users.forEach(user -> ids.add(user.getId()));
            return ids.toString();
        }

        @Override
        public void onMemberJoined(ChatRoom room, List<User> members) {
            seen.add("joined " + ids(members));
        }

        @Override
        public void onMemberLeaved(ChatRoom room, List<User> members, int reason, String extra) {
            seen.add("leaved " + ids(members) + " reason " + reason);
        }

        @Override
        public void onChatRoomMemberLeave(ChatRoom room, List<User> members) {
            seen.add("left " + ids(members));
        }

        @Override
        public void onChatRoomMemberOffline(ChatRoom room) {
            seen.add("offline");
        }

        @Override
        public void onMemberCountChanged(ChatRoom room, int count) {
            seen.add("count " + count);
        }

        /**
         * The older role callbacks log nothing; the role expectations rest on onUserRoleSet and
         * onUserRoleDeleted only.
         */
        @Override
        public void onRoleAdded(ChatRoom room, String role, User operator, User user) {
        }

        @Override
        public void onRoleRemoved(ChatRoom room, String role, User operator, User user) {
        }

        @Override
        public void onUserRoleSet(ChatRoom room, String role, User operator, User user) {
            seen.add("role set " + role + " by " + operator.getId() + " to " + user.getId());
        }

        @Override
        public void onUserRoleDeleted(ChatRoom room, String role, User operator, User user) {
            seen.add("role deleted " + role + " by " + operator.getId() + " to " + user.getId());
        }

        @Override
        public void onUserKicked(ChatRoom room, User operator, KickOutType type, Map<String, String> extra) {
            seen.add("I was kicked by " + operator.getId() + " " + type + " " + extra);
        }

        @Override
        public void onMemberKicked(ChatRoom room, User operator, List<User> members, KickOff kickOff) {
            seen.add("kicked " + ids(members) + " by " + operator.getId() + " " + kickOff.getReason() + " "
                    + kickOff.getType());
        }

        /**
         * This String overload logs nothing, so each kick appears once, through the KickOff
         * overload.
         */
        @Override
        public void onMemberKicked(ChatRoom room, User operator, List<User> members, String extra) {
        }

        @Override
        public void onMemberMuted(ChatRoom room, User operator, Set<User> members, String extra) {
            seen.add("muted " + ids(members) + " by " + operator.getId() + " " + extra);
        }

        @Override
        public void onMemberUnmuted(ChatRoom room, User operator, Set<User> members, String extra) {
            seen.add("unmuted " + ids(members) + " by " + operator.getId() + " " + extra);
        }

        @Override
        public void onUserInfoSet(ChatRoom room, User user, Map<String, String> info) {
            // TreeMap sorts the keys so the string is stable, for example {age=3, nick=a}.
            seen.add("info set " + user.getId() + " " + new TreeMap<>(info));
        }

        @Override
        public void onUserInfoAddedOrUpdated(ChatRoom room, User user, Map<String, String> info) {
            seen.add("info updated " + user.getId() + " " + new TreeMap<>(info));
        }

        @Override
        public void onUserInfoDeleted(ChatRoom room, User user, Map<String, String> info) {
            seen.add("info deleted " + user.getId() + " " + new TreeMap<>(info));
        }

        @Override
        public void onChatRoomDismissed(ChatRoom room, User operator) {
            seen.add("dismissed by " + operator.getId());
        }

        @Override
        public void onBasicInfoChanged(ChatRoom room, Map<ChatRoomInfo.BasicInfoType, String> info) {
            // Empty maps are skipped, so only changes that carry a basic info type produce an info
            // line.
            if (!info.isEmpty()) {
                seen.add("info " + new TreeMap<>(info));
            }
        }

        @Override
        public void onRoomExtraAttributesSet(ChatRoom room, Map<String, String> attributes, User operator, long ts) {
            seen.add("extra set " + new TreeMap<>(attributes) + " by " + operator.getId());
        }

        @Override
        public void onRoomExtraAttributesUpdated(ChatRoom room, Map<String, String> attributes, User operator,
                                                 long ts) {
            seen.add("extra updated " + new TreeMap<>(attributes) + " by " + operator.getId());
        }

        @Override
        public void onRoomExtraAttributesDeleted(ChatRoom room, Map<String, String> attributes, User operator,
                                                 long ts) {
            seen.add("extra deleted " + new TreeMap<>(attributes) + " by " + operator.getId());
        }

        @Override
        public void onRoomExtraAttributesCleared(ChatRoom room, Map<String, String> attributes, User operator,
                                                 long ts) {
            seen.add("extra cleared " + new TreeMap<>(attributes) + " by " + operator.getId());
        }

        @Override
        public void onRoomBasicAttributesUpdated(ChatRoom room, Map<String, String> attributes, User operator,
                                                 long ts) {
            seen.add("basic " + new TreeMap<>(attributes) + " by " + operator.getId());
        }
    }
}
