/*
 * Channel module hook for the service provider. On init it registers an IDFactory extension that
 * converts channel ids to and from the text form channel_<identity>/region_<region>, and it
 * contributes no services.
 */
package com.syroren.im.channel._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.IDType;
import com.syroren.im.model.id.Identifiable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SPChannelModuleLoader implements ServiceProvider.ModuleLoader {

    private static final String TAG = "SPChannelModuleLoader";
    private static final String ID_PREFIX = "channel_";
    private static final String REGION_PREFIX = "region_";

    @Override
    public void initModule() {
        // Parsing of channel id strings depends on this registration. The method is also public
        // static, so it can be called directly.
        registerIdentifiableExtension();
    }

    @Override
    public void deInitModule() {

    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        // Returns a new empty map on each call, since the module offers no services.
        return new HashMap<>();
    }

    public static void registerIdentifiableExtension() {
        IDFactory.Extension extension = new IDFactory.Extension() {
            @Override
            public Identifiable makeId(String s) {
                // The identity must be 1 to 64 letters, digits, hyphens or underscores, and the
                // region one or more word characters, with nothing before or after. For example,
                // channel_room-1/region_cn matches.
                String regex = String.format(Locale.US, "^%s([-a-zA-Z0-9_]{1,64})/%s(\\w+)$",
                        ID_PREFIX, REGION_PREFIX);
                // A string that does not match, such as channel_a/region_ with an empty region,
                // gives null.
                if (s.matches(regex)) {
                    String[] split = s.split("/");
                    if (split.length != 2) {
                        Log.e(TAG, Trace.method("IDFactory.Extension").msg("Channel")
                                .info("format error", "idString: " + s));
                        return null;
                    }
                    // Stripping the prefixes from channel_room-1/region_cn gives identity room-1
                    // and region cn.
                    String identity = split[0];
                    identity = identity.substring(ID_PREFIX.length());

                    String region = split[1];
                    region = region.substring(REGION_PREFIX.length());
                    return new ChannelId(identity, region);
                }
                return null;
            }

            @Override
            public String makeString(Identifiable identifiable) {
                if (identifiable instanceof ChannelId) {
                    ChannelId channelId = (ChannelId) identifiable;
                    // Inverse of makeId: a ChannelId with identity room-1 and region cn becomes
                    // channel_room-1/region_cn.
                    return String.format(Locale.US, "%s%s/%s%s", ID_PREFIX, channelId.getIdentity(),
                            REGION_PREFIX, channelId.getRegion());
                }
                return null;
            }

            @Override
            public IDType makeType(Identifiable identifiable) {
                // Only ChannelId instances are claimed here. Any other identifiable gives null, as
                // in makeString.
                if (identifiable instanceof ChannelId) {
                    return IDType.CHANNEL_ID;
                }
                return null;
            }
        };
        // Each call creates and registers a new extension instance.
        IDFactory.registerExtension(extension);
    }
}
