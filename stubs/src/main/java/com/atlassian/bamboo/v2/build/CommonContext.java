// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.variable.VariableContext;

/**
 * The build or deployment a task runs in.
 */
public class CommonContext
{
    private final String displayName;
    private final String entityKey;
    private final VariableContext variableContext;
    private final CurrentResult currentResult = new CurrentResult();

    public CommonContext(String displayName, String entityKey, VariableContext variableContext)
    {
        this.displayName = displayName;
        this.entityKey = entityKey;
        this.variableContext = variableContext;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getEntityKey()
    {
        return entityKey;
    }

    public VariableContext getVariableContext()
    {
        return variableContext;
    }

    public CurrentResult getCurrentResult()
    {
        return currentResult;
    }
}
