/*
 * Runs AnsibleTask against the real ansible executable: one test pings localhost over a local
 * connection and looks for the reply in the log, the other expects a TaskException when the key
 * file would be written outside the working directory.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.process.EnvironmentVariableAccessorImpl;
import com.atlassian.bamboo.process.ProcessServiceImpl;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AnsibleTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TaskRunner runner = new TaskRunner();

    private final AnsibleTask task = new AnsibleTask(new ProcessServiceImpl(), new EnvironmentVariableAccessorImpl(), new CapabilityContext(TaskRunner.capabilities()));

    @Test
    public void runsAnAdHocModule() throws Exception
    {
        // The ad hoc target localhost goes in the playbook field and the module option -m ping in
        // the hosts field.
        ConfigurationMap configuration = TaskRunner.configure(new AnsibleTaskConfigurator(), Map.of("playbook", "localhost", "inventory", "localhost,", "hosts", "-m ping", "other", "-c local"));

        assertTrue(runner.run(task, folder.getRoot(), configuration, Map.of()).isSuccessful());
        assertTrue(runner.log().contains("\"ping\": \"pong\""));
    }

    @Test
    public void refusesKeyFileOutsideTheWorkingDirectory() throws Exception
    {
        File workingDirectory = folder.newFolder("work");
        // source ".." points one level above work, so escaped.pem would land in the temporary
        // root; the catch checks that no such file appeared there.
        ConfigurationMap configuration = TaskRunner.configure(new AnsibleTaskConfigurator(), Map.of("source", "..", "sshkey", "-----KEY-----", "sshkeyfilename", "escaped.pem"));
        try
        {
            runner.run(task, workingDirectory, configuration, Map.of());
            fail("key written outside the working directory");
        }
        catch (TaskException expected)
        {
            assertFalse(new File(folder.getRoot(), "escaped.pem").exists());
        }
    }
}
