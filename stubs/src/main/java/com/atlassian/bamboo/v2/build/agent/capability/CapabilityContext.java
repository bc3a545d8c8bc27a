// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * The capabilities of the agent a task runs on.
 */
public class CapabilityContext
{
    private final CapabilitySet capabilitySet;

    public CapabilityContext(CapabilitySet capabilitySet)
    {
        this.capabilitySet = capabilitySet;
    }

    public CapabilitySet getCapabilitySet()
    {
        return capabilitySet;
    }
}
