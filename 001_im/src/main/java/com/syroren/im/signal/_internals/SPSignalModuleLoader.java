/*
 * Registers the signal module with the service provider: initModule does nothing, and each
 * getServices call returns a new map binding SignalService to a newly built SignalServiceImp.
 */
package com.syroren.im.signal._internals;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.signal.SignalService;

import java.util.HashMap;
import java.util.Map;

public final class SPSignalModuleLoader implements ServiceProvider.ModuleLoader {
  @Override
  public void initModule() {}

  @Override
  public Map<Class, ServiceProvider.Service> getServices() {
    return new HashMap<Class, ServiceProvider.Service>() {{
      put(SignalService.class, new SignalServiceImp());
    }};
  }
}
