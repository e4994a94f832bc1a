/*
 * Carries one parsed blacklist change: whether a block was added or removed, which user initiated
 * it, and which user it targets.
 */
package com.syroren.im.relation.blacklist._internals;

import com.syroren.im.HMR;
import com.syroren.im.id.User;

/**
 * 黑名单变更（屏蔽/取消屏蔽）通知消息
 */
class BlacklistNotifyMsg implements HMR.Message {
    final boolean isAdding;

    final User initiator;
    final User target;

    BlacklistNotifyMsg(boolean isAdding, User initiator, User target) {
        this.isAdding = isAdding;
        this.initiator = initiator;
        this.target = target;
    }
}
