// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import java.util.Map;

/**
 * A task as saved in a plan.
 */
public class TaskDefinition
{
    private final Map<String, String> configuration;

    public TaskDefinition(Map<String, String> configuration)
    {
        this.configuration = configuration;
    }

    public Map<String, String> getConfiguration()
    {
        return configuration;
    }
}
