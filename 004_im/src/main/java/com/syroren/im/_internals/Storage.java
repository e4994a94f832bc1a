/*
 * Keeps per-user message sequence ids: the last personal sequence id and one id per group. Each is
 * written to a SharedPreferences file for the current user and mirrored in fields that the getters
 * read. switchMe must run first, because it opens the preference file and loads the cached values.
 * Until it runs, or after it is given null, every store and clear method logs an error and returns
 * without doing anything. The getters never touch disk.
 */
package com.syroren.im._internals;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.id.User;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

public final class Storage {
    public static final String TAG = "Storage";

    /**
     * Returns the single eagerly created instance. All callers share its user context and caches.
     */
    public static Storage instance() {
        return instance;
    }

    // 切换当前用户
    public void switchMe(User me) {
        // Null signs the user out. It drops the preference handle and both caches, so later stores
        // and clears are rejected until another user is set.
        if (me == null) {
            mPrefStorage = null;
            mSequenceId = null;
            mGroup2SysSeqId.clear();
            Log.i(TAG, Trace.once().method("switchMe").msg("Me cleared"));
            return;
        }
        Log.i(TAG, Trace.once().method("switchMe").info("user", me));

        // One file per app, region and user. For example, appId 10, region type "cn", name "a" and
        // user 42 give "hmr_10_cn_a_42".
        final String prefName = String.format(Locale.US, "hmr_%d_%s_%s_%d",
                HMRContext.appId, HMRContext.region.type, HMRContext.region.name, me.getId());
        // Mode 0 is private to this app.
        mPrefStorage = HMRContext.getAppContext().getSharedPreferences(prefName, 0);
        Assert.assertNotNull(mPrefStorage);

        restorePersonalSeqId();
        // The group cache is emptied before restoring so entries from the previous user cannot
        // leak. Only group 1 is reloaded from disk, so other groups read null until they are
        // stored again.
        mGroup2SysSeqId.clear();
        restoreGroupSeqId(1L);
    }

    // 获取本地存储的序列号（return null 表示还未存储）
    public Long getPersonalSeqId() {
        return mSequenceId;
    }

    // 仅在新的序列号序大于本地序列号时存储
    public void storePersonalSeqId(long seqId) {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("storePersonalSeqId").msg("Missing user context"));
            return;
        }

        // The comparison is strict. With a current value of 5, a new 5 is skipped and 6 is
        // written.
        if (mSequenceId != null && seqId <= mSequenceId) {
            Log.i(TAG, Trace.once().method("storePersonalSeqId").msg("Pointless").info("seqId", seqId).info("current", mSequenceId));
            return;
        }

        SharedPreferences.Editor editor = mPrefStorage.edit();
        editor.putLong(KeyPersonalLocalSequenceID, seqId);
        if (editor.commit()) {
            Log.i(TAG, Trace.once().method("storePersonalSeqId").msg("Success").info("seqId", seqId));
        } else {
            Log.w(TAG, Trace.once().method("storePersonalSeqId").msg("Failed").info("seqId", seqId));
        }
        // The cache is updated even when commit returns false, so memory can be ahead of the file
        // until the next switchMe reloads it.
        mSequenceId = seqId;
    }

    // 清除本地存储的序列号
    @SuppressLint("ApplySharedPref")
    public void clearPersonalSeqId() {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("clearPersonalSeqId").msg("Missing user context"));
            return;
        }
        Log.i(TAG, Trace.once("%d -> null", mSequenceId));

        SharedPreferences.Editor editor = mPrefStorage.edit();
        editor.remove(KeyPersonalLocalSequenceID);
        editor.commit();
        mSequenceId = null;
    }

    // 查询群组存储的序列号（return null 表示还未存储）
    public Long getGroupSequenceId(long groupId) {
        return mGroup2SysSeqId.get(groupId);
    }

    // 仅在新的序列号不小于本地序列号时存储
    public void storeGroupSequenceId(long groupId, long seqId) {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("storeGroupSequenceId").msg("Missing user context"));
            return;
        }

        Long old = mGroup2SysSeqId.get(groupId);
        // Unlike the personal id, an equal value is accepted. With an old value of 5, a new 5 is
        // rewritten and 4 is ignored.
        if (old != null && seqId < old) {
            Log.w(TAG, Trace.once("Ignored").info("old", old).info("new", seqId));
            return;
        }
        // When there is no previous value, string concatenation logs it as "null -> 7".
        Log.i(TAG, Trace.once().info("group", groupId).info("seqId", old + " -> " + seqId));

        // The group id comes before the suffix. Group 3 maps to "3_group_sys_seqid".
        final String key = groupId + KeyPrefixGroupSequenceID;
        SharedPreferences.Editor editor = mPrefStorage.edit();
        editor.putLong(key, seqId);
        if (editor.commit()) {
            Log.i(TAG, Trace.once("Success"));
        } else {
            Log.w(TAG, Trace.once("Failed"));
        }
        mGroup2SysSeqId.put(groupId, seqId);
    }

    // 清除群组存储的序列号
    @SuppressLint("ApplySharedPref")
    public void clearGroupSequenceId(long groupId) {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("clearGroupSequenceId").msg("Missing user context"));
            return;
        }
        Log.i(TAG, Trace.once());

        Long last = mGroup2SysSeqId.get(groupId);

        final String key = groupId + KeyPrefixGroupSequenceID;
        SharedPreferences.Editor editor = mPrefStorage.edit();
        editor.remove(key);
        editor.commit();
        mGroup2SysSeqId.remove(groupId);
    }

    private void restorePersonalSeqId() {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("restorePersonalSeqId").msg("Missing user context"));
            return;
        }
        // -1 marks a missing key, so a stored -1 is read back as "not stored" and becomes null.
        Long seqId = mPrefStorage.getLong(KeyPersonalLocalSequenceID, -1);
        if (seqId == -1) {
            seqId = null;
        }

        Log.i(TAG, Trace.once().info("seqId", seqId));
        mSequenceId = seqId;
    }

    private void restoreGroupSeqId(long groupId) {
        if (mPrefStorage == null) {
            Log.e(TAG, Trace.once().method("restoreGroupSeqId").msg("Missing user context"));
            return;
        }
        final String key = groupId + KeyPrefixGroupSequenceID;
        // The same -1 sentinel applies here. A missing group is simply left out of the cache, so
        // the getter returns null.
        Long value = mPrefStorage.getLong(key, -1);
        if (value == -1) {
            Log.i(TAG, Trace.once().info("groupId", groupId).info("seqId", null));
            return;
        }

        Log.i(TAG, Trace.once().info("groupId", groupId).info("seqId", value));
        mGroup2SysSeqId.put(groupId, value);
    }

    /**
     * Null means no user is selected. Every mutating method checks this field first.
     */
    private SharedPreferences mPrefStorage = null;
    private Long mSequenceId = null;
    /**
     * A concurrent map, so it rejects null keys and values. Ids are boxed on each call.
     */
    private Map<Long, Long> mGroup2SysSeqId = new ConcurrentHashMap<>();

    private static final Storage instance = new Storage();
    private static final String KeyPersonalLocalSequenceID = "local_sequence_id";
    private static final String KeyPrefixGroupSequenceID = "_group_sys_seqid";
}
