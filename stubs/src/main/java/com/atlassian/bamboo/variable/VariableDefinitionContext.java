// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.variable;

public class VariableDefinitionContext
{
    private final String value;

    public VariableDefinitionContext(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
