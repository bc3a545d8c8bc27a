// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.utils.error.ErrorCollection;

/**
 * What starting a build or deployment gave.
 */
public interface ExecutionRequestResult
{
    ErrorCollection getErrors();

    PlanResultKey getPlanResultKey();

    Long getDeploymentResultId();
}
