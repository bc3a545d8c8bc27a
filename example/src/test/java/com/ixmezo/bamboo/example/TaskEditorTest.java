/*
 * Checks the task editor through a Browser on a host whose only service is a Bandana manager.
 * Tests save a task form and follow the redirect to its view, and check that an uploaded key
 * replaces a typed one while a blank key on edit keeps the saved one. The two configurator classes
 * are also called directly for their capability requirements. For each task type with a
 * configuration, the create form must offer a control for every field its configurator reads.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bandana.BandanaManagerImpl;
import com.ixmezo.bamboo.ansible.AnsiblePlaybookTaskConfigurator;
import com.ixmezo.bamboo.ansible.AnsibleTaskConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TaskEditorTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and an empty
     * Bandana manager.
     */
    private final Browser browser = new Browser(List.of(new BandanaManagerImpl()));

    /**
     * The field initializer calls a constructor that throws a checked exception, which requires
     * every constructor to declare it.
     */
    public TaskEditorTest() throws Exception
    {
    }

    @After
    public void stop() throws Exception
    {
        browser.host.stop();
    }

    @Test
    public void savedFormShowsTheTypedValuesInItsView() throws Exception
    {
        // Each typed value must appear as the whole text of an element, between > and <.
        String view = browser.follow(browser.post("/task/save?type=ansiblePlaybook", Map.of("playbook", "deploy.yml", "inventory", "inventories/qa", "hosts", "web1", "tags", "nginx", "sshkey", "TYPED KEY"))).body();

        for (String typed : List.of("deploy.yml", "inventories/qa", "web1", "nginx", "TYPED KEY"))
            assertTrue(typed, view.contains(">" + typed + "<"));
    }

    @Test
    public void uploadedKeyWinsOverTypedOne() throws Exception
    {
        String view = browser.follow(browser.postWithFile("/task/save?type=ansiblePlaybook", Map.of("sshkey", "TYPED KEY"), "private_key", "UPLOADED KEY")).body();

        assertTrue(view.contains("UPLOADED KEY"));
        assertFalse(view.contains("TYPED KEY"));
    }

    @Test
    public void blankKeyOnEditKeepsTheSavedOne() throws Exception
    {
        browser.post("/task/save?type=ansiblePlaybook", Map.of("playbook", "deploy.yml", "sshkey", "SAVED KEY"));
        // The task saved first is edited as id 1, and its edit form does not put the saved key
        // back into the page.
        assertFalse(browser.get("/task/edit?id=1").body().contains("SAVED KEY"));

        // An empty sshkey keeps the key saved before, while playbook is replaced by other.yml.
        String view = browser.follow(browser.post("/task/save?id=1", Map.of("playbook", "other.yml", "sshkey", ""))).body();

        assertTrue(view.contains(">other.yml<"));
        assertTrue(view.contains("SAVED KEY"));
    }

    @Test
    public void eachConfiguratorRequiresItsOwnCapability()
    {
        TaskDefinition definition = new TaskDefinition(Map.of());
        assertEquals("system.builder.ansible-playbook.ansible-playbook", keyOf(new AnsiblePlaybookTaskConfigurator().calculateRequirements(definition)));
        assertEquals("system.builder.ansible.ansible", keyOf(new AnsibleTaskConfigurator().calculateRequirements(definition)));
    }

    private static String keyOf(Set<Requirement> requirements)
    {
        // Exactly one requirement is expected, and its key is returned.
        assertEquals(1, requirements.size());
        return requirements.iterator().next().getKey();
    }

    @Test
    public void editTemplateHasAControlForEveryFieldTheConfiguratorReads() throws Exception
    {
        for (Element type : browser.host.modules("taskType"))
        {
            // Task types without a configuration element have no fields to check.
            if (WebHost.child(type, "configuration") == null)
                continue;
            Set<String> read = new HashSet<>();
            // Records each field name read through getString, or through get on the files map, and
            // returns null for all of them, so the configurator sees a form with nothing filled
            // in.
            ActionParametersMap recording = new ActionParametersMap(Map.of(), new HashMap<>()
            {
                @Override
                public File get(Object name)
                {
                    read.add((String) name);
                    return null;
                }
            })
            {
                @Override
                public String getString(String name)
                {
                    read.add(name);
                    return null;
                }
            };
            ((AbstractTaskConfigurator) browser.host.create(WebHost.child(type, "configuration").getAttribute("class"))).generateTaskConfigMap(recording, null);
            String form = browser.get("/task/create?type=" + type.getAttribute("key")).body();

            // More than five names guards against a recording that caught too few reads.
            assertTrue(read.size() > 5);
            for (String field : read)
                assertTrue(type.getAttribute("key") + " " + field, form.contains("name=\"" + field + "\""));
        }
    }
}
