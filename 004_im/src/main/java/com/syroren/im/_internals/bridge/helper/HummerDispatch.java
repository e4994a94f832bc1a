/*
 * Moves work and completion results onto the main dispatch queue. runOutAction posts a visitor to
 * DispatchQueue.main asynchronously, so the visitor runs later and not on the caller's thread.
 * dispatchCompletion turns a native result code and description into a success or failure call on
 * a completion, and does nothing for a null completion.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.ErrorEnum;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.DispatchQueue;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;

public class HummerDispatch {

    public static void runOutAction(RunOutActionVisitor visitor) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                visitor.visit();
            }
        });
    }

    public interface RunOutActionVisitor {
        void visit();
    }

    public static void dispatchCompletion(HMRCompletion completion,
                                                     int code, String desc) {
        if (completion != null) {
            com.syroren.im.Error error = new com.syroren.im.Error(code, desc);
            // Only a code equal to ErrorEnum.OK's code counts as success. Any other value,
            // negative or positive, goes to dispatchFailure with the Error built above; the
            // success path does not use that Error.
            if (code == ErrorEnum.OK.getCode()) {
                CompletionUtils.dispatchSuccess(completion);
            } else {
                CompletionUtils.dispatchFailure(completion,error);
            }
        }
    }

    public static <T> void dispatchCompletion(HMRCompletionArg<T> completion, T result,
                                                             int code, String desc) {
        if (completion != null) {
            com.syroren.im.Error error = new com.syroren.im.Error(code, desc);
            if (code == ErrorEnum.OK.getCode()) {
                CompletionUtils.dispatchSuccess(completion,result);
            } else {
                CompletionUtils.dispatchFailure(completion,error);
            }
        }
    }
}
