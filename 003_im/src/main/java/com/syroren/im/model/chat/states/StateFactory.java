/*
 * Converts message states to and from strings. makeString writes a fixed name for each state
 * class, and for a failed state it appends the error code and description, separated by
 * underscores. makeState splits such a string and builds a new state object from it. Both methods
 * use the same name constants, so the format must change on both sides together. An unknown state
 * or prefix is logged and yields null.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im.model.chat.Message;

public final class StateFactory {
    private static final String Init       = "Init";
    private static final String Preparing  = "Preparing";
    private static final String Delivering = "Delivering";
    private static final String Archived   = "Archived";
    private static final String Failed     = "Failed";
    private static final String Revoked    = "Revoked";

    /**
     * The classes are tested in turn. For example, a Failed state with code 404 and description
     * "not found" gives "Failed_404_not found". A null description is written as "null" by
     * String.valueOf, and a null state matches no branch, so it is logged and null is returned.
     */
    public static String makeString(Message.State state) {
        String st = null;
        if (state instanceof Init) {
            st = Init;
        } else if (state instanceof Preparing) {
            st = Preparing;
        } else if (state instanceof Delivering) {
            st = Delivering;
        } else if (state instanceof Archived) {
            st = Archived;
        } else if (state instanceof Failed) {
            Failed failed = (Failed) state;
            st = Failed + "_" + String.valueOf(failed.error.code) + "_" + String.valueOf(failed.error.desc);
        } else if (state instanceof Revoked) {
            st = Revoked;
        }
        if (st == null) {
            Log.e("MessageState", Trace.method("makeString")
                    .info("st", st)
            );
        }
        return st;
    }

    public static Message.State makeState(String string) {
        Message.State state = null;
        // A limit of 3 keeps any underscores in the description inside the last part. For example,
        // "Failed_5_a_b" splits into "Failed", "5" and "a_b", so the description comes back
        // intact.
        String[] parts = string.split("_", 3);
        String prefix = parts[0];
        switch (prefix) {
            case Init:
                state = new Init();
                break;
            case Preparing:
                state = new Preparing();
                break;
            case Delivering:
                state = new Delivering();
                break;
            case Archived:
                state = new Archived();
                break;
            case Failed: {
                // Error is fully qualified because an unqualified name would resolve to
                // java.lang.Error. A failed string must carry a numeric code and a description, or
                // parseInt or the array index throws.
                com.syroren.im.Error error = new com.syroren.im.Error(Integer.parseInt(parts[1]), parts[2]);
                state = new Failed(error);
                break;
            }
            case Revoked:
                state = new Revoked();
                break;
            default:
                Log.e("MessageState", Trace.method("makeState")
                        .info("未支持的state类型:", prefix)
                );
                break;
        }

        // The default branch logs only the prefix, and this check logs the whole input string.
        if (state == null) {
            Log.e("MessageState", Trace.method("makeState")
                    .info("BUGY! 未支持的state类型:", string)
            );
        }
        return state;
    }
}
