/*
 * Registers the relation module's three service implementations with the service provider, each
 * keyed by the interface it serves. initModule does nothing, and getServices builds a new map
 * holding new instances on every call, so two calls yield distinct service objects.
 */
package com.syroren.im.relation._internals;

import com.syroren.im.relation.backlog.BacklogService;
import com.syroren.im.relation.backlog._internals.BacklogServiceImpl;
import com.syroren.im.relation.blacklist.BlacklistService;
import com.syroren.im.relation.blacklist._internals.BlacklistServiceImpl;
import com.syroren.im.relation.friend.FriendService;
import com.syroren.im.relation.friend._internals.FriendlistServiceImpl;
import com.syroren.im.shared.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

final public class SPRelationModuleLoader implements ServiceProvider.ModuleLoader
{
    @Override public void initModule() { }

    @Override public Map<Class<? extends ServiceProvider.Service>, ServiceProvider.Service> getServices() {
        // The double-brace form is an anonymous HashMap subclass whose initializer fills the map
        // as it is created.
        return new HashMap<Class<? extends ServiceProvider.Service>, ServiceProvider.Service>() {{
            put(FriendService.class,  new FriendlistServiceImpl());
            put(BacklogService.class, new BacklogServiceImpl());
            put(BlacklistService.class, new BlacklistServiceImpl());
        }};
    }
}
