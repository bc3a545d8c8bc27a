// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An agent's capabilities by key.
 */
public class CapabilitySet
{
    private final Map<String, Capability> capabilities = new LinkedHashMap<>();

    public void addCapability(Capability capability)
    {
        capabilities.put(capability.getKey(), capability);
    }

    public Capability getCapability(String key)
    {
        return capabilities.get(key);
    }

    public Collection<Capability> getCapabilities()
    {
        return capabilities.values();
    }
}
