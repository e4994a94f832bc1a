/*
 * Keeps the current user's friend-request backlog by taking request, accept and reject
 * notifications from the message queue, and mirrors it in an in-memory map and a database table.
 * openService subscribes to the queue; for a signed-in user it also creates the table and loads
 * saved rows into the map. Each notification is handled on the work queue: the backlog for its
 * relation is fetched or created in the map, updated, and written to the database. Listeners then
 * hear of that single change and get the full list on the main thread. respondBacklog only sends
 * accept or reject over the channel and does not change the backlog.
 */
package com.syroren.im.relation.backlog._internals;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.channel.Channel;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.id.Identifiable;
import com.syroren.im.id.User;
import com.syroren.im.relation.backlog.BacklogService;
import com.syroren.im.services.mq.MQService;
import com.syroren.im.services.user.UserService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.ServiceProvider;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import junit.framework.Assert;

/**
 * track friend relation notification message and generate backlog,
 * for current user only
 */
final public class BacklogServiceImpl implements BacklogService, MQService.MQSubscriber
{
    private static final String TAG = "BacklogService";
    /**
     * A copy-on-write set lets the notify loops iterate while listeners are added or removed on
     * the work queue; adding a listener twice keeps one entry.
     */
    private final Set<Listener> relationObservers = new CopyOnWriteArraySet<>();

    /**
     * Keyed by Relation.makeString, so each owner and user pair has one backlog and a repeated
     * request for that pair replaces the stored one. The map is synchronized because notification
     * handling, database callbacks and listBacklogs callers all touch it.
     */
    private final Map<String, Backlog> relationToBacklog = Collections.synchronizedMap(new HashMap<>());

    @Override public Class[] staticDependencies() {
        return new Class[] { MQService.class };
    }

    @Override public Class[] inherentDynamicDependencies() {
        return new Class[]{ UserService.class, DBService.class };
    }

    @Override public Class[] plantingDynamicDependencies() {
        return new Class[] { MQService.class };
    }

    @Override public void initService() {
        // The notification parser is registered with the queue at init, before openService adds
        // this service as a subscriber.
        HMR.getService(MQService.class).registerMsgParser(new MQFriendRelationNtfyMsgParser());
    }

    @Override public void openService(@NonNull Completion completion) {
        HMR.getService(MQService.class).addSubscriber(this);
        // An anonymous user gets no table and no loaded backlog, and the completion succeeds at
        // once.
        if (!HMR.getMe().isAnonymous()) {
            HMR.getService(DBService.class).execute(
                    new DBActions()
                            .createTableIfNeeded(BeanRelationBacklog.class)
                            .run("Completion", () -> CompletionUtils.dispatchSuccess(completion)));
            HMR.getService(DBService.class).execute(
                    new DBActions()
                            .queryAll(BeanRelationBacklog.class,
                                    list -> {

                                        LinkedList<Backlog> backlogList = new LinkedList<>();
                                        for (BeanRelationBacklog bean : list) {
                                            Backlog backlog = BeanRelationBacklog.toBacklog(bean);
                                            // addFirst reverses the order in which queryAll
                                            // returned the rows.
                                            backlogList.addFirst(backlog);
                                            relationToBacklog.put(Relation.makeString(backlog.getRelation()), backlog);
                                        }
                                        notifyUpdateBacklogList(backlogList);
                                    }));

        }
        else {
            CompletionUtils.dispatchSuccess(completion);
        }
    }

    @Override public void closeService() {
        // Only the in-memory state is dropped; the database rows stay and are loaded again on the
        // next open.
        relationToBacklog.clear();
        HMR.getService(MQService.class).removeSubscriber(this);
    }

    @Override public void listBacklogs(CompletionArg<List<Backlog>> completion) {
        // Fails unless the service is opened and the user is signed in and not anonymous.
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }
        // Hands out a snapshot copy of the map's values, in the HashMap's unspecified order.
        CompletionUtils.dispatchSuccess(completion, new ArrayList<>(relationToBacklog.values()));
    }

    private void relationChangeNotify() {
        // The completion is built on a main-looper Handler, so onUpdateBacklogList runs on the
        // main thread. No failure handler is set, so when listBacklogs fails no list is sent.
        CompletionArg<List<Backlog>> completion = new CompletionArg<List<Backlog>>(new Handler(Looper.getMainLooper())).onSuccess((result) -> {
            notifyUpdateBacklogList(result);
        });
        listBacklogs(completion);
    }

    @Override public void removeBacklog(Backlog backlog) {
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            Log.e(TAG, Trace.once("removeBacklog").msg("User not login, or using anonymous mode"));
            return;
        }
        // The row is deleted by its relation-string id, the same key the map uses.
        HMR.getService(DBService.class).execute(
                new DBActions()
                    .deleteById(BeanRelationBacklog.class, Relation.makeString(backlog.getRelation())));
        // The map entry is removed at once without waiting for the database delete.
        relationToBacklog.remove(Relation.makeString(backlog.getRelation()));

        // Listeners get the removal and then the refreshed full list, both on the main thread.
        DispatchQueue.main.async(() -> {
            notifyRemoveBacklog(backlog);
            relationChangeNotify();
        });
    }

    @Override public void respondBacklog(BacklogService.RelationRequest request, BacklogService.RelationResponse.Action action, String appExtra, Completion completion) {
        Identifiable owner = request.relation.owner;
        User applicant = request.relation.user;

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }
        // Only the owner, who must be the signed-in user, may respond, and a request whose
        // applicant is the owner is refused.
        if (!Identifiable.equals(owner, HMR.getMe()) || Identifiable.equals(owner, applicant)) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1002, "Invalid owner or try friend-ing your self"));
            return;
        }

        // The token is sent with the RPC, so a request without one cannot be answered.
        if (request.token == null) {
            CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(1002, "Invalid request, the token is null"));
            return;
        }
        // Any action other than Accept or Reject, such as null, fails this assertion and throws.
        Assert.assertTrue(action == BacklogService.RelationResponse.Action.Accept || action == BacklogService.RelationResponse.Action.Reject);
        if (action == BacklogService.RelationResponse.Action.Accept) {
            // The backlog is not touched here; it changes only when an accept or reject
            // notification is processed.
            ServiceProvider.get(Channel.class).run(
                    new RPCAcceptAddFriend(applicant, appExtra, request.token,
                            new Completion()
                                    .onFailure(e -> CompletionUtils.dispatchFailure(completion, e))
                                    .onSuccess(()->CompletionUtils.dispatchSuccess(completion))));
        }
        else {
            ServiceProvider.get(Channel.class).run(
                    new RPCRejectAddFriend(applicant, appExtra, request.token,
                            new Completion()
                                    .onSuccess(() -> CompletionUtils.dispatchSuccess(completion))
                                    .onFailure(e -> CompletionUtils.dispatchFailure(completion, e))));
        }
    }

    @Override public boolean shouldReceiveMessage(HMR.Message message) {
        return     message instanceof FriendRelationNotifyMsg.FriendRequestNotifyMsg
                || message instanceof FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg
                || message instanceof FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg;
    }

    @Override public void onReceiveMessage(HMR.Message message) {
        Log.i(TAG, message);

        // The map and database work is moved to the work queue instead of running on the caller's
        // thread.
        HMRContext.work.async(() -> processNotificationMessage(message));
    }

    private void processNotificationMessage(HMR.Message message) {
        if (message instanceof FriendRelationNotifyMsg.FriendRequestNotifyMsg) {
            FriendRelationNotifyMsg.FriendRequestNotifyMsg castedMessage = (FriendRelationNotifyMsg.FriendRequestNotifyMsg)message;

            // For a request the owner is the target. For accept and reject it is the decider, so
            // if B asks A, the request and A's answer share the key built from owner A and user B.
            Relation relation = new Relation(castedMessage.target, castedMessage.applicant);
            Backlog backlog = backlogForRelation(relation);

            backlog.setRequest(new RelationRequest(relation, castedMessage.getExtension(), castedMessage.getToken()));
            // A new request clears any earlier response, so the backlog's state returns to
            // Pending.
            backlog.setResponse(null);
            insertOrUpdateBacklogDB(backlog);
        }
        else if (message instanceof FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg) {
            FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg castedMessage = (FriendRelationNotifyMsg.AcceptFriendRequestNotifyMsg)message;
            Relation relation = new Relation(castedMessage.decider, castedMessage.applicant);
            Backlog backlog = backlogForRelation(relation);

            // Only the response is set; if no backlog existed for the pair, the new one keeps a
            // null request.
            backlog.setResponse(new RelationResponse(relation, castedMessage.decider, BacklogService.RelationResponse.Action.Accept, castedMessage.getExtension()));
            insertOrUpdateBacklogDB(backlog);
        }
        else if (message instanceof FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg) {
            FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg castedMessage = (FriendRelationNotifyMsg.RejectFriendRequestNotifyMsg)message;
            Relation relation= new Relation(castedMessage.decider, castedMessage.applicant);
            Backlog backlog = backlogForRelation(relation);

            backlog.setResponse(new RelationResponse(relation, castedMessage.decider, BacklogService.RelationResponse.Action.Reject, castedMessage.getExtension()));
            insertOrUpdateBacklogDB(backlog);
        }
    }

    @Override public void addListener(Listener listener) {
        // The change runs later on the work queue, so it has not taken effect when this method
        // returns.
        HMRContext.work.async(() -> {
            relationObservers.add(listener);
            Log.d(TAG, Trace.once().method("addListener").info("listener", listener.getClass().getSimpleName()).info("size", relationObservers.size()));
        });
    }

    @Override public void removeListener(Listener listener) {
        HMRContext.work.async(() -> {
            relationObservers.remove(listener);
            Log.d(TAG, Trace.once().method("removeListener").info("listener", listener.getClass().getSimpleName()).info("size", relationObservers.size()));
        });
    }

    private void insertOrUpdateBacklogDB(Backlog backlog) {
        // A one-element array lets the query callback record whether the row is new so the run
        // step can read it.
        final Boolean[] addNotUpdate = new Boolean[1];

        HMR.getService(DBService.class).execute(
                new DBActions()
                    .queryById(BeanRelationBacklog.class, Relation.makeString(backlog.getRelation()), e -> {

                        BeanRelationBacklog bean = (BeanRelationBacklog)e;
                        // A missing row is created and an existing row is updated, each in its own
                        // execute.
                        if (bean == null) {
                            addNotUpdate[0] = true;
                            HMR.getService(DBService.class).execute(
                                    new DBActions()
                                            .create(BeanRelationBacklog.fromBacklog(backlog), null));
                        }
                        else {
                            addNotUpdate[0] = false;
                            HMR.getService(DBService.class).execute(
                                    new DBActions()
                                            .update(BeanRelationBacklog.fromBacklog(backlog), null));
                        }
                }).run(() -> DispatchQueue.main.async(() -> {
                    if (addNotUpdate[0]) {
                        notifyAddBacklog(backlog);
                    }
                    else {
                        notifyUpdateBacklog(backlog);
                    }
                    relationChangeNotify();
                })));
    }

    /**
     * Each notify helper calls its listeners one by one on the thread that invokes it.
     */
    private void notifyAddBacklog(Backlog backlog) {
        for (Listener listener : relationObservers) {
            listener.onAddBacklog(backlog);
        }
    }

    private void notifyUpdateBacklog(Backlog backlog) {
        for (Listener listener : relationObservers) {
            listener.onUpdateBacklog(backlog);
        }
    }

    private void notifyRemoveBacklog(Backlog backlog) {
        for (Listener listener : relationObservers) {
            listener.onRemoveBacklog(backlog);
        }
    }

    private void notifyUpdateBacklogList(List<Backlog> backlogList) {
        for (Listener listener : relationObservers) {
            listener.onUpdateBacklogList(backlogList);
        }
    }

    /**
     * Returns the mapped backlog or creates an empty one, and puts a new one into the map before
     * anything is written to the database.
     */
    private Backlog backlogForRelation(Relation relation) {
        Backlog backlog = relationToBacklog.get(Relation.makeString(relation));
        if (backlog == null) {
            backlog = new Backlog(relation, null, null);
            relationToBacklog.put(Relation.makeString(relation), backlog);
        }

        return backlog;
    }
}
