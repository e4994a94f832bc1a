/*
 * Immutable holder for a room's extra attribute map plus its last editor and change time. The
 * constructor wraps the editor's uid into a User and keeps the map by reference, so later changes
 * to that map show through getAttributes.
 */
package com.syroren.im.chatroom.model.attribute;

import com.syroren.im.model.id.User;

import java.util.Map;

/**
 * A room's extra attributes, with who changed them last and when.
 */
public class ChatRoomExtraAttribute {
    private final Map<String, String> attributes;
    private final User latestUpdateUser;
    private final long latestUpdateTs;

    public ChatRoomExtraAttribute(Map<String, String> attributes, long latestUpdateUid, long latestUpdateTs) {
        this.attributes = attributes;
        this.latestUpdateUser = new User(latestUpdateUid);
        this.latestUpdateTs = latestUpdateTs;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public User getLatestUpdateUser() {
        return latestUpdateUser;
    }

    public long getLatestUpdateTs() {
        return latestUpdateTs;
    }
}
