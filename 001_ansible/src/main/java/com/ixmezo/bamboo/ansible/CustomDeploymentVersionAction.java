/*
 * Backs the page where a user picks a version and fills in deployment variables for one
 * environment of one deployment project. The request sets projectId and environmentId, and the
 * getters then supply the project's versions, its latest version name, the environment's recent
 * deployment results and the Ansible variables defined for that environment. getVariables filters
 * those variables by a name regex kept in global Bandana settings. getTemplate describes how each
 * variable is shown: checkboxes of the hosts or tags saved for the environment, an extra-vars
 * field filled from a global setting, or fixed select choices. Ids left at 0 count as not chosen
 * and make the version and variable getters return empty lists.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.execution.service.DeploymentExecutionService;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringActionFactory;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.deployments.versions.service.DeploymentVersionService;
import com.atlassian.bamboo.plan.trigger.TriggerManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A Bamboo Web Action class that extends BambooActionSupport
 */
@Scanned
public class CustomDeploymentVersionAction extends BambooActionSupport {
    private final DeploymentResultService deploymentResultService;
    private final EnvironmentService environmentService;
    private final DeploymentVersionService deploymentVersionService;
    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final EnvironmentTriggeringActionFactory triggeringActionFactory;
    private final DeploymentExecutionService deploymentExecutionService;
    /**
     * Shared singleton that holds the Ansible variable definitions for each deployment
     * environment.
     */
    private final AnsibleVariableDefinitionManager variableDefinitionManager = AnsibleVariableDefinitionManager.getInstance();
    private final TriggerManager triggerManager;
    private final BandanaManager bandanaManager;
    private List<Environment> deploymentEnvironmentList = new ArrayList<>();
    private List<DeploymentProject> deploymentProjectList = new ArrayList<>();
    private List<String> deploymentVersionList = new ArrayList<>();
    private final static Logger log = Logger.getLogger(CustomDeploymentVersionAction.class);
    private List<DeploymentObject> deploymentObjects = new ArrayList<>();
    private String projectName = "";
    private String environmentName = "";
    /**
     * 0 means not chosen; getVersions, getLatestVersion and getVariables return nothing until a
     * positive id is set.
     */
    private Long projectId = 0l, environmentId = 0l;
    /**
     * Joins several chosen values for checkbox and select variables; EXTRA_VARS uses a space
     * instead.
     */
    private String separator =",";
    /**
     * Caps how many past deployment results getHistoryItems fetches.
     */
    private int maxResults = 50;

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    private Long versionId = 0l;

    @Autowired
    public CustomDeploymentVersionAction(@ComponentImport TriggerManager triggerManager, @ComponentImport DeploymentExecutionService deploymentExecutionService, @ComponentImport EnvironmentService environmentService, @ComponentImport DeploymentVersionService deploymentVersionService, @ComponentImport BambooAuthenticationContext bambooAuthenticationContext, @ComponentImport DeploymentResultService deploymentResultService, @ComponentImport EnvironmentTriggeringActionFactory triggeringActionFactory, @ComponentImport BandanaManager bandanaManager) {
        this.deploymentExecutionService = deploymentExecutionService;
        this.environmentService = environmentService;
        this.deploymentVersionService = deploymentVersionService;
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.deploymentResultService = deploymentResultService;
        this.triggeringActionFactory = triggeringActionFactory;
        this.triggerManager = triggerManager;
        this.bandanaManager = bandanaManager;
    }

    public String getValueAsString(String key){
        Object o = bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if(o == null)
            return "";
        return (String)o;
    }

    /**
     * Chooses a variable's input type and choices by its name, ignoring case. The checks are
     * separate ifs, but the names all differ, so at most one applies; any other name gets a
     * VariableElement with nothing set here.
     */
    public VariableElement getTemplate(String s){
        VariableElement element = new VariableElement();
        if(s.equalsIgnoreCase("ANSIBLE_HOSTS")) {
            element.setType("checkbox");
            element.setSeparator(separator);
            ArrayList<String> values = new ArrayList<>();
            // Saved hosts are keyed per environment, so environmentId must be set first; with the
            // default 0 the key ends in ".0". The value is cast to HashSet, so any other stored
            // type throws ClassCastException, and nothing saved leaves the list empty.
            HashSet<String> savedValues = (HashSet<String>) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.hosts." + environmentId);
            if (savedValues != null)
                values.addAll(savedValues);
            // Sorting gives a stable order despite the set's own iteration order, e.g. {web2, db1,
            // web1} becomes [db1, web1, web2].
            values.sort(Comparator.naturalOrder());
            element.setValues(values);
        }
        if(s.equalsIgnoreCase("ANSIBLE_TAGS")) {
            element.setType("checkbox");
            element.setSeparator(separator);
            ArrayList<String> values = new ArrayList<>();
            // Same lookup as for hosts, but under the per-environment tags key.
            HashSet<String> savedValues = (HashSet<String>) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.tags." + environmentId);
            if (savedValues != null)
                values.addAll(savedValues);
            values.sort(Comparator.naturalOrder());
            element.setValues(values);
        }
        if(s.equalsIgnoreCase("EXTRA_VARS")) {
            element.setType("extravars");
            element.setSeparator(" ");
            ArrayList<String> values = new ArrayList<>();
            // Choices come from one global comma-separated setting, shared by all environments,
            // e.g. "a=1,b=2" gives [a=1, b=2]; the parts are not trimmed.
            for(String str : getValueAsString("com.ixmezo.ansible.environment.extravars").split(",")){
                values.add(str);
            }
            element.setValues(values);
        }
        if(s.equalsIgnoreCase("ANSIBLE_DEBUG")) {
            element.setType("select");
            element.setSeparator(separator);
            ArrayList<String> values = new ArrayList<>();
            // Ansible verbosity flags, from least to most output.
            values.add("-v");
            values.add("-vv");
            values.add("-vvv");
            values.add("-vvvv");
            element.setValues(values);
        }
        if(s.equalsIgnoreCase("AUTO_UPDATE_HOSTS_AND_TAGS")) {
            element.setType("select");
            element.setSeparator(separator);
            ArrayList<String> values = new ArrayList<>();
            // "Yes" is listed first here, while SKIP_DEPLOYMENT lists "No" first.
            values.add("Yes");
            values.add("No");
            element.setValues(values);
        }
        if(s.equalsIgnoreCase("SKIP_DEPLOYMENT")) {
            element.setType("select");
            element.setSeparator(separator);
            ArrayList<String> values = new ArrayList<>();
            values.add("No");
            values.add("Yes");
            element.setValues(values);
        }
        // Logged at info level on every call, whether or not a name matched.
        log.info("Found cache " + s);
        return element;
    }

    /**
     * A blank mask shows every variable; otherwise the whole name must match it, e.g. mask
     * "ANSIBLE_.*" shows ANSIBLE_HOSTS but hides EXTRA_VARS.
     */
    public boolean shouldDisplay(String s){
       Object o = getValueAsString("com.ixmezo.ansible.deploy.mask");
        log.info("shouldDisplay " + s);
       if(o == null || o.toString().trim().length() <= 0)
           return true;
       if(o.toString().trim().length() == 0)
           return true;
       return s.matches(o.toString());
    }

    public List<AnsibleVariableDefinition> getVariables(){
        // Without a chosen environment this returns an empty list instead of asking the manager;
        // otherwise each call builds a new list holding only the variables that shouldDisplay lets
        // through.
        if(environmentId > 0){
            ArrayList<AnsibleVariableDefinition> arr = new ArrayList<>();
            for(AnsibleVariableDefinition v : AnsibleVariableDefinitionManager.getInstance().getDeploymentEnvironmentVariables(environmentId)){
                if(shouldDisplay(v.getKey()))
                    arr.add(v);

            }
            log.info("getVariables " + arr.toString());
            return arr;
        }
        return new ArrayList<AnsibleVariableDefinition>();
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public List<DeploymentVersion> getVersions(){
        // Asks the version service for this project's versions, passing an empty name.
        if(projectId > 0)
            return deploymentVersionService.searchVersionsByName(projectId, "");
        return new ArrayList<DeploymentVersion>();
    }

    public List<DeploymentResult> getHistoryItems(){
        // Offset 0 and at most maxResults (50) entries; environmentId is passed even while it is
        // still 0.
        return deploymentResultService.getDeploymentResultsForEnvironment(environmentId, 0, maxResults);
    }

    public String getLatestVersion(){
        // A project without any version yet has no latest version.
        DeploymentVersion latest = projectId > 0 ? deploymentVersionService.getLatestVersionForProject(projectId) : null;
        // Falls back to "unknown" both when no project is chosen and when the service returns no
        // version.
        if(latest != null)
        return latest.getName();
        return "unknown";
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEnvironmentName() {
        // Prefers the stored environment's current name and falls back to the name set from the
        // request when the lookup returns null.
        Environment environment = environmentService.getEnvironment(environmentId);
        return environment != null ? environment.getName() : environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }


    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(Long environmentId) {
        this.environmentId = environmentId;
    }


    /**
     * Returns "success" without work; the page data is pulled afterwards through the getters.
     */
    public String doDefault() throws Exception {
        return "success";
    }

    /**
     * Also returns "success" without work, like doDefault.
     */
    public String doExecute() throws Exception {
        return "success";
    }

    @Override
    public String toString() {
        // Unlike the lists and ids, two of the injected services are printed here as well.
        return "CustomDeploymentVersionAction{" +
                " deploymentResultService=" + deploymentResultService +
                ", environmentService=" + environmentService +
                ", deploymentEnvironmentList=" + deploymentEnvironmentList +
                ", deploymentProjectList=" + deploymentProjectList +
                ", deploymentVersionList=" + deploymentVersionList +
                ", deploymentObjects=" + deploymentObjects +
                ", projectName=" + projectName +
                ", environmentName=" + environmentName +
                ", projectId=" + projectId +
                ", environmentId=" + environmentId +
                '}';
    }
}
