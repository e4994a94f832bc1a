/*
 * Holds an error as an int code, a description and a map of extra string details, built from raw
 * values or from an ErrorEnum constant. The ofError factory checks the code with
 * ErrorEnum.contains: a code that is listed there, or is 10000 or higher, is kept, and any other
 * code is replaced by UNKNOWN_ERROR's code 1 while the caller's description is kept. The nested
 * Code annotation only groups int constants by range, and nothing here links them to ErrorEnum.
 * toString prints all three fields.
 */
package com.syroren.im;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 错误信息
 */
public final class Error {
    /**
     * 错误码
     */
    public final int code;
    /**
     * 错误描述
     */
    public final String desc;
    /**
     * 额外信息
     */
    public final Map<String, String> extraInfo;


    /**
     * Starts with an empty HashMap so that extraInfo is never null and toString can print it.
     */
    public Error(int code, String desc) {
        this.code = code;
        this.desc = desc;
        extraInfo = new HashMap<>();
    }

    /**
     * Stores the given map as passed; a null map makes toString throw NullPointerException,
     * because it calls extraInfo.toString() directly.
     */
    public Error(int code, String desc, Map<String, String> extraInfo) {
        this.code = code;
        this.desc = desc;
        this.extraInfo = extraInfo;
    }

    /**
     * Takes both the code and the description from the constant; for example, DB_ERROR gives code
     * 1003.
     */
    public Error(ErrorEnum errorEnum) {
        this(errorEnum.getCode(), errorEnum.getDesc());
    }

    /**
     * Keeps the constant's code but replaces its default description with the caller's text.
     */
    public Error(ErrorEnum errorEnum, String desc) {
        this(errorEnum.getCode(), desc);
    }

    /**
     * Worked cases: ofError(1003, "x") keeps 1003 because it is listed, ofError(12000, "x") keeps
     * 12000 because it is at or above 10000, and ofError(2009, "x") becomes code 1 with
     * description "x".
     */
    public static Error ofError(int code, String desc) {
        Error error;
        if (ErrorEnum.contains(code)) {
            error = new Error(code, desc);
        } else {
            error = new Error(ErrorEnum.UNKNOWN_ERROR, desc);
        }
        return error;
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d digits in ASCII whatever the device locale is; a fresh error
        // prints as Error{1003, x, {}}.
        return String.format(Locale.US, "Error{%d, %s, %s}", code, desc, extraInfo.toString());
    }

    /**
     * Not all of these constants appear in ErrorEnum, for example 2009, so ofError turns them into
     * UNKNOWN_ERROR.
     */
    public @interface Code {
        int Success = 0;
        /**
         * 客户端异常 1000-1999
         */
        int ClientExceptions = 1000;
        int Uninitialized = 1001;
        int InvalidParameters = 1002;
        int IOError = 1003;
        int NetworkNotFound = 1004;
        int OperationTimeout = 1005;
        int ConnectionTimeout = 1006;
        int ConnectionFailed = 1007;
        int Throttling = 1008;
        int Unauthorized = 1009;
        /**
         * 第三方服务发生错误
         */
        int ThirdPartyServiceError = 1010;
        /**
         * 未正确切换用户上下文
         */
        int BadUser = 1011;

        /**
         * 协议异常 2000-2999
         */
        int ProtocolExceptions = 2000;
        /**
         * 无效参数 非法的id规则
         */
        int InvalidContent = 2001;
        /**
         * Token不合法 token拉取协商错误
         */
        int TokenInvalid = 2002;
        /**
         * token过期异常 token过期
         */
        int TokenExpired = 2003;
        /**
         * 资源不存在 ID对应的资源在服务器上不存在
         */
        int ResourceNotFound = 2004;
        /**
         * 资源已存在，请求访问的资源已存在
         */
        int ResourceAlreadyExist = 2005;
        /**
         * 资源、关系数量超出限定值异常
         */
        int LimitExceeded = 2006;
        /**
         * 发送消息超长异常 消息超长
         */
        int MessageSizeLimitExceeded = 2007;
        /**
         * 跨域调用异常
         */
        int CrossDomainRequest = 2008;

        /**
         * 实体不存在 操作的群组或聊天室不存在
         */
        int EntityNotExistException = 2009;
        /**
         * 用户关系已存在
         */
        int UserRelationAlreadyExist = 2010;
        /**
         * 用户关系不存在
         */
        int UserRelationNotExistException = 2011;
        /**
         * 实体已存在 已经在某一群组或聊天室内
         */
        int UserEntityRelationAlreadyExist = 2012;
        /**
         * 实体用户关系不存在 操作者不在某一群组或聊天室
         */
        int UserEntityRelationNotExistException = 2013;
        /**
         * 群组超限
         */
        int EntityMemberLimitExceededException = 2014;
        /**
         * 操作者好友数量超限
         */
        int OperatorUserRelationLimitExceededException = 2015;
        /**
         * 被操作对象好友数量超限
         */
        int TargetUserRelationLimitExceededException = 2016;
        /**
         * 用户关系数量超限
         */
        int UserEntityRelationLimitException = 2017;

        /**
         * 外部服务异常 3000-3999
         */
        int AccessDenied = 3000;
        /**
         * 用户被列入黑名单
         */
        int Blacklisted = 3001;
        /**
         * 暂时没有权限
         */
        int kTemporarilyDeniedException = 3002;
        /**
         * 操作被禁止
         */
        int kForbiddenException = 3003;
        /**
         * 用户操作被禁止
         */
        int kUserForbiddenException = 3004;
        /**
         * 操作被封禁
         */
        int kBannedException = 3005;
        /**
         * 需要输入参数进行验证
         */
        int kChallengeException = 3006;
        /**
         * 审查失败
         */
        int kInspectionFailedException = 3007;

        /**
         * 服务器异常 4000-4999
         */
        int InternalServerExceptions = 4000;
        int ServiceUnavailable = 4001;
        int kBusinessServerError = 4002;
        /**
         * 服务请求计数 服务请求调用过于频繁
         */
        int kServiceThrottling = 4003;

        /**
         * 群组相关异常 5000-5999
         */
        /**
         * kElapseExceptionLevel1 : 聊天室不存在
         */
        int kElapseExceptionLevel1 = 5001;
        /**
         * kElapseExceptionLevel2 : 操作者不在聊天室
         */
        int kElapseExceptionLevel2 = 5003;
        /**
         * kElapseExceptionLevel3 : 被操作者不在聊天室
         */
        int kElapseExceptionLevel3 = 5004;


        /**
         * Matches the threshold in ErrorEnum.contains, so ofError keeps any code from this value
         * upward unchanged.
         */
        int CustomErrorStart = 10000;

        /**
         * Negative, unlisted in ErrorEnum and below 10000, so ofError maps it to code 1.
         */
        int UndefinedExceptions = -1;
    }

}
