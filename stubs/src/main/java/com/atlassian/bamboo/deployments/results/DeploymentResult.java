// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.results;

import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

import java.util.Map;

/**
 * One deployment of a version to an environment.
 */
public class DeploymentResult
{
    private final long id;
    private final DeploymentVersion deploymentVersion;
    private final TriggerReason triggerReason;
    private final Map<String, String> variables;

    public DeploymentResult(long id, DeploymentVersion deploymentVersion, TriggerReason triggerReason, Map<String, String> variables)
    {
        this.id = id;
        this.deploymentVersion = deploymentVersion;
        this.triggerReason = triggerReason;
        this.variables = variables;
    }

    public long getId()
    {
        return id;
    }

    public DeploymentVersion getDeploymentVersion()
    {
        return deploymentVersion;
    }

    public TriggerReason getTriggerReason()
    {
        return triggerReason;
    }

    public Map<String, String> getVariables()
    {
        return variables;
    }
}
