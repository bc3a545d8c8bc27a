// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.environments.service;

import com.atlassian.bamboo.deployments.environments.Environment;

public interface EnvironmentService
{
    Environment getEnvironment(long environmentId);
}
