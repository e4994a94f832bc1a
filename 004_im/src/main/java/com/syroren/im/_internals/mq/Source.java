/*
 * Tracks one message source's read position (a sequence id), pulls messages from that position and
 * hands them to the dispatcher. Source holds the shared state: seqId, lastPullAt, sourceChanged
 * and isDraining. It runs its own state changes as tasks on HMRContext.work. The Mode
 * implementations, Private and Shared, supply what differs per source: the storage key, how the
 * start id is fetched, which RPCs pull and report, and which push notifications count. The flow is
 * start → performStarting, which registers the mode's push handler and then loads the seqId →
 * setSeqId → drainMessagesIfNeeded → drainMessages, which pages through results until hasMore is
 * false. Timer pulses, manual requests, reconnects and pushes all re-enter at
 * drainMessagesIfNeeded. stop clears the state so any in-flight responses are dropped.
 */
package com.syroren.im._internals.mq;

import android.content.SharedPreferences;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.Objects;
import com.syroren.im._internals.PrefStorage;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Push;
import com.syroren.im._internals.services.mq.RPCPullingResponse;
import com.syroren.im._internals.services.mq.StatisticsReporter;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im._internals.shared.statis.TextUtils;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccessArg;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.service.Channel;
import com.syroren.im.service.MQService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 单个消息源的基本信息和消息生命周期管理：启动、停止、拉取、消息投递、断网重连策略、seqID管理(拉取和存储)等
 */
public final class Source implements MQService.Source {
    /**
     * Source类型，提供该Source相关的底层业务信息
     */
    public interface Mode {
        /**
         * Callback from a mode's push handler into Source. Private passes prevSeqId 0 and a null
         * msg, which Source reads as "something changed, pull". Shared passes the pushed message
         * and its previous seqId, so Source can append that message directly when it follows on.
         */
        interface NotifyHandler {
            void onNotify(long prevSeqId, Im.Msg msg, long seqId);
        }

        String sourceName();
        String topicName();
        MQService.FetchStrategy getStrategy();
        long getPullingPeriod();
        /**
         * Completes with the seqId that pulling starts from. The strategy argument is the resolved
         * one from Source.getStrategy, which can differ from getStrategy() when the mode's own
         * strategy is null.
         */
        void loadSeqId(MQService.FetchStrategy strategy, RichCompletionArg<Long> completion);
        /**
         * Persists the position and, depending on the mode, reports it to the server.
         */
        void storeSeqId(long seqId);
        /**
         * Builds the RPC but does not run it. Source either runs it on Channel or queues it in a
         * batcher.
         */
        Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion);
        void checkIntegrityRequest(Im.Msg msg);
        void start(NotifyHandler notifyHandler);
        void stop();
        String getArea();

        /**
         * The integrity getters return what updateParam last recorded. They are null until the
         * first message is recorded.
         */
        Long getCheckTermId();
        Integer getCheckIntegritySeqId();
        boolean isCheckIntegrity();
        void updateParam(Im.Msg msg);
        void setCheckIntegrity(boolean isCheckIntegrity);
    }

    /**
     * 私有消息 mode
     * 是否已订阅由具体的通知IM-Gateway的网关服务来管理
     */
    public static class Private implements Mode {
        /**
         * Base of the SharedPreferences key. prefKey appends the queueId and topic to it when they
         * are set.
         */
        private static final String StorageKeySeqIDPrefix = "local_sequence_id";

        private final int queueId;
        private final String topic;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;

        /**
         * Kept so that stop removes the same handler instance that start registered.
         */
        private Channel.NotificationHandler changeHandler;

        private Long checkTermId;
        private Integer checkIntegritySeqId;
        /**
         * seqId of the previously recorded message. checkIntegrityRequest uses it as the lower end
         * of the range it asks the server to check.
         */
        private long checkLastSeqId;
        private boolean isCheckIntegrity = false;

        public Private(String topic) { this(topic, null); }
        /**
         * queueId defaults to 0. A null strategy lets Source.getStrategy fall back to the
         * MQService setting, then to Continuously.
         */
        public Private(String topic, MQService.FetchStrategy strategy) {
            this(0, topic, strategy, DEFAULT_PULLING_PERIOD);
        }

        public Private(String topic, MQService.FetchStrategy strategy, long pullingPeriod) {
            this(0, topic, strategy, pullingPeriod);
        }

        public Private(int queueId, String topic, MQService.FetchStrategy strategy, long pullingPeriod) {
            this.queueId = queueId;
            // topic is normalized to "" so that prefKey, equals and hashCode can call methods on
            // it without a null check.
            this.topic = topic != null ? topic : "";
            this.strategy = strategy;
            // Periods below 1 ms fall back to the default. For example, 0 becomes 15 * 60 * 1000 =
            // 900000 ms.
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
        }

        @Override
        public void setCheckIntegrity(boolean isCheckIntegrity){
            this.isCheckIntegrity = isCheckIntegrity;
        }

        @Override
        public Long getCheckTermId() {
            return checkTermId;
        }

        @Override
        public Integer getCheckIntegritySeqId() {
            return checkIntegritySeqId;
        }

        @Override
        public boolean isCheckIntegrity(){
            return isCheckIntegrity;
        }

        @Override
        public void updateParam(Im.Msg msg) {
            // Records the term, integrity sequence and seqId of msg. Source.checkIntegrity
            // compares the next message against these values.
            checkTermId = msg.getTerm();
            checkIntegritySeqId = msg.getIntegrityCheckSeq();
            checkLastSeqId = msg.getSeqId();
        }

        @Override
        public MQService.FetchStrategy getStrategy() { return strategy; }

        @Override
        public long getPullingPeriod() { return pullingPeriod; }

        public int getQueueId() { return queueId; }
        public String getTopic() { return topic; }

        @Override
        public String sourceName() {
            // Also serves as the log tag and as Source.toString.
            return "PrivateSource(" + queueId + ", "+ topic + ")";
        }

        @Override
        public String topicName() { return topic; }

        @Override
        public void loadSeqId(MQService.FetchStrategy strategy, RichCompletionArg<Long> completion) {
            Long seqId = null;
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(new PrefStorage.Query<Long>() {
                    @Override
                    public Long run(SharedPreferences pref) {
                        if (pref == null) return null;
                        long seq = pref.getLong(prefKey(), -1);
                        // -1 is the getLong default, so a missing key and a stored -1 both count
                        // as "no saved position".
                        if (seq == -1) return null;
                        return seq;
                    }
                });
            }
            else if(strategy == MQService.FetchStrategy.ReloadHistories){
                // 0 makes the first pull start from the beginning of the queue.
                seqId = 0L;
            }

            Log.i(sourceName(), Trace.method("loadSeqId").info("seqId", seqId));

            // 判断用户设置的拉取消息策略 IgnoreBefore：忽略历史消息，最新消息开始拉取
            if (seqId == null) {
                //失败最大重试次数
                int retryTimes = 3;
                // IgnoreBefore asks for the server's current maximum seqId, so history before it
                // is skipped. Every other strategy that reached here asks for the seqId the server
                // has on record.
                if (strategy == MQService.FetchStrategy.IgnoreBefore) {
                    fetchMaxSeqId(retryTimes, queueId, topic, completion);
                } else {
                    fetchSeqId(retryTimes, queueId, topic, completion);
                }
            } else
                CompletionUtils.dispatchSuccess(completion, seqId);
        }

        @Override
        public void storeSeqId(final long seqId) {
            PrefStorage.storage().execute(new PrefStorage.Edit() {
                @Override
                public void run(SharedPreferences.Editor editor) {
                    editor.putLong(prefKey(), seqId);
                }
            });
            if(strategy == MQService.FetchStrategy.IgnoreBefore) return;
            // Fire-and-forget report: the completion is null, so the result is not observed.
            HMR.getService(Channel.class).run(new RPCReportPrivateSeqId(queueId, topic, seqId, null));
        }

        @Override
        public Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion) {
            // Asks for at most 200 messages. The response's maxSeqId and hasMore decide whether
            // drainMessages requests another page.
            return new RPCPullPrivateMessages(queueId, topic, isFirstDrain, seqId, /*limit*/200, null, completion);
        }

        @Override
        public void checkIntegrityRequest(Im.Msg msg) {
            // Asks for a check of the range from the previously recorded seqId to this message's
            // seqId. retryCount is 0 and there is no completion.
            HMR.getService(Channel.class).run(new RPCCheckMsgIntegrity(topic, checkLastSeqId, msg.getSeqId(), /*retryCount*/0, null));
        }

        @Override
        public void start(final NotifyHandler notifyHandler) {
            Log.i(sourceName(), Trace.method("start"));
            changeHandler = new Channel.NotificationHandler() {
                @Override
                public void onNotify(String serviceName, String functionName, final byte[] data) {
                    // Only this exact service/function pair is handled. Any other push returns
                    // early and is left to other handlers.
                    String wantedUri = "service_api_gateway/cim.proto.PushService.IMPushMsg";
                    String actualUri = serviceName + '/' + functionName;
                    if (!wantedUri.equals(actualUri)) {
                        return;
                    }
                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            handleNotify(data);
                        }
                    });
                }

                @Override
                public String toString() {
                    return sourceName();
                }

                // Parses the push, drops it if its environment differs, then checks topic and
                // queueId. If they match it calls onNotify with prevSeqId 0 and a null msg.
                private void handleNotify(byte[] data) {
                    try {
                        Push.IMPushMsgRequest change = Push.IMPushMsgRequest.newBuilder().mergeFrom(data).build();
                        // 检查环境
                        if(change.getEnvName() != null && !change.getEnvName().isEmpty()) {
                            // Without a local region there is nothing to compare against, so the
                            // push is dropped.
                            if (HMRContext.region == null) {
                                Log.w(sourceName(), Trace.method("onNotify").msg("localEnv is null"));
                                return;
                            }

                            HMRContext.Region region = HMRContext.region;
                            String localEnv = String.format(Locale.US, "%s_%s_%s", region.type, region.name, region.area);
                            String remoteEnv = String.format(Locale.US, "%s_%s_%s", change.getEnvType(), change.getEnvName(), HMRContext.Region.getArea(change.getRegion()));
                            if(!Objects.equals(remoteEnv, localEnv) ) {
                                Log.i(sourceName(), Trace.method("handleNotify").msg("Ignored becz of different env").info("localEnv", localEnv).info("notifyEnv", remoteEnv));
                                return;
                            }
                        }
                        if (Objects.equals(topic, change.getTopic())
                                && Objects.equals(queueId, change.getQueueId())) {
                            Log.i(sourceName(), Trace.method("onPrivateSourceChanged")
                                    .info("topic", change.getTopic()).info("seqId", change.getSeqId())
                                    .info("queueId", change.getQueueId()));
                            // A null msg sends Source down its "set sourceChanged and drain" path,
                            // so the push triggers a pull rather than carrying data.
                            notifyHandler.onNotify(0, null, change.getSeqId());
                        }
                    } catch (Throwable t) {
                        Log.e(sourceName(), Trace.method("handleNotify").msg("Failed parsing IMPushMsgRequest")
                                .info("Exception", t));
                    }
                }
            };
            HMR.getService(Channel.class).addNotificationHandler(changeHandler);
        }

        @Override
        public void stop() {
            Log.i(sourceName(), Trace.method("stop"));
            HMR.getService(Channel.class).removeNotificationHandler(changeHandler);
        }

        @Override
        public String getArea() {
            return null; //私有消息没有 area 属性
        }

        /**
         * On success the value is passed through. A failure whose code is not 1005 is passed
         * through at once. A null error or code 1005 is retried after 3000 ms with one fewer try.
         * When tries run out, a new 1005 error is raised.
         */
        private void fetchSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            Log.i(sourceName(), Trace.method("fetchSeqId"));

            if(remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new Error(1005, "Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchPrivateSeqId(queueId, topic, new RichCompletionArg<Long>()
                    .onSuccess(new OnSuccessArg<Long>() {
                        @Override
                        public void onSuccess(Long seqId) {
                            CompletionUtils.dispatchSuccess(completion, seqId);
                        }
                    })
                    .onFailure(new OnFailure() {
                        //拉取失败重试
                        @Override
                        public void onFailure(Error error) {
                            // The exhausted-retries error also uses code 1005, the same code that
                            // triggers retries here.
                            if(error != null && error.code != 1005) {
                                CompletionUtils.dispatchFailure(completion, error);
                            } else {
                                HMRContext.work.asyncAfter(3000, new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchSeqId(remainTries - 1, queueId, topic, completion);
                                    }
                                });
                            }
                        }
                    })));
        }

        /**
         * 拉取最大消息序列号(用作拉取消息策略 IgnoreBefore)
         */
        private void fetchMaxSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            Log.i(sourceName(), Trace.method("fetchMaxSeqId"));

            if(remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new Error(1005, "Failed fetching seqId: " + topic));
                return;
            }
            HMR.getService(Channel.class).run(new RPCFetchPrivateMaxSeqId(queueId, topic, new RichCompletionArg<Long>()
                    .onSuccess(new OnSuccessArg<Long>() {
                        @Override
                        public void onSuccess(Long seqId) {
                            CompletionUtils.dispatchSuccess(completion, seqId);
                        }
                    })
                    .onFailure(new OnFailure() {
                        //拉取失败重试
                        @Override
                        public void onFailure(Error error) {
                            if(error != null && error.code != 1005) {
                                CompletionUtils.dispatchFailure(completion, error);
                            } else {
                                HMRContext.work.asyncAfter(3000, new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchMaxSeqId(remainTries - 1, queueId, topic, completion);
                                    }
                                });
                            }
                        }
                    })));
        }

        /**
         * Example: queueId 0 and topic "" give "local_sequence_id". queueId 2 and topic "chat"
         * give "local_sequence_id_2_chat". queueId 0 is left out of the key.
         */
        private String prefKey() {
            String prefKey = StorageKeySeqIDPrefix;
            if (queueId > 0) {
                prefKey += "_" + queueId;
            }
            if (!topic.isEmpty()) {
                prefKey += "_" + topic;
            }
            return prefKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Private aPrivate = (Private) o;

            if (queueId != aPrivate.queueId) return false;
            return topic.equals(aPrivate.topic);

        }

        @Override
        public int hashCode() {
            // Follows equals. topic is never null after the constructor, so the null branch does
            // not apply.
            int result = queueId;
            result = 31 * result + (topic != null ? topic.hashCode() : 0);
            return result;
        }
    }

    /**
     * 共享消息 mode
     */
    public static class Shared implements Mode {
        /**
         * Suffix of the shared key. prefKey puts queueId, groupId and topic in front of it.
         */
        private static final String PrefKeySeqID = "_group_sys_seqid";

        private final int queueId;
        private final long groupId;
        private final String topic;
        private final String area;
        private MQService.FetchStrategy strategy;
        private long pullingPeriod;

        /**
         * Kept so that stop can remove the handler start registered.
         */
        private Channel.NotificationHandler sharedHandler;

        private Long checkTermId;
        private Integer checkIntegritySeqId;
        /**
         * seqId of the previously recorded message, used as the lower end of the group integrity
         * check range.
         */
        private long checkLastSeqId;
        private boolean isCheckIntegrity = false;

        public Shared(long groupId, String topic) { this(groupId, topic, null); }
        public Shared(long groupId, String topic, String area) {
            this(groupId, topic, area, null);
        }
        public Shared(long groupId, String topic, String area, MQService.FetchStrategy strategy) {
            this(groupId, topic, area, strategy, DEFAULT_PULLING_PERIOD);
        }
        public Shared(long groupId, String topic, String area, MQService.FetchStrategy strategy, long pullingPeriod) {
            this(0, groupId, topic, area, strategy, pullingPeriod);
        }
        /**
         * An explicit non-empty area wins. Otherwise the current region's area is used if a region
         * is known; if not, the given null or empty value is kept. The area is fixed once here.
         */
        public Shared(int queueId, final long groupId, final String topic, final String area, MQService.FetchStrategy strategy, long pullingPeriod) {
            this.groupId = groupId;
            this.topic = topic != null ? topic : "";
            if (TextUtils.isNotEmpty(area)) {
                this.area = area;
            } else {
                this.area = HMRContext.region == null ? area : HMRContext.region.area;
            }
            this.strategy = strategy;
            this.pullingPeriod = pullingPeriod < 1 ? DEFAULT_PULLING_PERIOD : pullingPeriod;
            this.queueId = queueId;
        }

        @Override
        public void setCheckIntegrity(boolean isCheckIntegrity){
            this.isCheckIntegrity = isCheckIntegrity;
        }

        @Override
        public Long getCheckTermId() {
            return checkTermId;
        }

        @Override
        public Integer getCheckIntegritySeqId() {
            return checkIntegritySeqId;
        }

        @Override
        public boolean isCheckIntegrity(){
            return isCheckIntegrity;
        }

        @Override
        public void updateParam(Im.Msg msg) {
            checkTermId = msg.getTerm();
            checkIntegritySeqId = msg.getIntegrityCheckSeq();
            checkLastSeqId = msg.getSeqId();
        }

        @Override
        public MQService.FetchStrategy getStrategy() { return strategy; }

        public int getQueueId() { return queueId; }
        public long getGroupId() { return groupId; }
        public String getTopic() { return topic; }

        @Override
        public long getPullingPeriod() { return pullingPeriod; }

        @Override
        public String sourceName() {
            // Used as the log tag and as Source.toString.
            return "SharedSource(" + queueId + "," +groupId + "," + topic + ")";
        }

        @Override
        public String topicName() { return topic; }

        @Override
        public void loadSeqId(MQService.FetchStrategy strategy, RichCompletionArg<Long> completion) {
            Long seqId = null;
            if (strategy == MQService.FetchStrategy.Continuously) {
                seqId = PrefStorage.storage().execute(new PrefStorage.Query<Long>() {
                    @Override
                    public Long run(SharedPreferences pref) {
                        if (pref == null) return null;
                        //上次保存的seqId
                        long seq = pref.getLong(prefKey(), -1);
                        if (seq == -1) return null;
                        return seq;
                    }
                });
            }
            else if(strategy == MQService.FetchStrategy.ReloadHistories){
                seqId = 0L;
            }
            Log.i(sourceName(), Trace.method("loadSeqId").info("seqId", seqId));
            if (seqId == null) {
                //失败最大重试次数
                int retryTimes = 3;
                if (strategy == MQService.FetchStrategy.IgnoreBefore) {
                    fetchMaxSeqId(retryTimes, queueId, topic, completion);
                } else {
                    fetchSeqId(retryTimes, queueId, topic, completion);
                }
            } else
                CompletionUtils.dispatchSuccess(completion, seqId);
        }

        /**
         * Uses the same retry rule as Private.fetchSeqId: a non-1005 error fails at once, while a
         * null error or 1005 retries after 3000 ms. The RPC is added to
         * BatchSourceProcesser.seqIdBatcher instead of being run on Channel.
         */
        private void fetchSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            Log.i(sourceName(), Trace.method("Shared fetchSeqId"));

            if(remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new Error(1005, "Shared Failed fetching seqId: " + topic));
                return;
            }

            // Wraps the caller's completion so that retryable failures loop back here instead of
            // reaching the caller.
            RichCompletionArg<Long> subCompletion = new RichCompletionArg<Long>()
                    .onSuccess(new OnSuccessArg<Long>() {
                        @Override
                        public void onSuccess(Long result) {
                            CompletionUtils.dispatchSuccess(completion, result);
                        }
                    })
                    .onFailure(new OnFailure() {
                        @Override
                        public void onFailure(Error error) {
                            if(error != null && error.code != 1005) {
                                CompletionUtils.dispatchFailure(completion, error);
                            } else {
                                HMRContext.work.asyncAfter(3000, new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchSeqId(remainTries - 1, queueId, topic, completion);
                                    }
                                });
                            }
                        }
                    });
            // area and groupId are also sent, so the server can pick the group queue in the right
            // area.
            Channel.RPC rpc = new RPCFetchSharedSeqId(queueId, topic, area, groupId, subCompletion);
            BatchSourceProcesser.seqIdBatcher.add(rpc);
        }

        /**
         * Follows the same retry rule, using the max-seqId RPC and maxSeqIdBatcher.
         */
        private void fetchMaxSeqId(final int remainTries, final int queueId, final String topic, final RichCompletionArg<Long> completion) {
            Log.i(sourceName(), Trace.method("Shared fetchMaxSeqId"));

            if(remainTries <= 0) {
                CompletionUtils.dispatchFailure(completion, new Error(1005, "Shared Failed fetching maxSeqId: " + topic));
                return;
            }

            RichCompletionArg<Long> subCompletion = new RichCompletionArg<Long>()
                    .onSuccess(new OnSuccessArg<Long>() {
                        @Override
                        public void onSuccess(Long result) {
                            CompletionUtils.dispatchSuccess(completion, result);
                        }
                    })
                    .onFailure(new OnFailure() {
                        @Override
                        public void onFailure(Error error) {
                            if(error != null && error.code != 1005) {
                                CompletionUtils.dispatchFailure(completion, error);
                            } else {
                                HMRContext.work.asyncAfter(3000, new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchMaxSeqId(remainTries - 1, queueId, topic, completion);
                                    }
                                });
                            }
                        }
                    });
            // Argument order here is (queueId, topic, groupId, area). RPCFetchSharedSeqId takes
            // area before groupId.
            Channel.RPC rpc = new RPCFetchSharedMaxSeqId(queueId,topic,this.groupId,this.area,subCompletion);
            BatchSourceProcesser.maxSeqIdBatcher.add(rpc);
        }

        @Override
        public void storeSeqId(final long seqId) {
            PrefStorage.storage().execute(new PrefStorage.Edit() {
                @Override
                public void run(SharedPreferences.Editor editor) {
                    editor.putLong(prefKey(), seqId);
                }
            });

            if(strategy == MQService.FetchStrategy.IgnoreBefore) return;

            // 批量上报群组消息sequenceId
            Channel.RPC rpc = new RPCReportSharedSeqId(queueId, topic, area, groupId, seqId, null);
            // Reports are added to sharedSeqIdReportBatcher rather than run one by one. The
            // completion is null.
            BatchSourceProcesser.sharedSeqIdReportBatcher.add(rpc);
        }

        @Override
        public Channel.RPC createPullingRequest(long seqId, boolean isFirstDrain, RichCompletionArg<RPCPullingResponse> completion) {
            // Asks for a page of up to 200 messages. Source queues this RPC in msgBatcher because
            // this mode is Shared.
            return new RPCPullSharedMessages(queueId, groupId, topic, area, seqId, /*limit*/200, isFirstDrain, completion);
        }

        @Override
        public void checkIntegrityRequest(Im.Msg msg) {
            // The group integrity check covers the range from the previously recorded seqId to
            // this message's seqId.
            HMR.getService(Channel.class).run(new RPCCheckGrpSysMsgIntegrity(groupId,topic, checkLastSeqId, msg.getSeqId(), /*retryCount*/0, null));
        }


        @Override
        public void start(final NotifyHandler notifyHandler) {
            Log.i(sourceName(), Trace.method("start"));
            sharedHandler = new Channel.NotificationHandler() {
                @Override
                public void onNotify(String serviceName, String functionName, final byte[] data) {
                    // Only this exact group push URI is handled here; anything else returns early.
                    String wantedUri = "service_api_gateway/cim.proto.PushService.IMPushGroupSysMsg";
                    String actualUri = serviceName + '/' + functionName;
                    if (!wantedUri.equals(actualUri)) {
                        return;
                    }
                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            handleNotify(data);
                        }
                    });
                }

                @Override
                public String toString() {
                    return sourceName();
                }

                // Only parsing is inside the try. The environment check and the callback run after
                // it.
                private void handleNotify(byte[] data) {
                    Push.IMPushGroupSysMsgRequest request;
                    try {
                        request = Push.IMPushGroupSysMsgRequest.newBuilder().mergeFrom(data).build();
                    } catch (Throwable t) {
                        Log.e(sourceName(), Trace.method("handleNotify").msg("Failed parsing IMPushGroupSysMsgRequest")
                                .info("Exception", t));
                        return;
                    }

                    // 检查环境
                    if(request.getEnvName() != null && !request.getEnvName().isEmpty()) {
                        if (HMRContext.region == null) {
                            Log.w(sourceName(), Trace.method("onNotify").msg("localEnv is null"));
                            return;
                        }

                        HMRContext.Region region = HMRContext.region;
                        // The local area is this source's own area when it is set, otherwise the
                        // region's area. This keeps the comparison in line with the area the
                        // source pulls from.
                        String localEnv = String.format(Locale.US, "%s_%s_%s", region.type, region.name,
                                getArea() == null ? region.area : getArea());
                        String remoteEnv = String.format(Locale.US, "%s_%s_%s", request.getEnvType(), request.getEnvName(), HMRContext.Region.getArea(request.getRegion()));
                        if(!Objects.equals(remoteEnv, localEnv) ) {
                            Log.i(sourceName(), Trace.method("onNotify").msg("Ignored becz of different env").info("localEnv", localEnv).info("notifyEnv", remoteEnv));
                            return;
                        }
                    }
                    // A push counts only if topic, groupId and queueId all match this source.
                    if (Objects.equals(topic, request.getTopic())
                            && Objects.equals(groupId, request.getGroupId())
                            && Objects.equals(queueId, request.getQueueId())) {
                        Log.i(sourceName(), Trace.method("onSharedSourceChanged")
                                .info("topic", request.getTopic()).info("groupId", request.getGroupId())
                                .info("seqId", request.getSeqId()).info("queueId", request.getQueueId()));
                        // Passing the real prevSeqId and msg lets Source dispatch the message
                        // directly when prevSeqId equals its local seqId.
                        notifyHandler.onNotify(request.getPrevSeqId(), request.getMsg(), request.getSeqId());
                    }
                }
            };
            HMR.getService(Channel.class).addNotificationHandler(sharedHandler);
            BatchGroupcastSubscribeProcesser.groupcastSubOrUnsubBatcher.subOrUnsub(getGroup(), true);
        }

        @Override
        public void stop() {
            Log.i(sourceName(), Trace.method("stop"));
            HMR.getService(Channel.class).removeNotificationHandler(sharedHandler);
            BatchGroupcastSubscribeProcesser.groupcastSubOrUnsubBatcher.subOrUnsub(getGroup(), false);
        }

        @Override
        public String getArea() {
            return area;
        }

        private String getGroup() {
            // Builds the group name used for subscribe and unsubscribe from the app id, topic and
            // groupId.
            return String.format(Locale.US, "hummer:%d:%s:%d", HMRContext.getAppId(), topic, groupId);
        }

        /**
         * Example: groupId 42 and topic "" give "42_group_sys_seqid". queueId 3, groupId 42 and
         * topic "t" give "3_42_t_group_sys_seqid".
         */
        private String prefKey() {
            String prefKey;
            if(topic.isEmpty()) {
                prefKey = groupId + PrefKeySeqID;
            } else {
                prefKey = groupId + "_" + topic + PrefKeySeqID;
            }

            if(queueId > 0) {
                prefKey = queueId + "_" + prefKey;
            }
            return prefKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Shared shared = (Shared) o;

            if (queueId != shared.queueId) return false;
            if (groupId != shared.groupId) return false;
            if (topic != null ? !topic.equals(shared.topic) : shared.topic != null) return false;
            return area != null ? area.equals(shared.area) : shared.area == null;

        }

        @Override
        public int hashCode() {
            int result = queueId;
            // Folds the 64-bit groupId into 32 bits by XOR-ing its high and low halves.
            result = 31 * result + (int) (groupId ^ (groupId >>> 32));
            result = 31 * result + (topic != null ? topic.hashCode() : 0);
            result = 31 * result + (area != null ? area.hashCode() : 0);
            return result;
        }
    }

    private static final long TimeoutDuration = 10 * 1000; // draining超时提醒时长，单位：毫秒
    /**
     * Default pulling period: 900000 ms, which is 15 minutes.
     */
    private static final long DEFAULT_PULLING_PERIOD = 15 * 60 * 1000;
    private final Mode mode;
    /**
     * Position up to which messages have been handled. null means not loaded yet or stopped, and
     * drainMessagesIfNeeded does nothing while it is null.
     */
    private Long seqId;
    /**
     * Wall-clock millis of the last successful pull or directly accepted push. null makes
     * isOverdue true and marks the next drain as a first drain.
     */
    private Long lastPullAt;
    /**
     * Set by pushes to force the next drain even when the period has not elapsed. Cleared when a
     * drain starts.
     */
    private boolean sourceChanged;
    /**
     * Stops a second drain while one is running. Set in drainMessagesIfNeeded and cleared by the
     * completion runnable passed to drainMessages.
     */
    private boolean isDraining;

    public Source(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void onTimerPulse(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                if (isOverdue(mode.getPullingPeriod())) {
                    if (isDraining) StatisticsReporter.report(StatisticsReporter.Codes.NotResetIsDraining, new StatisticsReporter.Fields());
                    isDraining = false;
                }
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void onManualPullingRequest(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void onNetworkReconnected(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                lastPullAt = null;
                drainMessagesIfNeeded(dispatcher);
            }
        });
    }

    @Override
    public void start(final MQService.MessagesDispatcher dispatcher) {
        HMRContext.work.async(new Runnable() {
            @Override public void run() {
                performStarting(dispatcher);
            }
        });
    }

    @Override
    public void stop() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                performStopping();
            }
        });
    }

    @Override
    public String toString() { return mode.sourceName(); }

    /**
     * Runs on HiidoReporter.reportQueue and touches only the mode's integrity fields. While
     * checking is enabled, a message in the same term whose integrity sequence is not the previous
     * one plus 1 triggers a check request. Example: previous term 5 seq 7, then term 5 seq 9 gives
     * 8 != 9, so a request is sent. Term 6 skips the check.
     */
    public void checkIntegrity(final Im.Msg msg){ //同一term下完整性序号不连续时，请求完整性检查
        HiidoReporter.reportQueue.async(new Runnable() {
            @Override
            public void run() {
                // While disabled, updateParam is skipped too, so the recorded values stay as they
                // were.
                if(!mode.isCheckIntegrity()) return;
                if(mode.getCheckTermId() != null && mode.getCheckIntegritySeqId() != null &&
                        mode.getCheckTermId().compareTo(msg.getTerm()) == 0 && (mode.getCheckIntegritySeqId() + 1) != msg.getIntegrityCheckSeq()) {
                    // With no region the request is skipped, but the message is still recorded
                    // below.
                    if (HMRContext.region != null) {
                        mode.checkIntegrityRequest(msg);
                    } else {
                        Log.w(mode.sourceName(), com.syroren.im._internals.log.trace.Trace.method("checkIntegrity").msg("did not call checkIntegrityRequest，becz region is null"));
                    }
                }
                mode.updateParam(msg);
            }
        });
    }

    /**
     * Resets the flags, registers the push handler and then loads the start seqId. Pushes that
     * arrive before the load finishes find seqId null and are ignored.
     */
    private void performStarting(final MQService.MessagesDispatcher dispatcher) {
        Log.i(mode.sourceName(), Trace.method("performStarting"));

        //reset flag
        isDraining = false;
        lastPullAt = null;

        mode.start(new Mode.NotifyHandler() {
            @Override
            public void onNotify(final long prevSeqId, final Im.Msg msg, final long seqId) {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        // msg maybe null.
                        if (msg == null) {
                            sourceChanged = true;
                            // drain messages
                            drainMessagesIfNeeded(dispatcher);
                            return;
                        }

                        Log.i(mode.sourceName(), Trace.method("onNotify")
                                .info("prevSeqId", prevSeqId).info("seqId", seqId)
                                .info("draining", isDraining)
                                .info("localSeqId", Source.this.seqId));
                        // 1. 当前还没加载上次同步到的seqId
                        // 2. 当前正在拉取消息
                        // 3. 这个notification是补包推的，具体看prevSeqId的含义
                        if (Source.this.seqId == null || isDraining || prevSeqId == 0 || prevSeqId < Source.this.seqId) {
                            return;
                        }
                        // 收到了下一个要处理的消息，trigger一次lastPullAt
                        // 检查是否断包
                        if(prevSeqId == Source.this.seqId) {
                            Log.i(mode.sourceName(), Trace.method("onNotify: Accept msg").info("seqId", seqId));
                            List<Im.Msg> msgs = new ArrayList<>();
                            msgs.add(msg);
                            dispatcher.dispatch(msgs, Source.this);
                            lastPullAt = System.currentTimeMillis();
                            setSeqId(seqId, true);
                            return;
                        }
                        // 漏包，拉取
                        Log.i(mode.sourceName(), Trace.method("onNotify: Pull missing msgs")
                                .info("prevSeqId", prevSeqId).info("seqId", seqId));
                        sourceChanged = true;
                        // drain messages
                        drainMessagesIfNeeded(dispatcher);
                    }
                });
            }
        });
        // Uses the resolved strategy: the mode's own, then MQService's, then Continuously.
        mode.loadSeqId(getStrategy(mode), new RichCompletionArg<Long>()
                .onSuccess(new OnSuccessArg<Long>() {
                    @Override
                    public void onSuccess(final Long loadedSeqId) {
                        if(loadedSeqId == null) Log.e(Source.class.getSimpleName(), Trace.method("performStarting").msg("loadedSeqId is <null>"));
                        HMRContext.work.async(new Runnable() {
                            @Override public void run() {
                                // The second argument is read before setSeqId changes the field.
                                // It persists and reports the loaded id only when no seqId was
                                // held yet.
                                setSeqId(loadedSeqId, seqId == null);
                                // drain messages
                                if(mode.getStrategy() == MQService.FetchStrategy.IgnoreBefore) return;
                                drainMessagesIfNeeded(dispatcher);
                            }
                        });
                    }
                })
                .onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error err) {
                        HMRContext.work.async(new Runnable() {
                            @Override public void run() {
                                // On load failure, pulling starts from 0 and that 0 is not
                                // persisted. For strategies other than IgnoreBefore, the drain
                                // below then requests from the start of the queue.
                                setSeqId(0L, false);
                                //不拉消息, 只记录当前的seqid, 下次拉的时候可以连上
                                if(mode.getStrategy() == MQService.FetchStrategy.IgnoreBefore) return;
                                // drain messages
                                drainMessagesIfNeeded(dispatcher);
                            }
                        });
                    }
                }));
    }

    /**
     * Order of precedence: the mode's strategy, then the service-wide strategy, then Continuously.
     */
    private MQService.FetchStrategy getStrategy(Mode mode){
        if(mode.getStrategy() != null) return mode.getStrategy();
        if(HMR.getService(MQService.class).getFetchStrategy() != null) return HMR.getService(MQService.class).getFetchStrategy();
        return MQService.FetchStrategy.Continuously;
    }

    /**
     * Clearing seqId blocks new drains, and makes drainMessages discard responses that arrive
     * after the stop, until the next start loads a position again.
     */
    private void performStopping() {
        Log.i(mode.sourceName(), Trace.method("performStopping"));
        mode.stop();
        isDraining = false;
        lastPullAt = null;
        seqId = null;
    }

    /**
     * Tolerance is 1/30 of the period. Example: a period of 900000 ms gives 30000 ms tolerance, so
     * the source is overdue 870000 ms after the last pull. A null lastPullAt is overdue.
     */
    private boolean isOverdue(long period) {
        long tolerance = period / 30;
        long now = System.currentTimeMillis();
        return lastPullAt == null || (now - lastPullAt) >= (period - tolerance);
    }

    private void drainMessagesIfNeeded(final MQService.MessagesDispatcher dispatcher) {
        if(seqId == null) return;
        // Drains only when nothing is draining and either a push marked the source changed or the
        // period is nearly up.
        if (isDraining || (!sourceChanged && !isOverdue(mode.getPullingPeriod()))) {
            return;
        }
        Log.i(mode.sourceName(), Trace.method("drainMessagesIfNeeded")
                .info("seqId", seqId).info("changed", sourceChanged)
                .info("draining", isDraining).info("overdue", isOverdue(mode.getPullingPeriod())));
        // The flags are set before the RPC starts, so triggers arriving meanwhile see isDraining
        // and return.
        sourceChanged = false;
        isDraining = true;
        // isFirstDrain is true when lastPullAt is null, which is the case after start or a
        // reconnect until a pull succeeds.
        drainMessages(dispatcher, seqId, lastPullAt == null, new Runnable() {
            @Override
            public void run() {
                // Every success and failure path in drainMessages ends by running this, which
                // allows the next drain.
                isDraining = false;
            }
        });
    }

    /**
     * Pulls one page starting after seqId. Messages are filtered and dispatched, then the position
     * advances to maxSeqId, and the method calls itself for the next page while hasMore is set.
     */
    private void drainMessages(final MQService.MessagesDispatcher dispatcher, final long seqId, final boolean isFirstDrain, final Runnable completion) {
        Log.i(mode.sourceName(), Trace.method("drainMessages").info("fromSeqId", Source.this.seqId).info("isFirstDrain", isFirstDrain));
        Channel.RPC rpc = mode.createPullingRequest(seqId, isFirstDrain, new RichCompletionArg<RPCPullingResponse>()
                .onSuccess(new OnSuccessArg<RPCPullingResponse>() {
                    @Override
                    public void onSuccess(final RPCPullingResponse loadedResp) {
                        HMRContext.work.async(new Runnable() {
                            @Override
                            public void run() {
                                // A stop happened while the request was in flight, so the response
                                // is discarded. completion is not run, and performStopping has
                                // already cleared isDraining.
                                if(Source.this.seqId == null) {
                                    //本地没有相关seqid 放弃
                                    Log.i(mode.sourceName(), Trace.method("drainMessages").msg("seqId is null, return"));
                                    return;
                                }

                                List<Im.Msg> validMsgs = new ArrayList<>();
                                //过滤本地已在的消息
                                for (Im.Msg msg:loadedResp.messages) {
                                    if(msg.getSeqId() > Source.this.seqId) {
                                        validMsgs.add(msg);
                                    } else {
                                        Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! abandon message")
                                                .info("lastPullAt -> ", lastPullAt).info("localSeqid", Source.this.seqId)
                                                .info("msgSeqid", msg.getSeqId()));
                                    }
                                }

                                // Every returned message was already handled, so the drain ends
                                // without touching lastPullAt or seqId.
                                if (loadedResp.messages.size() > 0 && validMsgs.size() <= 0) { //本地已存在相关seqid 放弃
                                    Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! abandon messages")
                                            .info("lastPullAt -> ", lastPullAt).info("localSeqid", Source.this.seqId)
                                            .info("maxSeqid", loadedResp.maxSeqId).info("msgSize", loadedResp.messages.size()));
                                    completion.run();
                                    return;
                                }

                                if (validMsgs.size() > 0) {
                                    // A dispatcher exception is caught and reported so that the
                                    // position still advances. The messages of that page are not
                                    // dispatched again.
                                    try {
                                        dispatcher.dispatch(validMsgs, Source.this);
                                    } catch(final Throwable t) {
                                        Log.e(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("Exception while dispatching messages").info("exception", t.getLocalizedMessage()));
                                        StatisticsReporter.report(StatisticsReporter.Codes.ExceptionalDispatch, new StatisticsReporter.Fields(){{
                                            StringWriter sw = new StringWriter();
                                            t.printStackTrace(new PrintWriter(sw));
                                            errInfo = sw.toString();
                                        }});
                                        // 这里catch住 防止后面逻辑没执行
                                    }
                                }
                                lastPullAt = System.currentTimeMillis();
                                Log.i(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("lastPullAt -> " + lastPullAt));
                                // The position moves to maxSeqId and is persisted. With hasMore,
                                // the next page starts there with the same isFirstDrain and
                                // completion, so isDraining stays set across pages. Example: from
                                // 100, maxSeqId 300 with hasMore makes the next request start at
                                // 300.
                                if (loadedResp.maxSeqId != null) {
                                    setSeqId(loadedResp.maxSeqId, true);
                                    if (loadedResp.hasMore) {
                                        drainMessages(dispatcher, loadedResp.maxSeqId, isFirstDrain, completion);
                                    } else {
                                        completion.run();
                                    }
                                } else if(!loadedResp.hasMore) {
                                    completion.run();
                                } else {
                                    Log.e(mode.sourceName(), Trace.method("handleDrainingSuccess").msg("BUGGY!! 未知场景，hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始"));
                                    completion.run();
                                    StatisticsReporter.report(StatisticsReporter.Codes.ImpossibleScene, new StatisticsReporter.Fields(){{errInfo = String.format(Locale.US,"hasMore为True, 但maxSeqId为null，无法确定下次拉取从哪开始。fromSeqId: %d", seqId);}});
                                }
                            }
                        });
                    }
                }).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error err) {
                        // A failed pull only clears isDraining. seqId and lastPullAt are
                        // unchanged, so a later trigger retries from the same position.
                        HMRContext.work.async(completion);
                    }
                }));
        // Shared pulls are added to msgBatcher. Private pulls are run directly on Channel.
        if (mode instanceof Shared) {
            BatchSourceProcesser.msgBatcher.add(rpc);
        }else {
            HMR.getService(Channel.class).run(rpc);
        }
    }

    /**
     * An unchanged value returns early, with no log and no store. When persisting, storeSeqId runs
     * before the field is assigned.
     */
    private void setSeqId(Long seqId, boolean shouldPersistent) {
        if (this.seqId != null && this.seqId.equals(seqId)) {
            return;
        }
        Log.i(mode.sourceName(), Trace.method("setSeqId").msg("%d -> %d", this.seqId, seqId));
        if (shouldPersistent) {
            mode.storeSeqId(seqId);
        }
        this.seqId = seqId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Source source = (Source) o;

        return mode.equals(source.mode);

    }

    @Override
    public int hashCode() {
        return mode.hashCode();
    }
}
