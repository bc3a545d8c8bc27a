/*
 * Supplies a Bamboo web action page with deployment environments grouped by deployment project,
 * each with its latest deployment result and the current user's execute and edit rights.
 * getDeploymentProjects gives the names for a project picker, headed by an "All Projects" entry.
 * The chosen name comes back through setSelectedProject and then drives getDeploymentObjects.
 * Global plugin settings are read from Bandana's global context, including a regex on environment
 * names that limits which environments are listed. getLicensed reports the plugin license state as
 * text.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ixmezo.bamboo.ansible.conditions.ConditionEvaluator;
import com.ixmezo.bamboo.ansible.conditions.ConditionType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
* A Bamboo Web Action class that extends BambooActionSupport
*/
@Scanned
public class CustomDeploymentAction extends BambooActionSupport {
    private final DeploymentProjectService deploymentProjectService;
    private final DeploymentResultService deploymentResultService;
    private final EnvironmentService environmentService;
    private final PluginLicenseManager licenseManager;
    private final BandanaManager bandanaManager;
    private List<Environment> deploymentEnvironmentList = new ArrayList<>();
    private List<DeploymentProject> deploymentProjectList = new ArrayList<>();
    private List<String> deploymentVersionList = new ArrayList<>();
    private List<DeploymentObject> deploymentObjects = new ArrayList<>();

    String environmentName = "";
    String projectName = "";
    String versionName = "";
    /**
     * Until a value is set, getDeploymentObjects matches only a project whose name is empty, since
     * "" is neither a real project name nor the "All Projects" entry.
     */
    String selectedProject = "";

    @Autowired
    public CustomDeploymentAction(@ComponentImport DeploymentProjectService deploymentProjectService, @ComponentImport EnvironmentService environmentService, @ComponentImport DeploymentResultService deploymentResultService, @ComponentImport AdministrationConfigurationAccessor configurationAccessor, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport BandanaManager bandanaManager) {
        this.deploymentProjectService = deploymentProjectService;
        this.deploymentResultService = deploymentResultService;
        this.environmentService = environmentService;
        this.licenseManager = licenseManager;
        this.bandanaManager = bandanaManager;
    }

    /**
     * Returns "" for an absent key so callers need no null check; a stored value that is not a
     * String makes the cast throw ClassCastException.
     */
    public String getValueAsString(String key){
        Object o = bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if(o == null)
            return "";
        return (String)o;
    }

    public String getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(String selectedProject) {
        this.selectedProject = selectedProject;
    }

    /**
     * Builds a new list on each call: the "All Projects" entry first, then each deployment
     * project's name in the order the service returns them. getDeploymentObjects treats "All
     * Projects" as no project filter.
     */
    public List<String> getDeploymentProjects(){
        List<String> projectNames =  new ArrayList<>();
        projectNames.add("All Projects");
        for (DeploymentProject prj : deploymentProjectService.getAllDeploymentProjects()) {
            projectNames.add(prj.getName());
        }
        return projectNames;
    }

    public List<DeploymentObject> getDeploymentObjects() {
        List<DeploymentObject> deploymentObjects =  new ArrayList<>();
        // The environment-name regex is read once per call, so one listing is filtered by a single
        // value even if the setting changes meanwhile.
        String filter = (String)bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.ansible.environment.filter");
        for (DeploymentProject prj : deploymentProjectService.getAllDeploymentProjects()) {
            // Project names are compared exactly; the "All Projects" value lets every project
            // through, and a project really named "All Projects" matches either way.
            if(prj.getName().equals(selectedProject) || selectedProject.equals("All Projects")){
            for (Environment env : prj.getEnvironments()) {
                // A null or blank filter (whitespace only counts as blank) keeps every
                // environment; otherwise String.matches must match the whole name, e.g. filter
                // "prod.*" keeps "prod-eu" but drops "preprod".
                if((filter != null && env.getName().matches(filter)) || filter == null || filter.trim().length() == 0)
                    deploymentObjects.add(new DeploymentObject(prj.getName(), env.getName(), prj.getId(), env.getId(), deploymentResultService.getLatestDeploymentResultForEnvironment(env.getId()), env.getOperations().isAllowedToExecute(), env.getOperations().isCanEdit()));
                }
            }
        }
        return deploymentObjects;
    }


    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        System.out.println(toString());
        this.versionName = versionName;
    }

    /**
     * Returns the "success" result without loading anything; the page's data is pulled later
     * through the getters.
     */
    public String doDefault() throws Exception {
        return "success";
    }

    /**
     * Returns the text "true" or "false" rather than a boolean, and builds a new evaluator each
     * call, so the license is checked again every time.
     */
    public String getLicensed(){
        ConditionEvaluator eval = new ConditionEvaluator(licenseManager);
        if (!eval.evaluate(ConditionType.LICENSED))
            return "false";
        return "true";
    }

    @Override
    public String toString() {
        // Lists the lists and names held by the action but none of the injected services.
        return "CustomDeploymentAction{" +
                "deploymentEnvironmentList=" + deploymentEnvironmentList +
                ", deploymentProjectList=" + deploymentProjectList +
                ", deploymentVersionList=" + deploymentVersionList +
                ", environmentName=" + environmentName +
                ", projectName=" + projectName +
                ", versionName=" + versionName +
                '}';
    }
}
