// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.process;

import java.util.Map;

public interface EnvironmentVariableAccessor
{
    /**
     * Splits NAME=value assignments into a map.
     */
    Map<String, String> splitEnvironmentAssignments(String assignments, boolean encryptValues);
}
