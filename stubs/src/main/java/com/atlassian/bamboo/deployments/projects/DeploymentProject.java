// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.projects;

import com.atlassian.bamboo.deployments.environments.Environment;

import java.util.ArrayList;
import java.util.List;

public class DeploymentProject
{
    private final long id;
    private final String name;
    private final List<Environment> environments = new ArrayList<>();

    public DeploymentProject(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List<Environment> getEnvironments()
    {
        return environments;
    }
}
