// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.process;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentVariableAccessorImpl implements EnvironmentVariableAccessor
{
    /**
     * Reads NAME=value assignments separated by white space, quotes honoured; null or blank gives
     * an empty map. Values are kept as given.
     */
    public Map<String, String> splitEnvironmentAssignments(String assignments, boolean encryptValues)
    {
        Map<String, String> variables = new HashMap<>();
        if (assignments == null)
            return variables;
        for (String assignment : CommandlineStringUtils.tokeniseCommandline(assignments))
        {
            int equals = assignment.indexOf('=');
            if (equals > 0)
                variables.put(assignment.substring(0, equals), assignment.substring(equals + 1));
        }
        return variables;
    }
}
