/*
 * Builds a Bamboo deployment context for one environment and version, marked as manually triggered
 * by a given user, and puts extra variables into it. The constructor only stores its
 * collaborators, and createDeploymentContext does all the work. It gets a manual trigger reason
 * from the trigger manager and has the execution service prepare the context. It then copies every
 * custom variable into the context's variables and wraps the context in a
 * CustomEnvironmentTriggeringResultImpl. A failed prerequisite check reaches the caller as an
 * unchecked exception, not as an entry in the returned error collection.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.service.DeploymentExecutionService;
import com.atlassian.bamboo.deployments.execution.triggering.DeploymentDoesNotSatisfyPrerequisitesException;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringAction;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringResult;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.plan.trigger.TriggerManager;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CustomEnvironmentTriggeringAction implements EnvironmentTriggeringAction
{
    private static final Logger log = Logger.getLogger (CustomEnvironmentTriggeringAction.class);
    private final DeploymentExecutionService deploymentExecutionService;

    private final Environment                       environment;
    private final DeploymentVersion                 version;
    private final TriggerManager                    triggerManager;
    private final User                              user;
    /**
     * Maps variable names to values that are copied into the prepared context. The constructor
     * takes a raw HashMap, so a non-string key or value only fails, with a ClassCastException,
     * inside the copy loop.
     */
    private HashMap<String, String> customVariables = null;

    public CustomEnvironmentTriggeringAction (DeploymentExecutionService deploymentExecutionService, TriggerManager triggerManager,
                                              Environment environment, DeploymentVersion version, User user, HashMap customVariables)
    {
        this.deploymentExecutionService = deploymentExecutionService;
        this.environment = environment;
        this.version = version;
        this.triggerManager = triggerManager;
        this.user = user;
        this.customVariables = customVariables;
    }

    @NotNull
    @Override
    public EnvironmentTriggeringResult createDeploymentContext ()
    {
        final ErrorCollection errorCollection = new SimpleErrorCollection ();
        // Records the deployment as manually triggered, with the user's name stored under the
        // ManualBuildTriggerReason.userName key.
        TriggerReason triggerReason = triggerManager.getTriggerReason ("com.atlassian.bamboo.plugin.system.triggerReason:ManualBuildTriggerReason",
                                                                       ImmutableMap.of ("ManualBuildTriggerReason.userName", this.user.getName ()));
        DeploymentContext deploymentContext = null;
        try
        {
            deploymentContext = deploymentExecutionService.prepareDeploymentContext (environment, version, triggerReason);
        }
        catch (DeploymentDoesNotSatisfyPrerequisitesException e)
        {
            // The checked exception is rethrown unchecked, so the error collection passed to the
            // result stays empty.
            throw new RuntimeException (e);
        }

        for (String s : customVariables.keySet ())
        {
            // Each entry is written twice under the same name and value, once as a local variable
            // and once as a result variable.
            deploymentContext.getVariableContext ().addLocalVariable (s, customVariables.get (s));
            deploymentContext.getVariableContext ().addResultVariable (s, customVariables.get (s));
        }

        return new CustomEnvironmentTriggeringResultImpl (errorCollection, deploymentContext);
    }
}
