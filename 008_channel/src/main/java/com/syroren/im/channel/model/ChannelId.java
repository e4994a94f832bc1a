/*
 * Identifies a channel by a string identity plus a region. Equality and hashCode cover both
 * fields, while the numeric id is derived from the identity alone.
 */
package com.syroren.im.channel.model;

import androidx.annotation.NonNull;

import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.HMRUtils;
import com.syroren.im.model.id.Identifiable;

import java.util.regex.Pattern;

public class ChannelId extends Identifiable {
    private final String identity;
    private final String region;

    public ChannelId(@NonNull String identity, @NonNull String region) {

        this.identity = identity;
        // The region is resolved once, at construction: the given value, else the global
        // HMRContext.region, else "cn". So new ChannelId("room", null) takes whichever default is
        // set at that moment.
        if(region != null) {
            this.region = region;
        } else if(HMRContext.region != null) {
            this.region = HMRContext.region;
        } else {
            this.region = "cn";
        }
    }

    public boolean valid() {
        if(identity == null) {
            return false;
        }

        // Accepts 1 to 64 letters, digits, hyphens or underscores, so "room_42" passes while "" or
        // "room 42" fail.
        return Pattern.matches("^[-a-zA-Z0-9_]{1,64}$", identity);
    }

    public String getIdentity() {
        return identity;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelId channelId = (ChannelId) o;

        if (identity != null ? !identity.equals(channelId.identity) : channelId.identity != null)
            return false;
        return region != null ? region.equals(channelId.region) : channelId.region == null;
    }

    @Override
    public int hashCode() {
        int result = identity != null ? identity.hashCode() : 0;
        result = 31 * result + (region != null ? region.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChannelId{" +
                "identity='" + identity + '\'' +
                ", region='" + region + '\'' +
                '}';
    }

    /**
     * Hashes only the identity, so ids that differ only in region get the same number. A null
     * identity gives 0.
     */
    public long getId() {
        if(identity == null) {
            return 0;
        }

        return HMRUtils.djbHash(identity);
    }
}
