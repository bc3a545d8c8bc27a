// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.versions;

/**
 * A release of a deployment project.
 */
public class DeploymentVersion
{
    private final long id;
    private final String name;

    public DeploymentVersion(long id, String name)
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
}
