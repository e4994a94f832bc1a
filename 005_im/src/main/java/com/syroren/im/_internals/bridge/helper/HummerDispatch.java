/*
 * Queues work and reports outcomes: the two run methods wrap a visitor's visit call in a Runnable
 * posted asynchronously to DispatchQueue.main or DispatchQueue.logDirect, and the
 * dispatchCompletion overloads turn a numeric status into a success or failure callback. A status
 * equal to ErrorEnum.OK's code picks success; any other code becomes an Error for the failure
 * path.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.DispatchQueue;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;

import java.util.Map;

public class HummerDispatch {

  /**
   * The visitor is only captured here; visit runs whenever DispatchQueue.main executes the queued
   * Runnable.
   */
  public static void runOutAction(RunOutActionVisitor visitor) {
    DispatchQueue.main.async(new Runnable() {
      @Override
      public void run() {
        visitor.visit();
      }
    });
  }

  public static void runLogDirectAction(RunOutActionVisitor visitor) {
    DispatchQueue.logDirect.async(new Runnable() {
      @Override
      public void run() {
        visitor.visit();
      }
    });
  }

  public static void dispatchCompletion(HMRCompletion completion, int code, String desc) {
    // A null completion makes the call a no-op, so callers may pass null when nobody needs the
    // outcome.
    if (completion != null) {
      Error err = new Error(code, desc);
      if (code == ErrorEnum.OK.getCode()) {
        CompletionUtils.dispatchSuccess(completion);
      } else {
        CompletionUtils.dispatchFailure(completion, err);
      }
    }
  }

  public static void dispatchCompletion(HMRCompletion completion, int code, String desc, Map<String, String> extraInfo) {
    if (completion != null) {
      // extraInfo travels only inside the Error, so it reaches the callback only on the failure
      // path.
      Error err = new Error(code, desc, extraInfo);
      if (code == ErrorEnum.OK.getCode()) {
        CompletionUtils.dispatchSuccess(completion);
      } else {
        CompletionUtils.dispatchFailure(completion, err);
      }
    }
  }

  /**
   * For example, a code equal to OK's code hands result to the success path, while any other code
   * drops result and reports only the Error.
   */
  public static <T> void dispatchCompletion(HMRCompletionArg<T> completion, T result, int code, String desc) {
    if (completion != null) {
      Error err = new Error(code, desc);
      if (code == ErrorEnum.OK.getCode()) {
        CompletionUtils.dispatchSuccess(completion, result);
      } else {
        CompletionUtils.dispatchFailure(completion, err);
      }
    }
  }

  /**
   * Single-method callback that lets callers pass a unit of work for the run methods to queue.
   */
  public interface RunOutActionVisitor {
    void visit();
  }
}
