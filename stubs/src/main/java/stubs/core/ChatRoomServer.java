package stubs.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat-room server behind the core: rooms with their members, roles, basic and
 * extra attributes, mutes, per-user info and text history, in memory. Requests arrive in the
 * layouts of the SDK's ChatRoomEvent (1002-1036) and HummerEvent.EventSendMessage (14); replies
 * and pushes use the layouts ChatRoomServiceImpl (4xx-6xx) and ChatServiceImpl (301-306) read.
 * This device hears a room's pushes only while its user is in the room. The public static calls
 * play other users and the server.
 */
public final class ChatRoomServer {
    static final int ROOM_NOT_EXIST = 5001;
    static final int NOT_IN_ROOM = 5003;
    static final int TARGET_NOT_IN_ROOM = 5004;
    static final int NOT_ADMIN = 5012;
    static final int PERMISSION_DENY = 3000;
    static final int USER_FORBIDDEN = 3004;
    static final int OWNER_CANNOT_BE_OPERATED = 3012;

    private static final int TEXT = 10;
    private static final int UNICAST = 30;
    private static final int DELIVERING = 2;
    private static final int ARCHIVED = 3;
    private static final int FAILED = 4;
    /** Reply type per event 1003-1036. */
    private static final int[] REPLY = {402, 501, 502, 503, 503, 504, 505, 561, 518, 504, 505, 506, 507, 406,
            403, 446, 404, 404, 441, 442, 443, 444, 445, 508, 509, 510, 511, 517, 516, 515, 512, 513, 514, 601};
    /** Who may make each request 1003-1036: 0 anyone, 1 a member, 2 an owner or admin member, 3 the owner. */
    private static final int[] NEED = {3, 0, 1, 2, 2, 2, 2, 0, 0, 2, 2, 0, 0, 0,
            0, 0, 2, 2, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1, 0};

    private static final Map<Long, Room> ROOMS = new HashMap<>();
    /** Ids start above the signed 32-bit range, as the core's unsigned ids may. */
    private static long nextId = 1L << 31;
    /** Time of the last room message; each message gets a later one, so history pages never tie. */
    private static long lastTs;

    private static final class Message {
        String uuid;
        long ts;
        long from;
        String data;
        String appExtra;
        Map<String, String> kv;
    }

    private static final class Room {
        final long id;
        final long owner;
        final Map<String, String> basic = new LinkedHashMap<>();
        final Map<String, String> extra = new LinkedHashMap<>();
        long basicUid;
        long basicTs;
        long extraUid;
        long extraTs;
        final Set<Long> members = new LinkedHashSet<>();
        final Map<Long, String> roles = new LinkedHashMap<>();
        final Set<Long> muted = new LinkedHashSet<>();
        final Map<Long, Map<String, String>> infos = new HashMap<>();
        final List<Message> history = new ArrayList<>();

        Room(long id, long owner) {
            this.id = id;
            this.owner = owner;
            roles.put(owner, "owner");
        }

        boolean isAdmin(long uid) {
            String role = roles.get(uid);
            return "owner".equals(role) || "admin".equals(role);
        }

        /** Whether this device hears the room's pushes. */
        boolean heard() {
            return members.contains(Server.me());
        }
    }

    private ChatRoomServer() {
    }

    static void register() {
        NativeCore.on(ChatRoomServer::create, 1002);
        int[] events = new int[REPLY.length];
        for (int i = 0; i < events.length; i++) {
            events[i] = 1003 + i;
        }
        NativeCore.on(ChatRoomServer::request, events);
        NativeCore.on((event, in) -> send(in), 14);
    }

    /** Another user joins the room. */
    public static void join(long roomId, long uid) {
        NativeCore.post(() -> {
            Room room = ROOMS.get(roomId);
            if (room != null) {
                join(room, uid);
            }
        });
    }

    /** A room member kicks another member out. */
    public static void kick(long roomId, long operator, long uid, Map<String, String> extra) {
        NativeCore.post(() -> {
            Room room = ROOMS.get(roomId);
            if (room != null && room.members.contains(uid)) {
                kick(room, operator, uid, "", extra, 0);
            }
        });
    }

    /** A user's connection drops: it leaves its rooms, told as offline (520) where the logged-in user is. */
    public static void disconnect(long uid) {
        NativeCore.post(() -> {
            for (Room room : ROOMS.values()) {
                if (room.members.remove(uid)) {
                    room.infos.remove(uid);
                    if (room.heard()) {
                        NativeCore.notify(520, new Wire().i32((int) room.id).i32(1).i64(uid));
                        NativeCore.notify(522, new Wire().i32((int) room.id).i32(room.members.size()));
                    }
                }
            }
        });
    }

    /** The server kicks a member out (kick type 1, operator 0). */
    public static void kickByServer(long roomId, long uid) {
        NativeCore.post(() -> {
            Room room = ROOMS.get(roomId);
            if (room != null && room.members.contains(uid)) {
                kick(room, 0, uid, "", null, 1);
            }
        });
    }

    /** A room member sends a message: msgType 10 text, 20 broadcast signal, 30 signal to user {@code to}. */
    public static void send(long roomId, long from, int msgType, long to, String data) {
        NativeCore.post(() -> {
            Room room = ROOMS.get(roomId);
            if (room != null && room.members.contains(from)) {
                Message message = new Message();
                message.uuid = Server.makeUUID();
                message.ts = tick();
                message.from = from;
                message.data = data;
                message.kv = new HashMap<>();
                deliver(room, message, msgType, to);
            }
        });
    }

    private static void create(int event, Wire in) {
        long requestId = in.i64();
        String name = in.s16();
        Map<String, String> basic = new LinkedHashMap<>();
        basic.put("Name", name);
        basic.put("Description", in.s16());
        basic.put("Bulletin", in.s16());
        basic.put("AppExtra", in.s16());
        long me = Server.me();
        int code = me < 0 ? Server.NOT_LOGGED_IN : name.isEmpty() ? Server.INVALID_PARAMETER : Server.OK;
        long id = 0;
        if (code == Server.OK) {
            id = nextId++;
            Room room = new Room(id, me);
            room.basic.putAll(basic);
            room.basicUid = me;
            room.basicTs = Server.getSyncTs();
            ROOMS.put(id, room);
        }
        NativeCore.notify(401, head(requestId, code).i32((int) id));
    }

    private static void request(int event, Wire in) {
        long requestId = in.i64();
        long id = in.u32();
        long me = Server.me();
        Room room = ROOMS.get(id);
        int need = NEED[event - 1003];
        int code = me < 0 ? Server.NOT_LOGGED_IN : room == null ? ROOM_NOT_EXIST
                : need == 3 ? (room.owner == me ? Server.OK : PERMISSION_DENY)
                : need > 0 && !room.members.contains(me) ? NOT_IN_ROOM
                : need == 2 && !room.isAdmin(me) ? NOT_ADMIN : Server.OK;
        boolean user = event >= 1006 && event <= 1013 && event != 1011 || event == 1026 || event == 1027
                || event == 1029 || event == 1032;
        long uid = user ? in.i64() : 0;
        if (code == Server.OK && user) {
            code = target(event, room, uid);
        }
        boolean ok = code == Server.OK;
        int type = REPLY[event - 1003];
        Wire reply = head(requestId, code);
        if (type != 402 && type != 503 && type != 504 && type != 505 && type != 508 && type != 509
                && (type < 512 || type > 514)) {
            reply.i32((int) id);
        }
        long ts = Server.getSyncTs();
        switch (event) {
            case 1003:
                if (ok) {
                    if (room.heard()) {
                        NativeCore.notify(409, new Wire().i32((int) id).i64(me).map(null).i64(ts));
                    }
                    ROOMS.remove(id);
                }
                break;
            case 1004: {
                Map<String, String> props = in.map();
                if (ok) {
                    join(room, me);
                }
                reply.map(props);
                break;
            }
            case 1005:
                if (ok) {
                    boolean heard = room.heard();
                    room.members.remove(me);
                    room.infos.remove(me);
                    if (heard) {
                        NativeCore.notify(521, new Wire().i32((int) id).i32(1).i64(me));
                        NativeCore.notify(522, new Wire().i32((int) id).i32(room.members.size()));
                    }
                }
                break;
            case 1006:
            case 1007: {
                Map<String, String> extra = in.map();
                if (ok) {
                    kick(room, me, uid, event == 1006 ? extra.getOrDefault("Reason", "") : "", extra, 0);
                }
                break;
            }
            case 1008:
            case 1009:
            case 1012:
            case 1013: {
                String role = event == 1009 ? null : in.s16();
                if (ok && (event == 1008 || event == 1012)) {
                    room.roles.put(uid, role);
                    if (room.heard()) {
                        NativeCore.notify(524, new Wire().i32((int) id).s16(role).i64(me).i64(uid));
                    }
                } else if (ok && room.roles.containsKey(uid)
                        && (role == null || role.equals(room.roles.get(uid)))) {
                    role = room.roles.remove(uid);
                    if (room.heard()) {
                        NativeCore.notify(525, new Wire().i32((int) id).s16(role).i64(me).i64(uid));
                    }
                }
                break;
            }
            case 1010: {
                reply.s16(ok ? room.roles.get(uid) : null);
                break;
            }
            case 1011:
            case 1015: {
                String only = event == 1011 ? in.s16() : null;
                boolean online = event == 1015 && in.bool();
                Map<String, List<Long>> byRole = new LinkedHashMap<>();
                if (ok) {
                    for (Map.Entry<Long, String> e : room.roles.entrySet()) {
                        if ((only == null || only.isEmpty() || only.equals(e.getValue()))
                                && (!online || room.members.contains(e.getKey()))) {
                            byRole.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
                        }
                    }
                }
                reply.i32(byRole.size());
                for (Map.Entry<String, List<Long>> e : byRole.entrySet()) {
                    users(reply.s16(e.getKey()), e.getValue());
                }
                break;
            }
            case 1014: {
                int num = in.i32();
                int offset = in.i32();
                List<Long> members = ok ? new ArrayList<>(room.members) : new ArrayList<>();
                int from = Math.max(0, Math.min(offset, members.size()));
                users(reply, members.subList(from, Math.max(from, Math.min(members.size(), from + num))));
                break;
            }
            case 1016:
                reply.i32(ok ? room.members.size() : 0);
                break;
            case 1017:
                reply.map(ok ? room.basic : null);
                break;
            case 1018:
            case 1021: {
                Set<String> keys = keys(in);
                Map<String, String> attributes = !ok ? null : event == 1018 ? room.basic : room.extra;
                reply.map(pick(attributes, keys));
                reply.i64(!ok ? 0 : event == 1018 ? room.basicUid : room.extraUid);
                reply.i64(!ok ? 0 : event == 1018 ? room.basicTs : room.extraTs);
                break;
            }
            case 1019:
            case 1020: {
                Map<String, String> props = in.map();
                if (ok) {
                    room.basic.putAll(props);
                    room.basicUid = me;
                    room.basicTs = ts;
                    if (room.heard()) {
                        NativeCore.notify(410, new Wire().i32((int) id).i64(me).map(props).i64(ts));
                    }
                }
                reply.map(ok ? room.basic : null);
                break;
            }
            case 1022:
            case 1023:
            case 1024:
            case 1025: {
                Map<String, String> changed = event == 1022 || event == 1023 ? in.map() : null;
                Set<String> keys = event == 1024 ? keys(in) : null;
                if (ok) {
                    if (event == 1024 || event == 1025) {
                        changed = remove(room.extra, keys);
                    } else {
                        if (event == 1022) {
                            room.extra.clear();
                        }
                        room.extra.putAll(changed);
                    }
                    room.extraUid = me;
                    room.extraTs = ts;
                    if (room.heard()) {
                        NativeCore.notify(event - 610, new Wire().i32((int) id).map(changed).i64(me).i64(ts));
                    }
                }
                if (event == 1022 || event == 1023) {
                    reply.map(ok ? room.extra : null);
                } else if (event == 1024) {
                    reply.i32(keys.size());
                    keys.forEach(reply::s16);
                }
                break;
            }
            case 1026:
            case 1027: {
                String reason = in.s16();
                if (ok) {
                    if (event == 1026) {
                        room.muted.add(uid);
                    } else {
                        room.muted.remove(uid);
                    }
                    if (room.heard()) {
                        NativeCore.notify(event - 500, new Wire().i32((int) id).i64(me).i32(1).i64(uid).s16(reason));
                    }
                }
                break;
            }
            case 1028:
                users(reply, ok ? new ArrayList<>(room.muted) : new ArrayList<>());
                break;
            case 1029:
                reply.bool(ok && room.muted.contains(uid));
                break;
            case 1030:
            case 1031: {
                Set<Long> asked = new LinkedHashSet<>();
                for (int n = event == 1031 ? in.i32() : 0; n > 0; n--) {
                    asked.add(in.i64());
                }
                List<Long> found = new ArrayList<>();
                if (ok) {
                    for (long member : room.members) {
                        if (event == 1030 || asked.contains(member)) {
                            found.add(member);
                        }
                    }
                }
                reply.i32(found.size());
                for (long member : found) {
                    reply.i64(member).map(room.infos.get(member));
                }
                break;
            }
            case 1032:
                reply.map(ok ? room.infos.get(uid) : null);
                break;
            case 1033:
            case 1034:
            case 1035: {
                Map<String, String> changed = event == 1034 ? null : in.map();
                Set<String> keys = event == 1034 ? keys(in) : null;
                if (ok) {
                    Map<String, String> info = room.infos.computeIfAbsent(me, k -> new LinkedHashMap<>());
                    if (event == 1034) {
                        changed = remove(info, keys);
                    } else {
                        if (event == 1033) {
                            info.clear();
                        }
                        info.putAll(changed);
                    }
                    if (room.heard()) {
                        NativeCore.notify(event - 505, new Wire().i32((int) id).i64(me).map(changed));
                    }
                }
                break;
            }
            case 1036: {
                long anchor = in.i64();
                int limit = in.i32();
                List<Message> page = new ArrayList<>();
                boolean more = false;
                if (ok) {
                    for (int i = room.history.size() - 1; i >= 0; i--) {
                        Message message = room.history.get(i);
                        if (anchor > 0 && message.ts >= anchor) {
                            continue;
                        }
                        if (page.size() == limit) {
                            more = true;
                            break;
                        }
                        page.add(message);
                    }
                }
                reply.bool(more).i32(page.size());
                for (Message message : page) {
                    reply.i32(ARCHIVED).i32(0).s16("").s16(message.uuid).i64(message.ts)
                            .s16("user_" + message.from).s16("chatroom_" + id).s32(message.data).s16("")
                            .s16(message.appExtra).map(message.kv);
                }
                break;
            }
            default:
                break;
        }
        NativeCore.notify(type, reply);
    }

    /** A room message from this device: answered with 301, told to this device as 302 and 303. */
    private static void send(Wire in) {
        long requestId = in.i64();
        Message message = new Message();
        message.uuid = in.s16();
        message.data = in.s32();
        message.appExtra = in.s16();
        message.kv = in.map();
        int msgType = in.i32();
        long to = in.i64();
        Room room = ROOMS.get(in.u32());
        long me = Server.me();
        message.ts = tick();
        message.from = me;
        int code = me < 0 ? Server.NOT_LOGGED_IN : room == null ? ROOM_NOT_EXIST
                : !room.members.contains(me) ? NOT_IN_ROOM : room.muted.contains(me) ? USER_FORBIDDEN
                : msgType == UNICAST && !room.members.contains(to) ? TARGET_NOT_IN_ROOM : Server.OK;
        if (code == Server.OK) {
            deliver(room, message, msgType, to);
        }
        String desc = code == Server.OK ? "" : "refused";
        NativeCore.notify(301, new Wire().head(requestId, code, desc).map(null)
                .i32(code == Server.OK ? ARCHIVED : FAILED).i32(code).s16(desc).s16(message.uuid).i64(message.ts)
                .s16("user_" + me).s16(room == null ? "" : "chatroom_" + room.id).s32(message.data).s16("")
                .s16(message.appExtra));
    }

    /** Stores a text message and tells this device: 302/303 when it sent it, else 305 when it is a receiver. */
    private static void deliver(Room room, Message message, int msgType, long to) {
        if (msgType == TEXT) {
            room.history.add(message);
        }
        long me = Server.me();
        if (message.from == me) {
            NativeCore.notify(302, push(message, room.id, msgType, to, DELIVERING));
            NativeCore.notify(303, push(message, room.id, msgType, to, ARCHIVED));
        } else if (room.heard() && (msgType != UNICAST || to == me)) {
            NativeCore.notify(305, push(message, room.id, msgType, to, ARCHIVED));
        }
    }

    private static Wire push(Message message, long roomId, int msgType, long to, int state) {
        return new Wire().i32(state).i32(Server.OK).s16("").map(null).s16(message.uuid).i64(message.ts)
                .s16("user_" + message.from).s16("chatroom_" + roomId).s32(message.data).s16("")
                .s16(message.appExtra).map(message.kv).i32(msgType).i64(to).i32((int) roomId);
    }

    /** A user whose session ended is no longer in any room. */
    static void leaveAll(long uid) {
        for (Room room : ROOMS.values()) {
            room.members.remove(uid);
            room.infos.remove(uid);
        }
    }

    private static void join(Room room, long uid) {
        if (room.members.add(uid) && room.heard()) {
            NativeCore.notify(519, new Wire().i32((int) room.id).i32(1).i64(uid));
            NativeCore.notify(522, new Wire().i32((int) room.id).i32(room.members.size()));
        }
    }

    /** Tells the members (the kicked one included), and the kicked user when it is this device's. */
    private static void kick(Room room, long operator, long uid, String reason, Map<String, String> extra,
                             int type) {
        boolean heard = room.heard();
        room.members.remove(uid);
        room.infos.remove(uid);
        if (heard) {
            NativeCore.notify(523, new Wire().i32((int) room.id).i64(operator).i32(1).i64(uid).s16(reason).i32(type));
            NativeCore.notify(522, new Wire().i32((int) room.id).i32(room.members.size()));
        }
        if (uid == Server.me()) {
            NativeCore.notify(531, new Wire().i32((int) room.id).i64(operator).i32(type).map(extra));
        }
    }

    /** The owner can't be kicked, muted or given a role; whom a kick, mute or info fetch names must be in the room. */
    private static int target(int event, Room room, long uid) {
        boolean member = event == 1006 || event == 1007 || event == 1026 || event == 1027 || event == 1032;
        return event != 1010 && event != 1029 && event != 1032 && uid == room.owner ? OWNER_CANNOT_BE_OPERATED
                : member && !room.members.contains(uid) ? TARGET_NOT_IN_ROOM : Server.OK;
    }

    private static long tick() {
        lastTs = Math.max(Server.getSyncTs(), lastTs + 1);
        return lastTs;
    }

    private static Wire head(long requestId, int code) {
        return new Wire().head(requestId, code, code == Server.OK ? "" : "refused");
    }

    private static Set<String> keys(Wire in) {
        Set<String> keys = new LinkedHashSet<>();
        for (int n = in.i32(); n > 0; n--) {
            keys.add(in.s16());
        }
        return keys;
    }

    /** The entries of the given keys; every entry when keys is null or empty. */
    private static Map<String, String> pick(Map<String, String> map, Set<String> keys) {
        Map<String, String> picked = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (keys == null || keys.isEmpty() || keys.contains(e.getKey())) {
                    picked.put(e.getKey(), e.getValue());
                }
            }
        }
        return picked;
    }

    /** Removes the entries of the given keys, or every entry when keys is null; returns them. */
    private static Map<String, String> remove(Map<String, String> map, Set<String> keys) {
        Map<String, String> removed = new LinkedHashMap<>();
        for (String key : keys == null ? new ArrayList<>(map.keySet()) : keys) {
            if (map.containsKey(key)) {
                removed.put(key, map.remove(key));
            }
        }
        return removed;
    }

    private static Wire users(Wire out, List<Long> uids) {
        out.i32(uids.size());
        uids.forEach(out::i64);
        return out;
    }
}
