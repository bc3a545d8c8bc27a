// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.versions.service;

import com.atlassian.bamboo.deployments.versions.DeploymentVersion;

import java.util.List;

public interface DeploymentVersionService
{
    /**
     * The project's versions whose names contain the given text.
     */
    List<DeploymentVersion> searchVersionsByName(long deploymentProjectId, String name);

    DeploymentVersion getLatestVersionForProject(long deploymentProjectId);

    DeploymentVersion getDeploymentVersion(long versionId);
}
