/*
 * Drives the custom deployments screens and the deployment servlet through a Browser over the
 * services Main.webServices builds from deployments.properties. One Bandana manager is shared, so
 * a test can store settings before requesting a page. A signed-in user, or none, is put in front
 * of those services as the authentication context, and each test picks its licence manager. After
 * a request the test reads the InMemoryDeploymentStore found among the services to check what was
 * or was not deployed. Each test must call start first, and the After method stops the host left
 * running.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.deployments.InMemoryDeploymentStore;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.user.BambooAuthenticationContextImpl;
import com.atlassian.bandana.BandanaManagerImpl;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CustomDeploymentsTest
{
    private final BandanaManagerImpl bandana = new BandanaManagerImpl();
    private List<Object> services;
    private Browser browser;

    /**
     * The web host with the sample data file's deployments; signedIn names the user, or nobody.
     */
    private void start(PluginLicenseManager licenseManager, String signedIn) throws Exception
    {
        // Copied into an ArrayList so the authentication context can be inserted at index 0; start
        // replaces services and browser, so a second call must come after stopping the first host.
        services = new ArrayList<>(Main.webServices("deployments.properties", bandana, licenseManager));
        services.add(0, new BambooAuthenticationContextImpl(signedIn));
        browser = new Browser(services);
    }

    @After
    public void stop() throws Exception
    {
        browser.host.stop();
    }

    private InMemoryDeploymentStore store()
    {
        // Returns the first service that is an InMemoryDeploymentStore; orElseThrow throws if the
        // list holds none.
        return (InMemoryDeploymentStore) services.stream().filter(InMemoryDeploymentStore.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    public void listShowsTheEnvironmentsOfAllProjectsThatMatchTheFilter() throws Exception
    {
        start(GlobalSettingsTest.LICENSED, "admin");
        // Stored after start on the shared Bandana manager, so the regular expression Prod.*
        // applies to the listing request that follows.
        bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.ansible.environment.filter", "Prod.*");

        String list = browser.post("/custom/deployments/customDeployments.action", Map.of("selectedProject", "All Projects")).body();

        assertTrue(list.contains("<td>Web shop</td><td>Production</td>"));
        assertTrue(list.contains("<td>Billing</td><td>Production</td>"));
        assertFalse(list.contains("Staging"));
        // The link's ampersand appears HTML-escaped as &amp; in the page.
        assertTrue(list.contains("customDeploymentVersion.action?projectId=1&amp;environmentId=12"));
    }

    @Test
    public void versionScreenOffersSavedHostsAndTagsSortedAndHidesMaskedVariables() throws Exception
    {
        start(new PluginLicenseManagerImpl(), "admin");
        // Set.of has no fixed iteration order, so finding web1 before web2 and app before nginx
        // below shows the screen sorts the saved values.
        bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.hosts.11", new HashSet<>(Set.of("web2", "web1")));
        bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.tags.11", new HashSet<>(Set.of("nginx", "app")));
        bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.ansible.deploy.mask", "ANSIBLE_(HOSTS|TAGS)");

        String screen = browser.get("/custom/deployments/customDeploymentVersion.action?projectId=1&environmentId=11").body();

        assertTrue(screen.contains("Deploy to Staging"));
        assertTrue(screen.contains("Latest version: release-1.1"));
        int web1 = screen.indexOf("data-variable=\"variable_ANSIBLE_HOSTS\" value=\"web1\"");
        // Requiring the first index above zero also fails the check when that value is missing,
        // since indexOf then returns -1.
        assertTrue(web1 > 0 && web1 < screen.indexOf("data-variable=\"variable_ANSIBLE_HOSTS\" value=\"web2\""));
        int app = screen.indexOf("type=\"checkbox\" data-variable=\"variable_ANSIBLE_TAGS\" value=\"app\"");
        assertTrue(app > 0 && app < screen.indexOf("data-variable=\"variable_ANSIBLE_TAGS\" value=\"nginx\""));
        // With the mask ANSIBLE_(HOSTS|TAGS) stored, the HOSTS and TAGS controls appear while
        // EXTRA_VARS and SKIP_DEPLOYMENT have none.
        assertFalse(screen.contains("variable_EXTRA_VARS"));
        assertFalse(screen.contains("variable_SKIP_DEPLOYMENT"));

        store().addProject(new DeploymentProject(3, "New service"));
        store().addEnvironment(3, new Environment(31, "Dev", new Environment.Operations(true, true, true)));
        // Project 3 is added straight to the store after start, and its environment 31 has no
        // version deployed, so the screen reports unknown.
        assertTrue(browser.get("/custom/deployments/customDeploymentVersion.action?projectId=3&environmentId=31").body().contains("Latest version: unknown"));
    }

    private HttpResponse<String> deploy(long environmentId, long versionId) throws Exception
    {
        // Every deploy posts the same two variables, so only the environment and version ids vary
        // between calls.
        return browser.post("/plugins/servlet/customdeployment", Map.of("environmentId", "" + environmentId, "versionId", "" + versionId, "variable_ANSIBLE_HOSTS", "web1,web2", "variable_SKIP_DEPLOYMENT", "No"));
    }

    @Test
    public void postDeploysTheVersionWithItsVariablesAndRedirectsToTheResult() throws Exception
    {
        start(GlobalSettingsTest.LICENSED, "admin");

        HttpResponse<String> response = deploy(11, 102);

        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith("/deploy/viewDeploymentResult.action?deploymentResultId=1"));
        assertEquals("release-1.1", store().getLatestDeploymentResultForEnvironment(11).getDeploymentVersion().getName());
        // Deploying version 102 to environment 11 stores release-1.1 with
        // custom_deployment_environment_id=11, ANSIBLE_HOSTS=web1,web2 and SKIP_DEPLOYMENT=No, the
        // posted names without their variable_ prefix.
        assertEquals(Map.of("custom_deployment_environment_id", "11", "ANSIBLE_HOSTS", "web1,web2", "SKIP_DEPLOYMENT", "No"), store().getLatestDeploymentResultForEnvironment(11).getVariables());
    }

    @Test
    public void linkToTheServletDoesNotDeploy() throws Exception
    {
        start(GlobalSettingsTest.LICENSED, "admin");

        // A GET to the servlet is answered 405, and the null check below shows no deployment
        // result was stored.
        assertEquals(405, browser.get("/plugins/servlet/customdeployment?environmentId=11&versionId=102").statusCode());
        assertEquals(null, store().getLatestDeploymentResultForEnvironment(11));
    }

    @Test
    public void servletRefusesWithoutSignInOrLicence() throws Exception
    {
        start(GlobalSettingsTest.LICENSED, null);
        HttpResponse<String> anonymous = deploy(11, 102);
        assertEquals(302, anonymous.statusCode());
        // Without a signed-in user the servlet redirects to the login page with a destination that
        // begins with http.
        assertTrue(anonymous.headers().firstValue("Location").orElseThrow().contains("/userlogin.action?destination=http"));
        // Stopped here because the next start replaces browser, and the After method stops only
        // the second host.
        browser.host.stop();

        start(new PluginLicenseManagerImpl(), "admin");
        // With the licence manager from its default constructor the servlet answers with this
        // message as the whole body and stores nothing.
        assertEquals("Your license for Custom Deployments is invalid or expired !", deploy(11, 102).body());
        assertEquals(null, store().getLatestDeploymentResultForEnvironment(11));
    }

    @Test
    public void servletRefusesBusyOrForbiddenEnvironmentsAndSendsUnreadyOnesToTheEnvironment() throws Exception
    {
        start(GlobalSettingsTest.LICENSED, "admin");

        // Environment 13 is answered 503 and environment 21 with version 201 is answered 403,
        // while environment 22 is redirected to its own environment page without any result being
        // recorded.
        assertEquals(503, deploy(13, 102).statusCode());
        assertEquals(403, deploy(21, 201).statusCode());
        HttpResponse<String> unready = deploy(22, 201);
        assertEquals(302, unready.statusCode());
        assertTrue(unready.headers().firstValue("Location").orElseThrow().endsWith("/deploy/viewEnvironment.action?id=22"));
        assertEquals(null, store().getLatestDeploymentResultForEnvironment(22));
    }
}
