// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.plugin.webresource.condition;

/**
 * A condition whose outcome the host also puts into web-resource URLs under queryKey().
 */
public abstract class SimpleUrlReadingCondition
{
    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
