// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;
import com.atlassian.bamboo.variable.VariableContext;

/**
 * A deployment about to run: its result id, version, trigger reason and variables.
 */
public class DeploymentContext
{
    private final long deploymentResultId;
    private final DeploymentVersion deploymentVersion;
    private final TriggerReason triggerReason;
    private final VariableContext variableContext;

    public DeploymentContext(long deploymentResultId, DeploymentVersion deploymentVersion, TriggerReason triggerReason, VariableContext variableContext)
    {
        this.deploymentResultId = deploymentResultId;
        this.deploymentVersion = deploymentVersion;
        this.triggerReason = triggerReason;
        this.variableContext = variableContext;
    }

    public Long getDeploymentResultId()
    {
        return deploymentResultId;
    }

    public DeploymentVersion getDeploymentVersion()
    {
        return deploymentVersion;
    }

    public TriggerReason getTriggerReason()
    {
        return triggerReason;
    }

    public VariableContext getVariableContext()
    {
        return variableContext;
    }
}
