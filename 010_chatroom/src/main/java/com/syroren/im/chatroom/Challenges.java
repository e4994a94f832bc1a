package com.syroren.im.chatroom;

import android.support.annotation.NonNull;

/**
 * 挑战响应相关类
 */
public final class Challenges {
    /**
     * 挑战
     */
    public interface Challenge {}

    /**
     * 密码
     */
    public interface Password extends Challenge {
        /**
         * 设置密码
         * @param password 密码
         */
        void setPassword(String password);
    }

    /**
     * 应用挑战
     */
    public interface AppChallenge extends Challenge {
        /**
         * 设置应用挑战
         * @param challenge 内容
         */
        void setChallenge(String challenge);
    }

    /**
     * 加入聊天室时的回调
     */
    public interface JoiningCompletion {
        /**
         * 成功回调
         */
        void onSucceed();

        /**
         * 失败回调
         * @param error 错误详情
         */
        void onFailure(@NonNull com.syroren.im.Error error);

        /**
         * 应用挑战回调
         * @param challenge 回调信息（授权）
         */
        void onReceiveChallenge(AppChallenge challenge);

        /**
         * 密码挑战回调
         * @param password 密码挑战
         */
        void onReceiveChallenge(Password password);
    }

    /**
     * 加入聊天室的回调
     * @param <Argument> 回调参数
     */
    public interface JoiningCompletionArg<Argument> {
        /**
         * 成功回调
         * @param arg 参数
         */
        void onSucceed(Argument arg);

        /**
         * 失败回调
         * @param error 错误信息
         */
        void onFailure(@NonNull com.syroren.im.Error error);

        /**
         * 应用挑战回调
         * @param challenge 内容
         */
        void onReceiveChallenge(AppChallenge challenge);

        /**
         * 密码挑战回调
         * @param password 密码挑战
         */
        void onReceiveChallenge(Password password);
    }
}
