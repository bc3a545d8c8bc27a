// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.results.service;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

import java.util.List;

public interface DeploymentResultService
{
    DeploymentResult getLatestDeploymentResultForEnvironment(long environmentId);

    /**
     * The environment's results, newest first.
     */
    List<DeploymentResult> getDeploymentResultsForEnvironment(long environmentId, int firstResult, int maxResults);
}
