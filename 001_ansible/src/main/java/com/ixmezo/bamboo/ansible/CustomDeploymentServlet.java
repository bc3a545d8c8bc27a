/*
 * Starts a Bamboo deployment of a chosen version to a chosen environment from a form POST,
 * carrying user-entered variables with it. doPost checks, in order, that a user is logged in, that
 * the plugin license is valid, that the environment is not already being deployed to, and that the
 * user may execute on it. When login fails it redirects to the login page with a return address
 * built by getUri. Only after those checks does it pass a CustomEnvironmentTriggeringAction to the
 * deployment execution service. The browser is then redirected to the new deployment result, or to
 * the environment page when no result is created; doPost keeps its per-request data in local
 * variables.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.environments.service.EnvironmentService;
import com.atlassian.bamboo.deployments.execution.service.DeploymentExecutionService;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringAction;
import com.atlassian.bamboo.deployments.execution.triggering.EnvironmentTriggeringActionFactory;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.results.service.DeploymentResultService;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.deployments.versions.service.DeploymentVersionService;
import com.atlassian.bamboo.plan.ExecutionRequestResult;
import com.atlassian.bamboo.plan.trigger.TriggerManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.ixmezo.bamboo.ansible.conditions.ConditionEvaluator;
import com.ixmezo.bamboo.ansible.conditions.ConditionType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CustomDeploymentServlet extends HttpServlet
{
    private final DeploymentResultService deploymentResultService;
    private final EnvironmentService environmentService;
    private final DeploymentVersionService deploymentVersionService;
    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final EnvironmentTriggeringActionFactory triggeringActionFactory;
    private final DeploymentExecutionService deploymentExecutionService;
    private final VariableDefinitionManager variableDefinitionManager;
    private final TriggerManager triggerManager;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final PluginLicenseManager licenseManager;
    private final BandanaManager bandanaManager;
    private List<Environment> deploymentEnvironmentList = new ArrayList<>();
    private List<DeploymentProject> deploymentProjectList = new ArrayList<>();
    private List<String> deploymentVersionList= new ArrayList<>();
    private List<DeploymentObject> deploymentObjects = new ArrayList<>();
    private String projectName = "";
    private String environmentName = "";
    private Long projectId = 0l, environmentId = 0l, versionId=0l;

    @Autowired
    public CustomDeploymentServlet(@ComponentImport BandanaManager bandanaManager, @ComponentImport TriggerManager triggerManager, @ComponentImport DeploymentExecutionService deploymentExecutionService, @ComponentImport EnvironmentService environmentService, @ComponentImport DeploymentVersionService deploymentVersionService, @ComponentImport BambooAuthenticationContext bambooAuthenticationContext, @ComponentImport DeploymentResultService deploymentResultService, @ComponentImport VariableDefinitionManager variableDefinitionManager,@ComponentImport EnvironmentTriggeringActionFactory triggeringActionFactory, @ComponentImport UserManager userManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport PluginLicenseManager licenseManager) {
        this.deploymentExecutionService = deploymentExecutionService;
        this.environmentService = environmentService;
        this.bandanaManager = bandanaManager;
        this.variableDefinitionManager = variableDefinitionManager;
        this.deploymentVersionService = deploymentVersionService;
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.deploymentResultService = deploymentResultService;
        this.triggeringActionFactory = triggeringActionFactory;
        this.triggerManager = triggerManager;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.licenseManager = licenseManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Boolean form of the same license check doPost makes, built with a new evaluator on each
     * call.
     */
    public boolean getLicense(){
        ConditionEvaluator eval = new ConditionEvaluator(licenseManager);
        if (!eval.evaluate(ConditionType.LICENSED))
            return false;
        return true;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // SAL user name of the caller; null means nobody is logged in.
        String username = getUserManager().getRemoteUsername(request);
        HashMap<String, String> variables = new HashMap<>();
        // Bamboo user the deployment is triggered as; it is read before the login check but used
        // only after it passes.
        User user = bambooAuthenticationContext.getUser();
        if (username == null)
        {
            redirectToLogin(request, response);
            // Return is needed so nothing further is written after the redirect.
            return;
        }
        ConditionEvaluator eval = new ConditionEvaluator(licenseManager);
        // A license failure answers with a plain HTML message under the default status rather than
        // an error code.
        if (!eval.evaluate(ConditionType.LICENSED)){
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().append("Your license for Custom Deployments is invalid or expired !");
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        // The environment id is also handed to the deployment as the variable
        // custom_deployment_environment_id, as the raw request text before parsing.
        variables.put("custom_deployment_environment_id",request.getParameter("environmentId"));
        // Each parameter starting with "variable_" becomes a variable with that prefix stripped,
        // e.g. variable_ANSIBLE_TAGS=web gives ANSIBLE_TAGS -> web. getParameter keeps only the
        // first value of a repeated parameter, and a parameter named
        // variable_custom_deployment_environment_id would replace the entry put just above.
        for(String s : request.getParameterMap().keySet()){
            if(s.startsWith("variable_"))
            variables.put(s.substring("variable_".length()), request.getParameter(s));
        }
        try{
            // A missing or non-numeric id makes parseLong throw, which the catch below turns into
            // a 400; if the service returns null, the first call on env throws and ends there too.
            Environment env = environmentService.getEnvironment(Long.parseLong(request.getParameter("environmentId")));
            DeploymentVersion version = deploymentVersionService.getDeploymentVersion(Long.parseLong(request.getParameter("versionId")));

            // Built from the environment, version, user and collected variables before the checks,
            // but used only when execute is reached.
            EnvironmentTriggeringAction environmentTriggeringAction = new CustomEnvironmentTriggeringAction(deploymentExecutionService, triggerManager, env, version, user, variables);
            // An environment already being deployed to answers 503 instead of starting a second
            // deployment.
            if (deploymentExecutionService.isEnvironmentBeingDeployedTo(env.getId())) {
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().append("The environment is busy and cannot be deployed.");
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The environment is busy and cannot be deployed.");
                return;
            }else if(!env.getOperations().isAllowedToExecute()){
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().append("You don't have the required permissions to deploy");
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "You don't have the required permissions to deploy");
                return;
            } else if (!deploymentExecutionService.isEnvironmentBeingDeployedTo(env.getId()) && env.getOperations().isAllowedToExecute()) {
                // isCanExecute is a further gate; when it is false nothing runs and the user is
                // sent to the environment page.
                if(env.getOperations().isCanExecute()){
                ExecutionRequestResult executionRequestResult = deploymentExecutionService.execute(env, environmentTriggeringAction);
                // A null result id means no deployment result was created, so the environment page
                // is shown instead of a result page.
                if (executionRequestResult.getDeploymentResultId() != null) {
                    sendDeployRedirect(request, response, executionRequestResult.getDeploymentResultId().longValue());
                } else {
                    sendEnvironmentRedirect(request, response, env.getId());
                }
                }else{
                    sendEnvironmentRedirect(request, response, env.getId());
                }


            }
            else {
                sendEnvironmentRedirect(request, response, env.getId());
            }
        }catch (Exception ex){
            // Any exception in the block, parse failures included, answers 400 with one generic
            // message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The deployment could not be started.");
            return;
        }
    }
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // A deployment changes state, so it is only started by the form's POST: a link or image
        // that loads this URL must not deploy. GET answers 405, as HttpServlet does.
        super.doGet(request,response);
    }


    /**
     * Sends the user to Bamboo's login page with the current request's URI as the place to return
     * to after login.
     */
    public void redirectToLogin(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Both redirect paths are built on the context path, so they keep working when Bamboo runs
     * under a sub-path.
     */
    public void sendDeployRedirect(HttpServletRequest request, HttpServletResponse resp, long id) throws IOException {
        resp.sendRedirect(request.getContextPath() + "/deploy/viewDeploymentResult.action?deploymentResultId=" + id);
    }

    public void sendEnvironmentRedirect(HttpServletRequest request, HttpServletResponse resp, long id) throws IOException {
        resp.sendRedirect(request.getContextPath() + "/deploy/viewEnvironment.action?id=" + id);
    }


    /**
     * Rebuilds the full request URL, adding "?" and the query string only when one exists;
     * URI.create throws IllegalArgumentException if the result is not valid URI syntax.
     */
    public URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }


    /**
     * Always returns a single comma.
     */
    public String getLists(){
        return ",";
    }

    /**
     * Returns "" for an absent key; a stored value that is not a String makes the cast throw
     * ClassCastException.
     */
    public String getValueAsString(String key){
        Object o = bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if(o == null)
            return "";
        return (String)o;
    }
}
