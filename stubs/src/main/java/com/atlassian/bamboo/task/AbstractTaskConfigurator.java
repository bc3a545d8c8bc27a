// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a task's form into its saved configuration and fills the form's and view's context.
 */
public abstract class AbstractTaskConfigurator
{
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition)
    {
        return new HashMap<>();
    }

    public void populateContextForCreate(Map<String, Object> context)
    {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition)
    {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition)
    {
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection)
    {
    }
}
