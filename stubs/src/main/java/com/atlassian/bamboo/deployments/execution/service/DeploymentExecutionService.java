// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.execution.service;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.triggering.DeploymentDoesNotSatisfyPrerequisitesException;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringAction;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.plan.ExecutionRequestResult;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

public interface DeploymentExecutionService
{
    boolean isEnvironmentBeingDeployedTo(long environmentId);

    /**
     * Starts a deployment of the environment with the context the action creates.
     */
    ExecutionRequestResult execute(Environment environment, EnvironmentTriggeringAction action);

    DeploymentContext prepareDeploymentContext(Environment environment, DeploymentVersion version, TriggerReason triggerReason) throws DeploymentDoesNotSatisfyPrerequisitesException;
}
