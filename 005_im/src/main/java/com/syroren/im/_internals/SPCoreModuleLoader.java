/*
 * Plugs the core module into ServiceProvider. initModule registers an ID extension with IDFactory,
 * and getServices maps the chat, channel-state and blacklist service interfaces to new
 * implementation objects. The extension converts between text ids and User, Group and AppSession
 * objects in both directions and reports their IDType. It returns null for anything it does not
 * recognise.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.IDType;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.ChatService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SPCoreModuleLoader implements ServiceProvider.ModuleLoader {
    @Override
    public void initModule() {
        registerIdExtension();
    }

    @Override
    public void deInitModule() {

    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        // Each call builds a fresh map with fresh service instances. The double-brace form creates
        // an anonymous HashMap subclass that its instance initializer fills.
        return new HashMap<Class, ServiceProvider.Service>() {
            {
                put(ChatService.class, new ChatServiceImpl());
                put(ChannelStateService.class, new ChannelStateServiceImpl());
                put(BlacklistService.class, new BlacklistServiceImpl());
            }
        };
    }

    private static void registerIdExtension() {
        IDFactory.registerExtension(new IDFactory.Extension() {

            /**
             * Parses "user_<id>", "group_<id>" and "app_<id>_<type>" strings.
             */
            @Override
            public Identifiable makeId(String idString) {
                // The regex allows digits only, so substring(5) skips exactly "user_": "user_42"
                // gives User(42), while "user_4a" matches no branch and ends in null.
                if (idString.matches("^user_\\d+$")) {
                    return new User(Long.parseLong(idString.substring(5)));
                } else if (idString.matches("^group_\\d+$")) {
                    // substring(6) skips "group_", so "group_7" gives Group(7).
                    return new Group(Long.parseLong(idString.substring(6)));
                } else if (idString.startsWith("app_")) {
                    // "app_15_chat" splits into app, 15 and chat, giving AppSession("chat", 15,
                    // null). "app_15" has two parts and is rejected. Segments past the third are
                    // ignored, so "app_15_a_b" gets type "a".
                    final String[] idArray = idString.split("_");
                    if (idArray.length < 3) {
                        Log.e(TAG, Trace.method("IDFactory.Extension").msg("AppSession").info("error", "[Format error]: format should be app_xxx"));
                        return null;
                    }
                    long id;
                    try {
                        // A non-numeric id such as "app_x_chat" is logged and yields null instead
                        // of throwing.
                        id = Long.parseLong(idArray[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, Trace.method("IDFactory.Extension").msg("AppSession").info("error", "[Format error]: format should be app_xxx"));
                        return null;
                    }
                    String type = idArray[2];
                    return new AppSession(type, id, null);
                }
                return null;
            }

            @Override
            public String makeString(Identifiable id) {
                if (id instanceof User) {
                    // Locale.US keeps the digits ASCII whatever the device locale, so makeId can
                    // parse the result back.
                    return String.format(Locale.US, "%s_%d", "user", id.getId());
                } else if (id instanceof Group) {
                    return String.format(Locale.US, "%s_%d", "group", id.getId());
                } else if (id instanceof AppSession) {
                    // Gives "app_15_chat", which round-trips through makeId only when the type
                    // contains no underscore.
                    return String.format(Locale.US, "%s_%d_%s", "app", id.getId(), ((AppSession) id).getType());
                }
                return null;
            }

            @Override
            public IDType makeType(Identifiable id) {
                // Unknown Identifiable kinds get null here, matching makeString.
                if (id instanceof User) {
                    return IDType.USER;
                } else if (id instanceof Group) {
                    return IDType.GROUP;
                } else if (id instanceof AppSession) {
                    return IDType.APP_SESSION;
                }
                return null;
            }
        });
    }

    private static final String TAG = "SPCoreModuleLoader";
}
