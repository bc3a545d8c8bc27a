// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.execution.triggering;

import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.plan.ExecutionRequestResult;

public interface EnvironmentTriggeringResult extends ExecutionRequestResult
{
    DeploymentContext getDeploymentContext();
}
