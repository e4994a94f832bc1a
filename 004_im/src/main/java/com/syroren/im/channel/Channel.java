package com.syroren.im.channel;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.HMR;

/**
 * 通道业务
 * <br/>
 *
 */
public interface Channel extends HMR.Service {

    /**
     * 处理RPC
     *
     * @param rpc RPC
     */
    void run(RPC rpc);

    /**
     * 接口{@link RPC}，提供底层网络请求封装
     *
     * <br/>
     */
    interface RPC {

        /**
         * IM function name
         *
         * @return function name
         */
        String getFunctionName();

        /**
         * IM service name
         *
         * @return service name
         */
        String serviceName();

        /**
         * Proto Type
         *
         * @return proto type
         */
        String protoType();

        /**
         * 序列化数据
         *
         * @return 数据
         */
        byte[] getRequestBytes();


        /**
         * 处理response数据
         *
         * @param responseData Response数据
         */
        void handleResponse(@NonNull byte[] responseData);

        /**
         * 错误处理
         *
         * @param err 错误
         */
        void handleError(@NonNull Error err);

    }

    /**
     * 注册通知监听器
     *
     * @param handler 通知处理器
     */
    void addNotificationHandler(NotificationHandler handler);

    /**
     * 解除通知监听器
     *
     * @param handler 通知处理器
     */
    void removeNotificationHandler(NotificationHandler handler);

    /**
     * 通道接口里Listener回调，业务层的状态变更通知
     */
    interface StateChangedListener {

        /**
         * Both callbacks default to no-ops, so a listener overrides only the events it needs.
         */
        default void onChannelConnected() {
        }

        default void onChannelDisconnected() {
        }
    }

    /**
     * 添加监听器
     *
     * @param listener 状态监听器
     */
    void addStateListener(StateChangedListener listener);

    /**
     * 移除监听器
     *
     * @param listener 状态监听器
     */
    void removeStateListener(StateChangedListener listener);

    /**
     * The serviceName and functionName pair selects which notifications reach this handler.
     */
    interface NotificationHandler {
        String serviceName();
        String functionName();
        /**
         * Receives the raw notification body. Decoding it is left to the handler.
         */
        void onNotify(byte[] bytes);
    }
}
