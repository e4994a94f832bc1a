/*
 * Registers the database service: each getServices call returns a new map that binds DBService to
 * a new DBServiceImpl, and initModule does nothing.
 */
package com.syroren.im.db._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.shared.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

public final class SPDBModuleLoader implements ServiceProvider.ModuleLoader {

  @Override
  public void initModule() {}

  @Override
  public Map<Class<? extends ServiceProvider.Service>, ServiceProvider.Service> getServices() {
    return new HashMap<Class<? extends ServiceProvider.Service>, ServiceProvider.Service>() {{
      put(DBService.class, new DBServiceImpl());
    }};
  }
}
