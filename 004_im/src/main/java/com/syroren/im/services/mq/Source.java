/*
 * Pulls queued messages from the server for one message source and tracks how far it has read by
 * sequence id. A Mode supplies the per-source details: Private is keyed by topic and Shared by
 * group and topic. Each mode loads and stores the seqId, builds the pull request and starts or
 * stops change notifications. Every public entry point queues its work on HMRContext.work, so the
 * four state fields are changed only there. A drain can run only after start has set seqId. It
 * pulls page after page from each response's maxSeqId until hasMore is false, and stop clears
 * seqId so no new drain begins until the next start.
 */
package com.syroren.im.services.mq;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.Objects;
import com.syroren.im._internals.PrefStorage;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.RPCFetchPrivateSeqId;
import com.syroren.im._internals.mq.RPCFetchSharedSeqId;
import com.syroren.im._internals.mq.RPCPullPrivateMessages;
import com.syroren.im._internals.mq.RPCPullSharedMessages;
import com.syroren.im._internals.mq.RPCReportPrivateSeqId;
import com.syroren.im._internals.mq.RPCReportSharedSeqId;
import com.syroren.im._internals.proto.Push;
import com.syroren.im.channel.Channel;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import junit.framework.Assert;

public final class Source implements MQService.Source {

    /**
     * Stale-flag limit for onTimerPulse: with its 1/30 margin, isDraining is cleared once no
     * successful pull has happened for 58000 ms.
     */
    private static final long TimeoutDuration = 60 * 1000;
    /**
     * Fallback pulling period of 15 minutes, used by Private and Shared when they are given a
     * period below 1.
     */
    private static final long DEFAULT_PULLING_PERIOD = 15 * 60 * 1000;

    private final Mode mode;
    /**
     * A null value means nothing has been loaded since start or stop, and drainMessagesIfNeeded
     * returns without pulling while it is null.
     */
    private Long seqId;
    /**
     * Time of the last successful pull response. Null since start or reconnect makes isOverdue
     * true and marks the next drain as a first drain.
     */
    private Long lastPullAt;
    /**
     * Set just before a pull chain begins and cleared by its onDrained callback, so only one chain
     * runs at a time.
     */
    private boolean isDraining;
    /**
     * Set by a push notification so that a drain runs even when the pulling period has not yet
     * elapsed.
     */
    private boolean sourceChanged;

    public Source(final Mode mode) {
        this.mode = mode;
    }

    @Override
    public void onTimerPulse(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(() -> {
            // 消息拉取时有超时时处理，但有可能因为未知（潜在）原因导致未重置isDraining标志导致后续消息一直无法拉取。
            // 为规避bug这里在每次心跳时检测长时间未重置标志的状况。
            if (isOverdue(TimeoutDuration)) {
                // The check is true both when the last pull is old and when there has been none.
                // The statistic is sent only if the flag was actually still set.
                if (isDraining) {
                    Statistics.report(Statistics.Codes.NotResetIsDraining, new Statistics.Fields());
                }
                isDraining = false;
            }
            // After any reset, the normal conditions decide, using the mode's own pulling period.
            drainMessagesIfNeeded(dispatcher);
        });
    }

    @Override
    public void onManualPullingRequest(final MQService.MessagesDispatcher dispatcher) {
        // A manual request still obeys every drain condition: seqId loaded, no drain running, and
        // the source changed or overdue.
        HMRContext.work.async(() -> drainMessagesIfNeeded(dispatcher));
    }

    @Override
    public void onNetworkReconnected(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(() -> {
            // Clearing the pull time makes the source overdue, so this drain runs at once and its
            // request is flagged as a first drain.
            lastPullAt = null;
            drainMessagesIfNeeded(dispatcher);
        });
    }

    @Override
    public void start(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(() -> performStarting(dispatcher));
    }

    @Override
    public void stop() {
        HMRContext.work.async(this::performStopping);
    }

    @Override
    public String toString() {
        return mode.sourceName();
    }

    // Private methods
    // Called on WorkThread.
    // 初始化变量、开始source的动作，并且检测更新到当前服务器上最新的seqId
    private void performStarting(final MQService.MessagesDispatcher dispatcher) {
        Log.i(mode.sourceName(), Trace.once().method("performStarting"));
        // Resets the drain state before the mode starts, so the first drain after loading is not
        // blocked by a flag left over from earlier.
        isDraining = false;
        lastPullAt = null;

        // 先开source再更新seqId
        mode.start(() -> HMRContext.work.async(() -> {
            sourceChanged = true;
            drainMessagesIfNeeded(dispatcher);
        }));
        // The start id comes from storage, from zero or from the server. On failure the source
        // starts from 0 without persisting it, which leaves any stored value unchanged.
        mode.loadSeqId(getStrategy(mode), new CompletionArg<Long>()
                .onSuccess(seqId -> {
                    Assert.assertNotNull(seqId);
                    HMRContext.work.async(() -> {
                        // The loaded value is persisted and reported only when no seqId was held
                        // before; otherwise it just replaces the value in memory.
                        setSeqId(seqId, this.seqId == null);
                        drainMessagesIfNeeded(dispatcher);
                    });
                })
                .onFailure(e -> HMRContext.work.async(() -> {
                    // 初始化失败，就初始化到0，让后续运行去追赶
                    setSeqId(0, false);
                    drainMessagesIfNeeded(dispatcher);
                }))
        );
    }

    /**
     * Precedence: the mode's own strategy, then the service-wide one, then Continuously when
     * neither is set.
     */
    private MQService.FetchStrategy getStrategy(final Mode mode) {
        if (mode.getStrategy() != null) {
            return mode.getStrategy();
        }

        if (HMR.getService(MQService.class).getFetchStrategy() != null) {
            return HMR.getService(MQService.class).getFetchStrategy();
        }

        return MQService.FetchStrategy.Continuously;
    }

    // Called on WorkThread.
    // 终结所有正在执行的动作
    private void performStopping() {
        Log.i(mode.sourceName(), Trace.once().method("performStopping"));
        // Clearing seqId makes every later drainMessagesIfNeeded return early until start loads a
        // new value.
        mode.stop();
        isDraining = false;
        lastPullAt = null;
        seqId = null;
    }

    // Called on WorkThread.
    private boolean isOverdue(final long period) {
        // 留出周期1/30的余量，快到期时也视为已到期
        final long margin = period / 30;
        final long now = System.currentTimeMillis();
        return (lastPullAt == null) || (now - lastPullAt >= period - margin);
    }

    // Called on WorkThread.
    private void drainMessagesIfNeeded(final MQService.MessagesDispatcher dispatcher) {
        // A drain needs a loaded seqId and no chain already running, and the source must be either
        // changed or overdue.
        if (!(seqId != null && !isDraining && (sourceChanged || isOverdue(mode.getPullingPeriod())))) {
            return;
        }

        Log.i(mode.sourceName(), Trace.once().method("drainMessagesIfNeeded")
                .info("seqId", seqId)
                .info("changed", sourceChanged)
                .info("draining", isDraining)
                .info("overdue", isOverdue(mode.getPullingPeriod()))
        );

        // Clearing sourceChanged before the request means a change that arrives mid-drain stays
        // recorded and is picked up by the next trigger after this chain ends.
        sourceChanged = false;
        isDraining = true;
        // isFirstDrain is true when no pull has succeeded since start or reconnect. The callback
        // clears the flag on the work thread once the chain ends.
        drainMessages(dispatcher, seqId, lastPullAt == null, () -> isDraining = false);
    }

    // called on any thread
    private void drainMessages(final MQService.MessagesDispatcher dispatcher, final long fromSeqId, final boolean isFirstDrain, final Runnable onDrained) {
        Log.i(mode.sourceName(), Trace.once().method("drainMessages")
                .info("fromSeqId", seqId)
                .info("isFirstDrain", isFirstDrain)
        );

        // The response callbacks run on whatever thread the channel completes on. A request
        // failure only ends the chain, so lastPullAt stays unchanged and the next trigger tries
        // again.
        HMR.getService(Channel.class).run(mode.createPullingRequest(fromSeqId, isFirstDrain, new CompletionArg<RPCPullingResponse>()
                .onSuccess(response -> {
                    if (response.messages.size() > 0) {
                        // A throw from the dispatcher is logged and reported, but the code below
                        // still advances lastPullAt and seqId past this page.
                        try {
                            dispatcher.dispatch(response.messages);
                        } catch (Throwable t) {
                            Log.e(mode.sourceName(), Trace.once().method("handleDrainingSuccess")
                                    .msg("Exception while dispatching messages")
                                    .info("exception", t.getLocalizedMessage()));
                            Statistics.report(Statistics.Codes.ExceptionalDispatch, new Statistics.Fields() {{
                                final StringWriter errors = new StringWriter();
                                t.printStackTrace(new PrintWriter(errors));
                                errInfo = errors.toString();
                            }});
                        }
                    }

                    // 更新拉取时间
                    HMRContext.work.async(() -> {
                        lastPullAt = System.currentTimeMillis(); // 成功受理才更新时间，失败不更新
                        Log.i(mode.sourceName(), Trace.once().method("handleDrainingSuccess")
                                .msg("lastPullAt -> " + lastPullAt)
                        );
                        if (response.maxSeqId != null) {
                            // Persisting maxSeqId means a later start with Continuously resumes
                            // from this point.
                            setSeqId(response.maxSeqId, true);
                        }
                    });

                    // Pages are chained by starting the next request at the previous maxSeqId. For
                    // example, from 100 a page ending at 300 with hasMore gives a next request
                    // from 300, and the chain ends when hasMore is false.
                    if (response.maxSeqId != null) {
                        if (response.hasMore) {
                            drainMessages(dispatcher, response.maxSeqId, isFirstDrain, onDrained);
                        } else {
                            HMRContext.work.async(onDrained);
                        }
                    } else if (!response.hasMore) {
                        // 无更多消息
                        HMRContext.work.async(onDrained);
                    } else {
                        // With more messages but no position to resume from, the chain ends here
                        // and the case is sent as ImpossibleScene.
                        Log.e(mode.sourceName(), Trace.once().method("handleDrainingSuccess")
                                .msg("BUGGY!! 未知场景，hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始"));
                        HMRContext.work.async(onDrained);
                        Statistics.report(Statistics.Codes.ImpossibleScene, new Statistics.Fields() {{
                            errInfo = String.format(Locale.US, "hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始。fromSeqId: %d", fromSeqId);
                        }});
                    }
                })
                .onFailure(e -> HMRContext.work.async(onDrained))
        ));
    }

    private void setSeqId(final long seqId, boolean store) {
        // Only a changed value is logged, stored and reported, so reapplying the same id causes no
        // write.
        if (this.seqId == null || this.seqId != seqId) {
            Log.i(mode.sourceName(), Trace.once().method("setSeqId")
                    .msg("%d -> %d", this.seqId, seqId)
            );
            if (store) {
                mode.storeSeqId(seqId);
            }
            this.seqId = seqId;
        }
    }

    // Embedded classes
    public interface Mode {
        // Called on any thread
        String sourceName();

        // called on any thread
        MQService.FetchStrategy getStrategy();

        // called on any thread
        long getPullingPeriod();

        // called on any thread
        void loadSeqId(final MQService.FetchStrategy strategy, final CompletionArg<Long> arg);

        // called on any thread
        void storeSeqId(final long seqId);

        // called on any thread
        Channel.RPC createPullingRequest(final long fromSeqId, final boolean isFirstDrain, final CompletionArg<RPCPullingResponse> arg);

        // called on any thread
        void start(final Runnable onSourceChanged);

        // called on any thread
        void stop();
    }

    /**
     * Topic-scoped mode that registers a push handler to detect changes and stores its seqId in
     * preferences under a key built from the topic.
     */
    public static class Private implements Mode {
        private static final String StorageKeySeqIDPrefix = "local_sequence_id";

        private final String topic;
        /**
         * Kept so that stop can remove the same handler instance that start registered.
         */
        private Channel.NotificationHandler changeHandler;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;

        public Private(final String topic) {
            this(topic, null);
        }

        public Private(final String topic, final MQService.FetchStrategy strategy) {
            this(topic, strategy, DEFAULT_PULLING_PERIOD);
        }

        public Private(final String topic, final MQService.FetchStrategy strategy, final long pullingPeriod) {
            // A null topic becomes empty, so sourceName shows it empty and the preference key has
            // no topic suffix.
            this.topic = (topic == null) ? "" : topic;
            this.strategy = strategy;
            // A period of 0 or below falls back to the 15-minute default.
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
        }

        @Override
        public MQService.FetchStrategy getStrategy() {
            return strategy;
        }

        @Override
        public long getPullingPeriod() {
            return pullingPeriod;
        }

        @Override
        public String sourceName() {
            return "PrivateSource(" + topic + ")";
        }

        @Override
        public void loadSeqId(final MQService.FetchStrategy strategy, final CompletionArg<Long> arg) {
            Long seqId = null;
            // Continuously resumes from the stored id, and -1 marks it as absent. ReloadHistories
            // starts from 0. Any other strategy, like a missing stored value, leaves seqId null
            // and asks the server.
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(prefs -> {
                    // Unavailable preferences are treated the same as a missing value.
                    if (prefs == null) { return null; }
                    final long r = prefs.getLong(prefKey(), -1);
                    return (r == -1) ? null : r;
                });
            } else if (strategy == MQService.FetchStrategy.ReloadHistories) {
                seqId = 0L;
            }
            Log.i(sourceName(), Trace.once().method("loadSeqId").info("seqId", seqId));
            if (seqId == null) {
                fetchSeqId(topic, arg);
            } else {
                CompletionUtils.dispatchSuccess(arg, seqId);
            }
        }

        @Override
        public void storeSeqId(final long seqId) {
            PrefStorage.storage().execute(p -> {
                p.putLong(prefKey(), seqId);
            });
            // Besides saving it locally, the id is sent to the server with no completion, so the
            // result of that call is ignored.
            HMR.getService(Channel.class).run(new RPCReportPrivateSeqId(topic, seqId, null));
        }

        @Override
        public Channel.RPC createPullingRequest(final long fromSeqId, final boolean isFirstDrain, final CompletionArg<RPCPullingResponse> arg) {
            // Each page asks for at most 200 messages from fromSeqId.
            return new RPCPullPrivateMessages(topic, isFirstDrain, fromSeqId, 200, null, arg);
        }

        @Override
        public void start(final Runnable onSourceChanged) {
            Log.i(sourceName(), Trace.once().method("start"));
            changeHandler = new Channel.NotificationHandler() {
                @Override
                public String serviceName() {
                    return "service_api_gateway";
                }

                @Override
                public String functionName() {
                    return "cim.proto.PushService.IMPushMsg";
                }

                @Override
                public void onNotify(byte[] content) {
                    HMRContext.work.async(() -> handleNotify(content));
                }

                @Override
                public String toString() {
                    return sourceName();
                }

                // Called on WorkThread.
                private void handleNotify(byte[] content) {
                    try {
                        final Push.IMPushMsgRequest msg = Push.IMPushMsgRequest.newBuilder().mergeFrom(content).build();
                        // The environment check applies only when the push names an environment.
                        // The push is then ignored unless its type, name and region match the
                        // local region's type, name and area.
                        if (msg.getEnvName() != null && !msg.getEnvName().isEmpty()) {
                            final HMRContext.Region region = HMRContext.region;
                            final String localEnvKey = String.format(Locale.US, "%s_%s_%s",
                                    region.type, region.name, region.area);
                            final String notifEnvKey = String.format(Locale.US, "%s_%s_%s",
                                    msg.getEnvType(), msg.getEnvName(), msg.getRegion());
                            if (!Objects.equals(notifEnvKey, localEnvKey)) {
                                Log.i(sourceName(),
                                        Trace.once().method("onNotify").msg("Ignored becz of different env")
                                                .info("localEnv", localEnvKey)
                                                .info("notifEnv", notifEnvKey)
                                );
                                return;
                            }
                        }
                        // Only a push for this source's topic triggers a drain; its seqId is
                        // logged but not used to set the position.
                        if (Objects.equals(topic, msg.getTopic())) {
                            Log.i(sourceName(), Trace.once().method("onPrivateSourceChanged")
                                    .info("topic", msg.getTopic())
                                    .info("seqId", msg.getSeqId())
                            );
                            onSourceChanged.run();
                        }
                    } catch (Throwable e) {
                        Log.e(sourceName(), Trace.once("Failed parsing IMPushMsgRequest")
                                .info("Exception", e)
                        );
                    }
                }
            };
            HMR.getService(Channel.class).addNotificationHandler(changeHandler);
        }

        @Override
        public void stop() {
            Log.i(sourceName(), Trace.once().method("stop"));
            // The current handler is captured now so that the queued removal takes out this one,
            // even if a later start replaces the field first.
            final Channel.NotificationHandler handler = changeHandler;
            HMRContext.work.async(() -> HMR.getService(Channel.class).removeNotificationHandler(handler));
        }

        // Private methods
        private void fetchSeqId(final String topic, final CompletionArg<Long> arg) {
            Log.i(sourceName(), Trace.once().method("fetchSeqId"));
            fetchSeqId(3, topic, arg);
        }

        /**
         * The time value counts down the attempts left. A null error or code 1005 retries after
         * 3000 ms, so three failures lead to a final failure with code 1005. Any other error fails
         * at once.
         */
        private void fetchSeqId(final int time, final String topic, final CompletionArg<Long> arg) {
            if (time <= 0) {
                CompletionUtils.dispatchFailure(arg, new com.syroren.im.Error(1005, "Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchPrivateSeqId(topic, new CompletionArg<Long>()
                    .onSuccess(seqId -> CompletionUtils.dispatchSuccess(arg, seqId))
                    .onFailure(e -> {
                        // 错误码为1005时延迟重试
                        if (e == null || e.code == 1005) {
                            HMRContext.work.asyncAfter(3000, () -> fetchSeqId(time - 1, topic, arg));
                        } else {
                            CompletionUtils.dispatchFailure(arg, e);
                        }
                    })
            ));
        }

        /**
         * Example: topic "chat" gives "local_sequence_id_chat", and an empty topic gives the bare
         * prefix.
         */
        private String prefKey() {
            String key = StorageKeySeqIDPrefix;
            if (!topic.isEmpty()) {
                key += '_' + topic;
            }
            return key;
        }
    }

    /**
     * Group-scoped mode with no push handling, so its drains come only from timer, manual or
     * reconnect triggers.
     */
    public static class Shared implements Mode {
        private static final String PrefKeySeqID = "_group_sys_seqid";
        private final long groupId;
        private final String topic;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;

        public Shared(final long groupId, final String topic) {
            this(groupId, topic, null);
        }

        public Shared(final long groupId, final String topic, final MQService.FetchStrategy strategy) {
            this(groupId, topic, strategy, DEFAULT_PULLING_PERIOD);
        }

        public Shared(final long groupId, final String topic, final MQService.FetchStrategy strategy, final long pullingPeriod) {
            this.groupId = groupId;
            this.topic = (topic == null) ? "" : topic;
            this.strategy = strategy;
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
        }

        @Override
        public MQService.FetchStrategy getStrategy() {
            return strategy;
        }

        @Override
        public long getPullingPeriod() {
            return pullingPeriod;
        }

        @Override
        public String sourceName() {
            return "SharedSource(" + groupId + ',' + topic + ')';
        }

        @Override
        public void loadSeqId(final MQService.FetchStrategy strategy, final CompletionArg<Long> arg) {
            Long seqId = null;
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(prefs -> {
                    if (prefs == null) { return null; }
                    final long r = prefs.getLong(prefKey(), -1);
                    return (r == -1) ? null : r;
                });
            } else if (strategy == MQService.FetchStrategy.ReloadHistories) {
                seqId = 0L;
            }
            Log.i(sourceName(), Trace.once().method("loadSeqId").info("seqId", seqId));
            if (seqId == null) {
                fetchSeqId(topic, arg);
            } else {
                CompletionUtils.dispatchSuccess(arg, seqId);
            }
        }

        @Override
        public void storeSeqId(final long seqId) {
            PrefStorage.storage().execute(p -> {
                p.putLong(prefKey(), seqId);
            });
            // The server report for a shared source carries the group id as well as the topic.
            HMR.getService(Channel.class).run(new RPCReportSharedSeqId(topic, groupId, seqId, null));
        }

        @Override
        public Channel.RPC createPullingRequest(final long fromSeqId, final boolean isFirstDrain, final CompletionArg<RPCPullingResponse> arg) {
            // The page size is again 200; this request takes isFirstDrain after the limit rather
            // than before.
            return new RPCPullSharedMessages(groupId, topic, fromSeqId, 200, isFirstDrain, arg);
        }

        @Override
        public void start(final Runnable onSourceChanged) {
        }

        @Override
        public void stop() {
        }

        // Private methods
        private void fetchSeqId(final String topic, final CompletionArg<Long> arg) {
            Log.i(sourceName(), Trace.once().method("Shared fetchSeqId"));
            fetchSeqId(3, topic, arg);
        }

        /**
         * Same retry rule as Private: up to three attempts, 3000 ms apart, on a null error or code
         * 1005.
         */
        private void fetchSeqId(final int time, final String topic, final CompletionArg<Long> arg) {
            if (time <= 0) {
                CompletionUtils.dispatchFailure(arg, new com.syroren.im.Error(1005, "Shared Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchSharedSeqId(topic, groupId, new CompletionArg<Long>()
                    .onSuccess(seqId -> CompletionUtils.dispatchSuccess(arg, seqId))
                    .onFailure(e -> {
                        // 错误码为1005时延迟重试
                        if (e == null || e.code == 1005) {
                            HMRContext.work.asyncAfter(3000, () -> fetchSeqId(time - 1, topic, arg));
                        } else {
                            CompletionUtils.dispatchFailure(arg, e);
                        }
                    })
            ));
        }

        /**
         * Example: group 42 with an empty topic gives "42_group_sys_seqid", and with topic "t" it
         * gives "42_t_group_sys_seqid".
         */
        private String prefKey() {
            if (topic.isEmpty()) {
                return groupId + PrefKeySeqID;
            }
            return groupId + "_" + topic + PrefKeySeqID;
        }
    }
}
