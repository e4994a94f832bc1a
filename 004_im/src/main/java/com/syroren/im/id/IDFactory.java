/*
 * Converts User and Group ids to and from a "type_number" string and back, e.g. User 42 ↔
 * "user_42" and Group 7 ↔ "group_7". toString and fromString are inverses for these two types.
 */
package com.syroren.im.id;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;

import java.util.Locale;

import junit.framework.Assert;

/**
 * ID 工厂
 * <br/>
 *
 */
public final class IDFactory {

    private static final String UserPrefix = "user";
    private static final String GroupPrefix = "group";

    /**
     * 将ID转换为统一格式的字符串编码，字符串编码可用来跨端通信，兼容客户端变更
     *
     * @param id id对象
     * @return 统一编码字符串
     */
    public static String toString(Identifiable id) {
        String type = null;

        if (id instanceof User) {
            type = UserPrefix;
        } else if (id instanceof Group) {
            type = GroupPrefix;
        }

        // Any other Identifiable, or null, leaves type null and throws AssertionFailedError.
        Assert.assertNotNull("BUGY! 未处理的id类型: " + id, type);

        // Locale.US keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.US, "%s_%d", type, id.getId());
    }

    /**
     * 从统一编码的ID字符串转换为{@link Identifiable}对象
     *
     * @param idString 统一编码的ID字符串
     * @return {@link Identifiable}对象
     */
    public static Identifiable fromString(String idString) {
        if (idString == null) return null;

        // Exactly one underscore is required, so "user_1_2" or "user" returns null with a warning.
        String[] array = idString.split("_");
        if (array.length != 2) {
            Log.w("IDFactory", Trace.once().method("fromString").msg("id描述字符串格式错误: ").info("idString", idString));
            return null;
        }

        // Only plain digits pass, so a sign or a letter returns null without logging; a digit run
        // beyond long range makes parseLong throw NumberFormatException.
        if (!array[1].matches("^[0-9]+$")) return null;

        String type = array[0];
        long id = Long.parseLong(array[1]);
        Identifiable identifiable = null;

        switch (type) {
            case UserPrefix:
                identifiable = new User(id);
                break;

            case GroupPrefix:
                identifiable = new Group(id);
                break;

            default:
                // An unknown prefix such as "team_5" throws AssertionFailedError instead of
                // returning null.
                Assert.fail("未支持的id类型: " + type);
                break;
        }

        return identifiable;
    }
}
