// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.execution.triggering;

public interface EnvironmentTriggeringAction
{
    EnvironmentTriggeringResult createDeploymentContext();
}
