/*
 * Base class for chat-room RPC calls in which each subclass supplies the request object, service
 * name and success handler. getRequestBytes marshals the request, stamps the start time and logs
 * it. handleResponse later rebuilds the reply as the subclass's generic type argument, reads its
 * result code by reflection, and routes it to handleSuccess or handleError. getRequestBytes must
 * run before handleResponse so that the elapsed time it reports is measured from the send.
 */
package com.syroren.im._internals.yyp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.mq.StatisticsReporter;
import com.syroren.im._internals.shared.StringChain;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Receiver;
import com.syroren.im._internals.yyp.packet.Sender;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im.service.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Locale;

/**
 * RPC基类
 */
public abstract class ChatRoomRPC<Response extends Marshallable> implements Channel.RPC {
    /**
     * One flow object is shared by the request and response log lines, so both sides of a call
     * carry the same trace.
     */
    private Trace.Flow flow = new Trace.Flow();
    private static final String TAG = "ChatRoomRPC";

    public abstract Marshallable requestObj();


    public abstract void handleSuccess(@NonNull Response response);

    public abstract String getServiceName();

    @Override
    public String protoType() {
        return null;
    }

    @Override
    public byte[] getRequestBytes() {
        Sender sender = new Sender(requestObj());
        sender.endPack();
        // The start time is stamped when the bytes are built; handleResponse subtracts it to get
        // the elapsed time.
        startTs = System.currentTimeMillis();
        // requestObj() is called a second time here only to build the log text.
        Log.i(TAG, flow.trace().method(getFunctionName()).msg("-> {" + requestObj().toString() + "}"));
        return sender.getBytes();
    }

    private long startTs;

    @Override
    public void handleResponse(@NonNull byte[] data) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
        // This only works when the concrete subclass directly extends ChatRoomRPC with a concrete
        // type argument; otherwise the ParameterizedType cast throws.
        Class<Response> responseVoClz = (Class<Response>) (((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0]);
        // The response class needs a no-argument constructor that newInstance can call.
        Marshallable res = responseVoClz.newInstance();
        Receiver receiver = new Receiver(data);
        receiver.unmarshallWrap2(res);

        Field resCodeField = null;
        // Only fields declared on the response class itself are searched, "res" first and then
        // "rescode"; if neither exists, NoSuchFieldException propagates.
        try {
            resCodeField = res.getClass().getDeclaredField("res");
        } catch (Exception e) {
            resCodeField = res.getClass().getDeclaredField("rescode");
        }

        if (resCodeField == null) {
            Log.e(TAG, Trace.once().method("handleResponse").msg("resCodeField is <null>"));
        }
        // The code field must hold a Uint32, and it is read without setAccessible.
        int code = ((Uint32) resCodeField.get(res)).intValue();
        Log.i(TAG, Trace.once().method("ChatRoomRPC.handleResponse")
                .info("code", code)
                .info("resCls", res.getClass().getSimpleName()));
        long elapseTime = System.currentTimeMillis() - startTs;

        // Zero means success; any other code goes to the error path.
        if (code == 0) {
            handleSuccess((Response) res);

            Log.i(TAG, flow.trace().method(getFunctionName()).msg("<- Succeed {" + res.toString() + "}"));
        } else {
            // A non-zero reply must declare a "msg" field; a null value falls back to "service
            // error".
            Field msgField = res.getClass().getDeclaredField("msg");
            String msg = "service error";
            if (msgField != null) {
                msg = msgField.get(res) == null ? msg : (String) msgField.get(res);
            }
            Error error = new Error(code, msg);
            handleError((Response) res, error);
            Log.e(TAG, error, flow.trace().method(getFunctionName()).msg("<- Failed {" + new StringChain().add("logId", flow.logId)
                    .add("response", res.toString())
                    .add("msg", msg)
                    .toString() + "}"));
        }

        // Return codes are reported for both success and failure.
        StatisticsReporter.batchReportReturnCode(getFunctionName(), elapseTime, code);
    }

    @Override
    public String serviceName() {
        // For example, a service name of "chat" gives "svc_chat".
        return String.format(Locale.US, "svc_%s", getServiceName());
    }

    /**
     * By default this ignores the response and passes only the error to the single-argument
     * handleError.
     */
    public void handleError(@Nullable Response res, @NonNull Error error) {
        handleError(error);
    }

}
