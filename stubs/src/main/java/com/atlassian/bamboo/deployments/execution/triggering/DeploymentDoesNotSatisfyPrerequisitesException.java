// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.execution.triggering;

public class DeploymentDoesNotSatisfyPrerequisitesException extends Exception
{
    public DeploymentDoesNotSatisfyPrerequisitesException(String message)
    {
        super(message);
    }
}
