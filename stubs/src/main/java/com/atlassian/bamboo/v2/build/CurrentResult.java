// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build;

import java.util.HashMap;
import java.util.Map;

/**
 * The result being built.
 */
public class CurrentResult
{
    private final Map<String, String> customBuildData = new HashMap<>();

    public Map<String, String> getCustomBuildData()
    {
        return customBuildData;
    }
}
