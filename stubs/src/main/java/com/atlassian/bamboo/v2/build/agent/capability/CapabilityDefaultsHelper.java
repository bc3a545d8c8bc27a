// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * Detects capabilities on an agent.
 */
public interface CapabilityDefaultsHelper
{
    String CAPABILITY_BUILDER_PREFIX = "system.builder";

    CapabilitySet addDefaultCapabilities(CapabilitySet capabilitySet);
}
