/*
 * Holds the outcome of preparing a deployment: an error collection and a deployment context that
 * may be null. Both are exposed through the EnvironmentTriggeringResult getters.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringResult;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnvironmentTriggeringResultImpl implements EnvironmentTriggeringResult
{
    private static final Logger log = Logger.getLogger(CustomEnvironmentTriggeringResultImpl.class);

    private final ErrorCollection errorCollection;
    private final DeploymentContext deploymentContext;

    /**
     * Starts with an empty error collection and no context, so getDeploymentResultId and
     * getDeploymentContext both return null.
     */
    public CustomEnvironmentTriggeringResultImpl()
    {
        this(new SimpleErrorCollection(), null);
    }

    public CustomEnvironmentTriggeringResultImpl(@NotNull ErrorCollection errorCollection, @Nullable DeploymentContext deploymentContext)
    {
        this.errorCollection = errorCollection;
        this.deploymentContext = deploymentContext;
    }

    @NotNull
    @Override
    public ErrorCollection getErrors()
    {
        return errorCollection;
    }

    @Nullable
    @Override
    public PlanResultKey getPlanResultKey()
    {
        // A deployment result has no plan result key, so every call throws instead of returning
        // null.
        throw new UnsupportedOperationException("Requested plan result key from the result of Deployment execution request");
    }

    @Nullable
    @Override
    public Long getDeploymentResultId()
    {
        // A null context gives a null id rather than a NullPointerException.
        return deploymentContext != null ? deploymentContext.getDeploymentResultId() : null;
    }

    @Nullable
    @Override
    public DeploymentContext getDeploymentContext()
    {
        return deploymentContext;
    }
}
