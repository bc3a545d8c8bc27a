/*
 * Runs AnsiblePlaybookTask end to end against a real playbook run on this machine. Each test
 * writes site.yml into a temporary folder, saves the configurator's create form, and executes the
 * task through TaskRunner with chosen variables. Assertions then read the result, the collected
 * log, the custom build data and the Bandana store TaskRunner registered.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.process.EnvironmentVariableAccessorImpl;
import com.atlassian.bamboo.process.ProcessServiceImpl;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnsiblePlaybookTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TaskRunner runner = new TaskRunner();

    /**
     * playbook is only the tasks block and must be indented four spaces to nest under the fixed
     * tasks: header. typed is put into the saved configuration after the configurator has
     * generated it, so those values bypass the configurator.
     */
    private TaskResult run(String playbook, Map<String, String> typed, Map<String, String> variables, CapabilitySet capabilities) throws Exception
    {
        Files.writeString(folder.getRoot().toPath().resolve("site.yml"), "- hosts: all\n  gather_facts: false\n  tasks:\n" + playbook);
        // The inventory "localhost," with a trailing comma is Ansible's inline host list, and -c
        // local runs the play on this machine without SSH.
        ConfigurationMap configuration = TaskRunner.configure(new AnsiblePlaybookTaskConfigurator(), Map.of("playbook", "site.yml", "inventory", "localhost,", "other", "-c local"));
        configuration.putAll(typed);
        AnsiblePlaybookTask task = new AnsiblePlaybookTask(new ProcessServiceImpl(), new EnvironmentVariableAccessorImpl(), new CapabilityContext(capabilities));
        return runner.run(task, folder.getRoot(), configuration, variables);
    }

    private TaskResult run(String playbook, Map<String, String> typed, Map<String, String> variables) throws Exception
    {
        return run(playbook, typed, variables, TaskRunner.capabilities());
    }

    /**
     * A playbook body whose fail task ends the run with an error.
     */
    private static final String FAILING = "    - fail: msg=stop\n";

    @Test
    public void runsPlaybookMasksSecretLinesAndSavesItsTagsForTheEnvironment() throws Exception
    {
        // With AUTO_UPDATE_HOSTS_AND_TAGS=YES and environment id 7, the playbook's tags are
        // expected under the global key ending in .7, and the line holding the secret must appear
        // only masked.
        TaskResult result = run("    - debug: msg=\"the secret is swordfish\"\n      tags: [web, db]\n",
                Map.of(), Map.of("AUTO_UPDATE_HOSTS_AND_TAGS", "YES", "custom_deployment_environment_id", "7"));

        assertTrue(result.isSuccessful());
        assertTrue(runner.log().contains("***MASKED***"));
        assertFalse(runner.log().contains("swordfish"));
        assertEquals(Set.of("web", "db"), runner.bandana.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.tags.7"));
    }

    @Test
    public void extraVarsReachThePlaybook() throws Exception
    {
        TaskResult result = run("    - debug: msg=\"hello {{ who }}\"\n", Map.of(), Map.of("EXTRA_VARS", "who=world"));

        assertTrue(runner.log(), result.isSuccessful());
        assertTrue(runner.log().contains("hello world"));
    }

    @Test
    public void failingPlaybookFailsTheTask() throws Exception
    {
        assertFalse(run(FAILING, Map.of(), Map.of()).isSuccessful());
    }

    @Test
    public void skipDeploymentSucceedsWithoutRunningThePlaybook() throws Exception
    {
        // SKIP_DEPLOYMENT=YES must succeed even with the failing playbook and copy the flag into
        // custom build data; no PLAY in the log shows the playbook never ran.
        TaskResult result = run(FAILING, Map.of(), Map.of("SKIP_DEPLOYMENT", "YES"));

        assertTrue(result.isSuccessful());
        assertEquals("YES", runner.commonContext.getCurrentResult().getCustomBuildData().get("SKIP_DEPLOYMENT"));
        assertFalse(runner.log().contains("PLAY"));
    }

    @Test
    public void keyAndVaultPasswordFilesExistOnlyDuringTheRun() throws Exception
    {
        // The playbook asserts id.pem exists during the run; afterwards both the key file and the
        // vault password file must be gone.
        TaskResult result = run("    - stat: path=id.pem\n      register: key\n    - assert: {that: key.stat.exists}\n",
                Map.of("sshkey", "-----KEY-----", "sshkeyfilename", "id.pem", "vaultpass", "vault-secret"), Map.of());

        assertTrue(runner.log(), result.isSuccessful());
        assertTrue(runner.log().contains("Generating vault password file"));
        assertFalse(new File(folder.getRoot(), "id.pem").exists());
        assertFalse(new File(folder.getRoot(), ".vault-password-file").exists());
    }

    @Test(expected = TaskException.class)
    public void missingCapabilityFailsWithTaskException() throws Exception
    {
        // An empty capability set gives the task no executable, which must surface as a
        // TaskException rather than a failed result.
        run(FAILING, Map.of(), Map.of(), new CapabilitySet());
    }

    @Test
    public void invalidLogFilterReplacesEachLineWithItsNotice() throws Exception
    {
        // A lone bracket is not a valid Java regular expression, so every log line, the first
        // included, is expected to become the notice.
        runner.bandana.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, Constants.ANSIBLE_SEDFILTER, "[");

        run(FAILING, Map.of(), Map.of("SKIP_DEPLOYMENT", "YES"));

        assertTrue(runner.log().lines().allMatch("Global REGEXP is invalid"::equals));
        assertTrue(runner.log().startsWith("Global REGEXP is invalid"));
    }
}
