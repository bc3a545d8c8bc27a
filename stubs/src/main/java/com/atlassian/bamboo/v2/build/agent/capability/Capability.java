// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Capability
{
    String getKey();

    String getValue();
}
