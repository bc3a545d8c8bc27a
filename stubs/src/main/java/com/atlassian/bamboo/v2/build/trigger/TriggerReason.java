// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.trigger;

import java.util.Map;

/**
 * Why a build or deployment started: the reason's key and its parameters.
 */
public class TriggerReason
{
    private final String key;
    private final Map<String, String> parameters;

    public TriggerReason(String key, Map<String, String> parameters)
    {
        this.key = key;
        this.parameters = parameters;
    }

    public String getKey()
    {
        return key;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }
}
