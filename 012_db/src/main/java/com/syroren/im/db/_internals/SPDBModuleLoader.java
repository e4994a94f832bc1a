/*
 * Registers one new DBServiceImpl as the DBService implementation for the service provider;
 * initModule and deInitModule do nothing.
 */
package com.syroren.im.db._internals;

import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.db.DBService;

import java.util.HashMap;
import java.util.Map;

public final class SPDBModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {

    }

    @Override
    public void deInitModule() {

    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        return new HashMap<Class, ServiceProvider.Service>() {{
            put(DBService.class, new DBServiceImpl());
        }};
    }
}
