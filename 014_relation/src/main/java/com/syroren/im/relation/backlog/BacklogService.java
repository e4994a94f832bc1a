/*
 * Declares the friend-request backlog service and the value types it handles, with string
 * encodings for storage. A Backlog pairs a Relation of owner and user with an optional request and
 * response, and its state follows from the response alone. A Relation encodes as two ID strings
 * joined by a slash. Requests and responses encode as JSON objects that embed that relation
 * string, so parsing them goes through Relation.makeRelation. The codec methods return null for
 * null input, and SneakyThrows lets them rethrow JSON errors as the checked
 * BacklogServiceException without declaring it.
 */
package com.syroren.im.relation.backlog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.syroren.im.HMR;
import com.syroren.im.id.IDFactory;
import com.syroren.im.id.Identifiable;
import com.syroren.im.id.User;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;

import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友请求队列服务
 *
 * <h1>注意。。。</h1>
 * 1. 同一设备上，同一个用户发出的多个好友请求，会覆盖上一条：覆盖好友请求数据
 *
 */
public interface BacklogService extends HMR.Service {

    /**
     * 好友请求队列监听器
     */
    interface Listener {
        /**
         * Every callback has an empty default, so an implementer overrides only the events it
         * needs.
         */
        default void onAddBacklog(Backlog backlog) {}
        default void onUpdateBacklog(Backlog backlog) {}
        default void onRemoveBacklog(Backlog backlog) {}
        /**
         * Receives a whole list rather than one change, so a listener can replace its view in one
         * step.
         */
        default void onUpdateBacklogList(List<Backlog> backlogs) {}
    }

    /**
     * 回执好友请求，只能对<u>自己收到的好友请求进行回执</u>
     * @param request 需要回执的某条好友请求
     * @param action 回执的操作，肯定或否定，其他无效
     * @param appExpr 扩展字段
     * @param completion 回调，失败则参数为错误日志
     */
    void respondBacklog(RelationRequest request, RelationResponse.Action action, String appExpr, Completion completion);

    /**
     * 获取队列中的数据
     */
    void listBacklogs(CompletionArg<List<Backlog>> completion);

    /**
     * 直接删除此条记录，且不能恢复
     * @param backlog 需要移除的记录
     */
    void removeBacklog(Backlog backlog);

    /**
     * 好友请求事件监听器
     */
    void addListener(Listener listener);

    /**
     * 移除好友请求事件监听器
     */
    void removeListener(Listener listener);

    /**
     * 一条好友请求的记录
     * (状态: [Pending 若 response 为 nil, Accepted 若 response 以 .Accept 操作, Rejected 若 response 以 .Reject 操作])
     */
    final class Backlog implements HMR.Message {

        /**
         * 当前一条记录的状态
         */
        public enum State {
            Pending, Accepted, Rejected
        }

        /**
         * The relation identifies the backlog; the service keys its map and its database row by
         * the relation's string form.
         */
        private Relation relation;
        private RelationRequest request;
        private RelationResponse response;

        /**
         * Arguments are stored as given; request and response may be null, and a null response
         * means Pending.
         */
        public Backlog(@NonNull Relation relation, @Nullable RelationRequest request, @Nullable RelationResponse response) {
            this.relation = relation;
            this.request = request;
            this.response = response;
        }

        /**
         * @return 当前好友请求的状态
         */
        public State getState() {
            // Any non-null response whose action is not Accept counts as Rejected, including one
            // whose action is null, which makeActionObject returns for an unrecognised word.
            if (response == null) {
                return State.Pending;
            } else if (response.action == RelationResponse.Action.Accept) {
                return State.Accepted;
            } else {
                return State.Rejected;
            }
        }

        /**
         * @return 申请者与被申请者关系，谁申请、谁被申请
         */
        public Relation getRelation() {
            return relation;
        }

        public void setRelation(Relation relation) {
            this.relation = relation;
        }

        /**
         * @return 好友请求数据
         */
        public RelationRequest getRequest() {
            return request;
        }

        public void setRequest(RelationRequest request) {
            this.request = request;
        }

        /**
         * @return 好友回执数据
         */
        public RelationResponse getResponse() {
            return response;
        }

        public void setResponse(RelationResponse response) {
            this.response = response;
        }
    }

    /**
     * 申请者与被申请者
     */
    final class Relation {
        /**
         * The owner may be any Identifiable, but the user must be a User, and makeRelation casts
         * its second part to User.
         */
        final public Identifiable owner;
        final public User user;

        public Relation(Identifiable owner, User user) {
            // junit's assertNotNull throws AssertionFailedError, so a built Relation never has a
            // null field.
            Assert.assertNotNull(owner);
            Assert.assertNotNull(user);

            this.owner = owner;
            this.user = user;
        }

        /**
         * A break out of the labelled block skips the inner return and falls through to return
         * null, so a null relation gives null.
         */
        public static String makeString(Relation relation) {
            checkReturn:
            {
                if (relation == null) {
                    break checkReturn;
                }

                // The result is the owner's IDFactory string, a slash, then the user's IDFactory
                // string; makeRelation splits it back at the slash.
                return String.format(Locale.US, "%s/%s", IDFactory.toString(relation.owner), IDFactory.toString(relation.user));
            }

            return null;
        }

        public static Relation makeRelation(String str) {
            checkReturn:
            {
                // Null and empty input give null rather than throwing.
                if (str == null || str.isEmpty()) {
                    break checkReturn;
                }

                // Only the first two segments of the split are read, the first as owner and the
                // second as user.
                String[] array = str.split("/");

                Identifiable owner = IDFactory.fromString(array[0]);
                // The second segment must decode to a User for this cast to succeed.
                User user = (User) IDFactory.fromString(array[1]);

                // If either ID decodes to null, the method returns null instead of a Relation.
                if (owner != null && user != null) {
                    return new Relation(owner, user);
                }
            }

            return null;
        }
    }

    /**
     * 好友请求数据，来自申请者
     */
    final class RelationRequest {
        final public Relation relation;
        final public String appExtra;
        final public byte[] token;    // 回执时随请求一起提交的令牌

        public RelationRequest(Relation relation, String appExtra, byte[] token) {
            this.relation = relation;
            this.appExtra = appExtra;
            this.token = token;
        }

        @SneakyThrows
        public static String makeString(RelationRequest request) {
            checkReturn:
            {
                if (request == null) {
                    break checkReturn;
                }

                try {
                    JSONObject json = new JSONObject();
                    // Android's JSONObject.put removes the key when the value is null, so a null
                    // appExtra leaves no key; makeRequest therefore reads appExtra through isNull.
                    json.put("relation", Relation.makeString(request.relation));
                    json.put("appExtra", request.appExtra);
                    // A missing token is written as an empty string, which makeRequest turns back
                    // into a null token.
                    if (request.token == null) {
                        json.put("tokenbase64", "");
                    }
                    else {
                        // Base64.DEFAULT can add line breaks to the text; makeRequest decodes with
                        // the same flag.
                        json.put("tokenbase64", Base64.encodeToString(request.token, Base64.DEFAULT));
                    }

                    return json.toString();
                }
                catch (JSONException ex) {
                    // Rethrown as the checked BacklogServiceException, undeclared thanks to
                    // SneakyThrows; BeanRelationBacklog catches it.
                    throw new BacklogServiceException("RelationRequest makeString exception");
                }
            }
            return null;
        }

        @SneakyThrows
        public static RelationRequest makeRequest(String str) {
            checkReturn:
            {
                // Only null is short-cut here; an empty string reaches the JSON parser, fails, and
                // comes out as BacklogServiceException.
                if (str == null) {
                    break checkReturn;
                }

                try {
                    // The relation and token keys must be present. A missing key makes getString
                    // throw JSONException, which is rethrown as BacklogServiceException. A missing
                    // appExtra reads as null.
                    JSONObject json = new JSONObject(str);
                    Relation relation = Relation.makeRelation(json.getString("relation"));
                    String appExtra = json.isNull("appExtra") ? null : json.getString("appExtra");
                    String base64 = json.getString("tokenbase64");

                    // An empty token string means no token was present, mirroring makeString.
                    if (base64.isEmpty()) {
                        return new RelationRequest(relation, appExtra, null);
                    }
                    else {
                        byte[] token = Base64.decode(base64, Base64.DEFAULT);
                        return new RelationRequest(relation, appExtra, token);
                    }
                }
                catch (JSONException ex) {
                    throw new BacklogServiceException("RelationRequest makeRequest exception");
                }
            }
            return null;
        }
    }

    /**
     * 好友请求回执数据，来自被申请者
     */
    final class RelationResponse {
        
        /**
         * 同意或拒绝
         */
        public enum Action {
            Accept,
            Reject
        }

        final public Relation relation;
        final public User responder;
        /**
         * May be null after parsing when the stored action word is neither accept nor reject.
         */
        final public Action action;
        final public String appExtra;

        public RelationResponse(Relation relation, User responder, Action action, String appExtra) {
            this.relation = relation;
            this.responder = responder;
            this.action = action;
            this.appExtra = appExtra;
        }

        @SneakyThrows
        public static String makeString(RelationResponse response) {
            checkReturn:
            {
                if (response == null) {
                    break checkReturn;
                }

                try {
                    JSONObject json = new JSONObject();
                    json.put("relation", Relation.makeString(response.relation));
                    json.put("appExtra", response.appExtra);
                    // The action is stored as the lower-case word accept or reject.
                    json.put("action", makeActionString(response.action));
                    // The responder is written as its IDFactory string and read back with a cast
                    // to User.
                    json.put("responder", IDFactory.toString(response.responder));

                    return json.toString();
                }
                catch (JSONException ex) {
                    throw new BacklogServiceException("RelationResponse makeString exception");
                }
            }
            return null;
        }

        @SneakyThrows
        public static RelationResponse makeResponse(String str) {
            checkReturn:
            {
                if (str == null) {
                    break checkReturn;
                }

                try {
                    JSONObject json = new JSONObject(str);
                    Relation relation = Relation.makeRelation(json.getString("relation"));
                    String appExtra = json.isNull("appExtra") ? null : json.getString("appExtra");
                    // Matching is case-insensitive, so Accept or ACCEPT parse too, while any other
                    // word yields a null action.
                    Action action = makeActionObject(json.getString("action"));
                    User responder = (User) IDFactory.fromString(json.getString("responder"));

                    return new RelationResponse(relation, responder, action, appExtra);
                }
                catch (JSONException ex) {
                    throw new BacklogServiceException("RelationResponse makeResponse exception");
                }
            }
            return null;
        }

        /**
         * For a null action Assert.fail throws AssertionFailedError, so a normal return is always
         * accept or reject.
         */
        final private static String makeActionString(Action action) {
            String str = null;

            if (action == Action.Accept) {
                str = "accept";
            }
            else if (action == Action.Reject) {
                str = "reject";
            }
            else {
                Assert.fail("Unsupported Action: " + action);
            }

            return str;
        }

        final private static Action makeActionObject(String action) {
            action = action.toLowerCase();
            Action act = null;

            if ("accept".equals(action)) {
                act = Action.Accept;
            }
            else if ("reject".equals(action)) {
                act = Action.Reject;
            }

            return act;
        }
    }

    /**
     * A checked exception carrying only a message, used by the codec methods to report JSON
     * failures.
     */
    final class BacklogServiceException extends Exception {
        public BacklogServiceException(String str) {
            super(str);
        }
    }
}
