/*
 * Wire messages for the chat-room signalling calls: joining and leaving a broadcast online group,
 * paging through a group's users, and a notice of users joining and leaving a group. Each nested
 * class implements Marshallable, so getUri gives its numeric message id, marshall pushes its
 * fields into a Pack and unmarshall pops them back from an Unpack. Decoding is purely positional,
 * so every pop sequence has to mirror the sending side field for field; swapping two lines shifts
 * every later field. The RPC classes fill in the request objects and receive the decoded replies.
 */
package com.syroren.im.signal._internals.proto;

import com.syroren.im._internals.yyp.packet.MarshalContainer;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Pack;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im._internals.yyp.packet.UnmarshalContainer;
import com.syroren.im._internals.yyp.packet.Unpack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignalYYProto {
    public static final int CHAT_ROOM_SVID = 205;

    /**
     * Reply to PCS_LeaveBroadcastOnlineReq, used as the response type of RPCLeaveChannel; res and
     * msg carry the outcome, in the same layout as the join reply.
     */
    public static class PCS_LeaveBroadcastOnlineRes implements Marshallable {
        public String context;
        public Uint32 res;
        public String msg;
        public Map<String, String> extendProps;

        /**
         * Every field starts non-null, so an object marshalled before being filled in still writes
         * an empty string, a zero and an empty map.
         */
        public PCS_LeaveBroadcastOnlineRes() {
            this.context = "";
            this.res = new Uint32(0);
            this.msg = "";
            this.extendProps = new HashMap<>();
        }

        @Override
        public int getUri() {
            return 103;
        }

        @Override
        public void marshall(Pack pack) {
            pack.push(context);
            pack.push(res);
            pack.push(msg);
            MarshalContainer.marshalMapStringString(pack, extendProps);
        }

        @Override
        public void unmarshall(Unpack unpack) {
            this.context = unpack.popString();
            this.res = unpack.popUint32();
            this.msg = unpack.popString();
            // The map is filled in place rather than reassigned, so decoded entries land in the
            // HashMap the constructor created.
            UnmarshalContainer.unmarshalMapStringString(unpack, extendProps);
        }
    }

    /**
     * Its uri, 102, sits next to the reply's 103; the join pair uses 100 and 101 the same way.
     */
    public static class PCS_LeaveBroadcastOnlineReq implements Marshallable {
        public String context;
        public Uint32 appkey;
        public Uint64 uid;
        public String groupid;
        public Map<String, String> extendProps;

        public PCS_LeaveBroadcastOnlineReq() {
            this.context = "";
            this.appkey = new Uint32(0);
            this.uid = new Uint64(0);
            this.groupid = "";
            this.extendProps = new HashMap<>();
        }

        @Override
        public int getUri() {
            return 102;
        }
        @Override
        public void marshall(Pack pack) {
            pack.push(context);
            pack.push(appkey);
            // uid goes out as a 64-bit value and appkey as a 32-bit one, matching the popUint64
            // and popUint32 calls in unmarshall.
            pack.push(uid);
            pack.push(groupid);
            MarshalContainer.marshalMapStringString(pack, extendProps);
        }
        @Override
        public void unmarshall(Unpack unpack) {
            this.context = unpack.popString();
            this.appkey = unpack.popUint32();
            this.uid = unpack.popUint64();
            this.groupid = unpack.popString();
            UnmarshalContainer.unmarshalMapStringString(unpack, extendProps);
        }
    }

    public static class PCS_JoinBroadcastOnlineRes implements Marshallable {
        public String context;
        public Uint32 res;
        public String msg;
        public Map<String, String> extendProps;

        public PCS_JoinBroadcastOnlineRes() {
            this.context = "";
            this.res = new Uint32(0);
            this.msg = "";
            this.extendProps = new HashMap<>();
        }

        @Override
        public int getUri() {
            return 101;
        }
        @Override
        public void marshall(Pack pack) {
            pack.push(context);
            pack.push(res);
            pack.push(msg);
            MarshalContainer.marshalMapStringString(pack, extendProps);
        }
        @Override
        public void unmarshall(Unpack unpack) {
            this.context = unpack.popString();
            this.res = unpack.popUint32();
            this.msg = unpack.popString();
            UnmarshalContainer.unmarshalMapStringString(unpack, extendProps);
        }
    }

    public static class PCS_JoinBroadcastOnlineReq implements Marshallable {
        public String context;
        public Uint32 appkey;
        public Uint64 uid;
        public String groupid;
        public Map<String, String> extendProps;

        public PCS_JoinBroadcastOnlineReq() {
            this.context = "";
            this.appkey = new Uint32(0);
            this.uid = new Uint64(0);
            this.groupid = "";
            this.extendProps = new HashMap<>();
        }

        @Override
        public int getUri() {
            return 100;
        }
        @Override
        public void marshall(Pack pack) {
            pack.push(context);
            pack.push(appkey);
            pack.push(uid);
            pack.push(groupid);
            MarshalContainer.marshalMapStringString(pack, extendProps);
        }
        @Override
        public void unmarshall(Unpack unpack) {
            this.context = unpack.popString();
            this.appkey = unpack.popUint32();
            this.uid = unpack.popUint64();
            this.groupid = unpack.popString();
            UnmarshalContainer.unmarshalMapStringString(unpack, extendProps);
        }
    }

    /**
     * Membership change notice: appKey, groupid, then the uids that joined and the uids that left,
     * each as a collection; the uri is a public constant, so code elsewhere can match on it
     * without an instance.
     */
    public static class PCS_UserGroupChangeBc implements Marshallable {
        public static final int uri = 3424461;

        public PCS_UserGroupChangeBc() {
            this.appKey = new Uint32(0);
            this.groupid = "";
            this.joinUsers = new HashSet<>();
            this.leaveUsers = new HashSet<>();
        }

        public Uint32 appKey;
        public String groupid;
        public Set<Uint64> joinUsers;
        public Set<Uint64> leaveUsers;

        public int getUri() {
            return uri;
        }

        @Override
        public void marshall(Pack pack) {
        }

        /**
         * Both targets are HashSets, so a uid repeated within one list is kept once, and iterating
         * them later does not follow the wire order.
         */
        @Override
        public void unmarshall(Unpack unpack) {
            appKey = unpack.popUint32();
            groupid = unpack.popString();
            UnmarshalContainer.unmarshalColUint64(unpack, joinUsers);
            UnmarshalContainer.unmarshalColUint64(unpack, leaveUsers);
        }
    }

    public static class PCS_GroupUserListRes implements Marshallable {

        public Uint32 appkey = new Uint32(0);
        public Uint32 pos = new Uint32(0);
        public Uint32 rescode = new Uint32(0);
        public Set<Uint64> users = new HashSet<>();
        public String groupid = "";

        @Override
        public int getUri() {
            return 3407309;
        }

        @Override
        public void marshall(Pack pack) {
        }

        /**
         * The wire order is appkey, groupid, pos, the user collection, then rescode, which differs
         * from the order the fields are declared in; keep this order when editing.
         */
        @Override
        public void unmarshall(Unpack unpack) {
            appkey = unpack.popUint32();
            groupid = unpack.popString();
            pos = unpack.popUint32();
            UnmarshalContainer.unmarshalColUint64(unpack, users);
            rescode = unpack.popUint32();
        }
    }

    /**
     * Page request for a group's users: as RPCFetchChannelMembers fills it, num is the page size
     * and pos the starting offset.
     */
    public static class PCS_GroupUserListReq implements Marshallable {
        public static final int uri = 3407053;

        public Uint32 appkey = new Uint32(0);
        public String group = "";
        public Uint32 num = new Uint32(0);
        public Uint32 pos = new Uint32(0);

        @Override
        public int getUri() {
            return uri;
        }

        @Override
        public void marshall(Pack pack) {
            // push returns an object that takes further pushes, so the four fields are written in
            // one chain whose order must match the four pops in unmarshall.
            pack.push(appkey).push(group).push(num).push(pos);
        }

        @Override
        public void unmarshall(Unpack unpack) {
            appkey = unpack.popUint32();
            group = unpack.popString();
            num = unpack.popUint32();
            pos = unpack.popUint32();
        }
    }
}
