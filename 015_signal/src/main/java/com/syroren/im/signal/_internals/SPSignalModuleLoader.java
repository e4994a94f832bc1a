/*
 * Supplies the signal module's only service to the service provider: each getServices call builds
 * a new map holding one new SignalServiceImpl under the SignalService key, and initModule does
 * nothing.
 */
package com.syroren.im.signal._internals;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.signal.SignalService;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the services of the signal module
 */
public class SPSignalModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {

    }

    @SuppressWarnings("serial")
    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        return new HashMap<Class, ServiceProvider.Service>() {{
            put(SignalService.class, new SignalServiceImpl());
        }};
    }
}
