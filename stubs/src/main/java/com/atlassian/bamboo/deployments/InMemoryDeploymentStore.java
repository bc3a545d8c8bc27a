// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.deployments;

import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.service.DeploymentExecutionService;
import com.atlassian.bamboo.deployments.execution.triggering.DeploymentDoesNotSatisfyPrerequisitesException;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringAction;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringResult;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.deployments.versions.service.DeploymentVersionService;
import com.atlassian.bamboo.plan.ExecutionRequestResult;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;
import com.atlassian.bamboo.variable.VariableContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds deployment projects, their environments and versions, and the deployments made, in memory.
 * There are no agents here: a deployment started by execute is recorded as its result at once,
 * and only the deployments the host marks as running keep an environment busy.
 */
public class InMemoryDeploymentStore implements DeploymentProjectService, EnvironmentService, DeploymentVersionService, DeploymentResultService, DeploymentExecutionService
{
    private final List<DeploymentProject> projects = new ArrayList<>();
    private final Map<Long, Environment> environments = new HashMap<>();
    private final Map<Long, DeploymentVersion> versions = new HashMap<>();
    private final Map<Long, Long> projectOfEnvironment = new HashMap<>();
    private final Map<Long, Long> projectOfVersion = new HashMap<>();
    private final Map<Long, List<DeploymentResult>> results = new HashMap<>();
    private final Set<Long> running = new HashSet<>();
    private long lastResultId;

    public synchronized void addProject(DeploymentProject project)
    {
        projects.add(project);
    }

    public synchronized void addEnvironment(long projectId, Environment environment)
    {
        projects.stream().filter(project -> project.getId() == projectId).findFirst().orElseThrow().getEnvironments().add(environment);
        environments.put(environment.getId(), environment);
        projectOfEnvironment.put(environment.getId(), projectId);
    }

    public synchronized void addVersion(long projectId, DeploymentVersion version)
    {
        versions.put(version.getId(), version);
        projectOfVersion.put(version.getId(), projectId);
    }

    /**
     * Marks a deployment of the environment as running.
     */
    public synchronized void startDeployment(long environmentId)
    {
        running.add(environmentId);
    }

    public synchronized List<DeploymentProject> getAllDeploymentProjects()
    {
        return new ArrayList<>(projects);
    }

    public synchronized Environment getEnvironment(long environmentId)
    {
        return environments.get(environmentId);
    }

    public synchronized List<DeploymentVersion> searchVersionsByName(long deploymentProjectId, String name)
    {
        return versions.values().stream().filter(version -> projectOfVersion.get(version.getId()) == deploymentProjectId && version.getName().contains(name))
                .sorted(Comparator.comparingLong(DeploymentVersion::getId).reversed()).collect(Collectors.toList());
    }

    /**
     * The project's newest version, the one with the highest id; null when it has none.
     */
    public synchronized DeploymentVersion getLatestVersionForProject(long deploymentProjectId)
    {
        return searchVersionsByName(deploymentProjectId, "").stream().findFirst().orElse(null);
    }

    public synchronized DeploymentVersion getDeploymentVersion(long versionId)
    {
        return versions.get(versionId);
    }

    public synchronized DeploymentResult getLatestDeploymentResultForEnvironment(long environmentId)
    {
        return results.getOrDefault(environmentId, List.of()).stream().findFirst().orElse(null);
    }

    public synchronized List<DeploymentResult> getDeploymentResultsForEnvironment(long environmentId, int firstResult, int maxResults)
    {
        return results.getOrDefault(environmentId, List.of()).stream().skip(firstResult).limit(maxResults).collect(Collectors.toList());
    }

    public synchronized boolean isEnvironmentBeingDeployedTo(long environmentId)
    {
        return running.contains(environmentId);
    }

    /**
     * A new result id and empty variables, for a version of the environment's own project.
     */
    public synchronized DeploymentContext prepareDeploymentContext(Environment environment, DeploymentVersion version, TriggerReason triggerReason) throws DeploymentDoesNotSatisfyPrerequisitesException
    {
        if (version == null || !projectOfEnvironment.get(environment.getId()).equals(projectOfVersion.get(version.getId())))
            throw new DeploymentDoesNotSatisfyPrerequisitesException("The version is not one of the environment's project");
        return new DeploymentContext(++lastResultId, version, triggerReason, new VariableContext(Map.of()));
    }

    /**
     * Has the action create the deployment's context and records the deployment as the
     * environment's newest result, with the context's result variables.
     */
    public ExecutionRequestResult execute(Environment environment, EnvironmentTriggeringAction action)
    {
        EnvironmentTriggeringResult result = action.createDeploymentContext();
        DeploymentContext context = result.getDeploymentContext();
        synchronized (this)
        {
            // Unlike Bamboo, which queues the deployment for an agent and only later stores its
            // result, this stub stores the finished result at once and never adds the environment
            // to running, so isEnvironmentBeingDeployedTo stays false after execute.
            results.computeIfAbsent(environment.getId(), id -> new ArrayList<>()).add(0, new DeploymentResult(context.getDeploymentResultId(), context.getDeploymentVersion(), context.getTriggerReason(), context.getVariableContext().getResultVariables()));
        }
        return result;
    }
}
