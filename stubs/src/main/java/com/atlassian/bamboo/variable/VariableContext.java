// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.variable;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables of a build or deployment. Local variables are seen by its tasks; result variables
 * are kept with its result.
 */
public class VariableContext
{
    private final Map<String, VariableDefinitionContext> effectiveVariables = new HashMap<>();
    private final Map<String, String> resultVariables = new HashMap<>();

    public VariableContext(Map<String, String> variables)
    {
        variables.forEach(this::addLocalVariable);
    }

    public Map<String, VariableDefinitionContext> getEffectiveVariables()
    {
        return effectiveVariables;
    }

    public void addLocalVariable(String key, String value)
    {
        effectiveVariables.put(key, new VariableDefinitionContext(value));
    }

    public void addResultVariable(String key, String value)
    {
        resultVariables.put(key, value);
    }

    public Map<String, String> getResultVariables()
    {
        return resultVariables;
    }
}
