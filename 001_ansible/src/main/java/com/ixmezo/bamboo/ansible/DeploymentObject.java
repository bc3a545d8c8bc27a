/*
 * Carries one project-environment pairing: the names and ids of both, the latest deployment result
 * and two permission flags, canExecute and canEdit. It is a plain mutable bean with a getter and
 * setter for each field and no other logic.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

public class DeploymentObject
{
    /**
     * These defaults never survive construction, because the only constructor overwrites every
     * field, and any nulls passed in are stored as given.
     */
    private String projectName = "";
    private String environmentName = "";
    private Long projectId = 0L;
    private Long environmentId = 0L;
    private DeploymentResult lastVersion;
    private boolean canEdit;
    /**
     * The two booleans are positional, canExecute before canEdit, so swapping those arguments
     * silently swaps the permissions.
     */
    public DeploymentObject(String projectName, String environmentName, Long projectId, Long environmentId, DeploymentResult lastVersion, boolean canExecute, boolean canEdit)
    {
        this.projectName = projectName;
        this.environmentName = environmentName;
        this.projectId = projectId;
        this.environmentId = environmentId;
        this.canExecute = canExecute;
        this.lastVersion = lastVersion;
        this.canEdit = canEdit;
    }

    public boolean isCanEdit()
    {
        return canEdit;
    }

     public void setCanEdit(boolean canEdit)
     {
         this.canEdit = canEdit;
     }

    public boolean isCanExecute()
    {
        return canExecute;
    }

    public void setCanExecute(boolean canExecute)
    {
        this.canExecute = canExecute;
    }

    /**
     * Declared after the accessors that use it, which Java allows. The constructor sets it along
     * with the other fields.
     */
    private boolean canExecute;


    public DeploymentResult getLastVersion()
    {
        return lastVersion;
    }

    public void setLastVersion(DeploymentResult lastVersion)
    {
        this.lastVersion = lastVersion;
    }

    public String getProjectName()
    {
        return projectName;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    public String getEnvironmentName()
    {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName)
    {
        this.environmentName = environmentName;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(Long projectId)
    {
        this.projectId = projectId;
    }

    public Long getEnvironmentId()
    {
        return environmentId;
    }

    public void setEnvironmentId(Long environmentId)
    {
        this.environmentId = environmentId;
    }

}
