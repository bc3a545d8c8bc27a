/*
 * Runs an ansible-playbook command as a build task, building its command line from the task
 * configuration, plan variables and global settings held in the Bandana store. execute reads the
 * configuration and merges the ANSIBLE_DEBUG, ANSIBLE_HOSTS and ANSIBLE_TAGS variables into it. It
 * writes any inline playbook, inventory, SSH key or vault password into files under the working
 * directory's source folder. It then builds two commands: the real run, and a listing run that
 * prints tags and hosts. When AUTO_UPDATE_HOSTS_AND_TAGS is YES, the hosts and tags that the log
 * mutator gathered are saved back into Bandana. Orphan processes are killed on both the success
 * and failure paths, and the key and vault files are deleted in a finally block.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.process.CommandlineStringUtils;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.utils.process.ExternalProcess;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AnsiblePlaybookTask implements CommonTaskType {
    private final ProcessService processService;
    private final EnvironmentVariableAccessor environmentVariableAccessor;
    private final CapabilityContext capabilityContext;
    /**
     * Not set by the constructor; getBandanaManager fills it from the container on first use
     * unless setBandanaManager supplied one.
     */
    private BandanaManager bandanaManager;
    /**
     * Created anew at the start of each execute, so the catch block can call killOrphanPids on the
     * instance for the current run.
     */
    private ProcessManagement processManagement;

    public static Logger getLog() {
        return log;
    }

    private static final Logger log =
            Logger.getLogger(String.valueOf(AnsiblePlaybookTask.class));

    /**
     * The constructor only stores its collaborators; the Bandana manager is resolved lazily, not
     * here.
     */
    public AnsiblePlaybookTask(ProcessService processService,
                               EnvironmentVariableAccessor environmentVariableAccessor,
                               CapabilityContext capabilityContext) {
        this.processService = processService;
        this.environmentVariableAccessor = environmentVariableAccessor;
        this.capabilityContext = capabilityContext;
    }

    /**
     * Looks up the "bandanaManager" component only while the field is null; every later call
     * returns the cached instance.
     */
    public BandanaManager getBandanaManager() {
        if (this.bandanaManager == null) {
           this.bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        }
        return bandanaManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Reads a key from the global Bandana context. Absent keys get a built-in default or an empty
     * string, so callers can trim and compare the result without checking for null.
     */
    public String getValueAsString(String key) {
        Object value = getBandanaManager().getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if (value == null)  {
            // Key names are compared case-insensitively. Only the SSH options, cipher list and log
            // filter keys have non-empty defaults.
            if (key.equalsIgnoreCase("ansible.plugin.sshopts"))  value = " -o TCPKeepAlive=yes -o ServerAliveInterval=10 -o ConnectTimeout=20 -o ConnectionAttempts=3 ";
            else if (key.equalsIgnoreCase("ansible.plugin.cypher"))  value = " aes128-gcm@openssh.com,aes128-ctr ";
            else if (key.equalsIgnoreCase("ansible.plugin.sedfilter"))  value = ".*secret.*";
            else value = "";
        } else {
            // Only stored values are logged; defaults are used silently.
            getLog().info ("Bandana provided " + value);
        }
        return (String) value;
    }

    /**
     * Builds the global option string appended to both commands. Example: forks "5", knownhosts
     * "true", sshmux empty, and the default cipher and SSH options. This gives gopts "--forks=5",
     * followed by the ansibleglobals value and an -e argument whose ansible_ssh_args holds "-o
     * StrictHostKeyChecking=no -c" plus the cipher list and the default SSH options.
     */
    public String getGlobalOptions() {
        String forks = getValueAsString("ansible.plugin.forks");
        String knownhosts = getValueAsString("ansible.plugin.knownhosts");
        String sshmux = getValueAsString("ansible.plugin.sshmux");
        String sshopts = getValueAsString("ansible.plugin.sshopts");
        String cypher = getValueAsString("ansible.plugin.cypher");
        String ansibleglobals = getValueAsString("ansible.plugin.ansibleglobals");
        String gopts = "";
        String gsshopts = "";
        try {
            // An empty or non-numeric forks value throws and is swallowed, and zero or a negative
            // count is skipped, so --forks appears only for a positive integer.
            int forkCount = Integer.parseInt(forks);
            if (forkCount > 0 ) {
                gopts = "--forks=" + forks;
            }
        } catch (Exception e) {
            // Do nothing
        }
        if (knownhosts.trim().equalsIgnoreCase("true")) {
            gsshopts = gsshopts + " -o StrictHostKeyChecking=no";
        }
        if (sshmux.trim().equalsIgnoreCase("true")) {
           gsshopts = gsshopts + " -o ControlMaster=auto -o ControlPersist=30s ";
        }
        // Cipher and SSH options have non-empty defaults, so gsshopts stays empty only when both
        // are stored as blank values.
        if (!cypher.trim().equalsIgnoreCase("")) {
           gsshopts = gsshopts + " -c " + cypher;
        }
        if (!sshopts.trim().equalsIgnoreCase("")) {
           gsshopts = gsshopts + sshopts;
        }
        if (gsshopts.trim().length() > 0) {
            // ansibleglobals is emitted only inside this branch, so it is dropped whenever there
            // are no SSH arguments. The double quotes around the single-quoted assignment keep its
            // space-separated value together when the string is tokenised later.
            gopts = gopts + " " + ansibleglobals + "  -e \"'ansible_ssh_args=" + gsshopts.trim() + "'\"";
        }

        return gopts;
    }

    /**
     * Writes a heading line and then one "MAP: key = value" line per entry, in the map's own
     * iteration order.
     */
    private void logMap(BuildLogger buildLogger, String message, Map<String, String> map) {
        buildLogger.addBuildLogEntry(message);
        for (String key : map.keySet()) {
            buildLogger.addBuildLogEntry("MAP: " + key + " = " + map.get(key));
        }
    }

    @Override
    public TaskResult execute (final CommonTaskContext taskContext) throws TaskException {
        final BuildLogger buildLogger = taskContext.getBuildLogger();
        processManagement = new ProcessManagement(buildLogger);

        // Absolute paths of the generated key and vault password files; the finally block deletes
        // each one.
        ArrayList<String> secrets = new ArrayList<String>();
        String sedfilter = getValueAsString("ansible.plugin.sedfilter");
        // The mutator is built from the filter pattern and placed on the build logger's mutator
        // stack. That way it sees the output of both processes, and its collected hosts and tags
        // can be read after they finish.
        AnsibleLogMutator logMutator = new AnsibleLogMutator(sedfilter);
        taskContext.getBuildLogger().getMutatorStack().add(logMutator);
        try {
            final ConfigurationMap configurationMap = taskContext.getConfigurationMap();

            // Parses the task's environment variable text into a map that is passed to both
            // external processes.
            Map<String, String> extraEnvironmentVariables = environmentVariableAccessor.splitEnvironmentAssignments(configurationMap.get("environmentVariables"), false);


            String playbook = taskContext.getConfigurationMap().get("playbook");
            String inventory = taskContext.getConfigurationMap().get("inventory");
            String playbookarea = taskContext.getConfigurationMap().get("playbookarea");
            // Stays empty unless an inline inventory is written below; the inventory argument
            // logic tests its length to decide which inventory to use.
            String inventoryarea = "";
            String multipleinventories = taskContext.getConfigurationMap().get("multipleinventories");
            String inventoryareaText = taskContext.getConfigurationMap().get("inventoryarea");
            String hosts = taskContext.getConfigurationMap().get("hosts");
            String tags = taskContext.getConfigurationMap().get("tags");
            String other = taskContext.getConfigurationMap().get("other");
            String source = taskContext.getConfigurationMap().get("source");
            String sshkey = taskContext.getConfigurationMap().get("sshkey");
            String sshkeyfilename = taskContext.getConfigurationMap().get("sshkeyfilename");
            String vaultpass = taskContext.getConfigurationMap().get("vaultpass");


            // If we have extra ansible debug variables add them to other
            if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("ANSIBLE_DEBUG") &&
                    (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_DEBUG").getValue().trim().length() > 0)) {
                // Any non-blank ANSIBLE_DEBUG value is appended to the free-form extra arguments
                // for both commands.
                other = other + " " + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_DEBUG").getValue();
            }
            // If we have extra ansible hosts variables append them to hosts

            if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("ANSIBLE_HOSTS") &&
                    (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_HOSTS").getValue().trim().length() > 0)) {
                // The comma is added only when hosts already has content. For example, "web" plus
                // ANSIBLE_HOSTS "db" gives "web,db", while empty hosts gives just "db".
                if (hosts.trim().length() > 0) {
                    hosts = hosts + ",";
                }
                hosts = hosts + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_HOSTS").getValue();
                
            }
            // If we have extra ansible tags variables append them to tags
            if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("ANSIBLE_TAGS") &&
                    (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_TAGS").getValue().trim().length() > 0)) {
                // Same joining rule as for hosts: "tag1" plus ANSIBLE_TAGS "tag2" gives
                // "tag1,tag2".
                if (tags.trim().length() > 0) {
                    tags = tags + ",";
                }
                tags = tags + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("ANSIBLE_TAGS").getValue();
            }

            // If we have a playbook area it takes priority on the playbook file
            // We create a file and use that as the playbook
            if ((playbookarea != null) && (playbookarea.trim().length() > 0)) {
                // The file goes under the source folder, which is also the processes' working
                // directory, so the bare name "playbookarea.yml" resolves there. An existing file
                // is overwritten.
                File f = new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + "playbookarea.yml");
                OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(f, false));
                output.write(playbookarea);
                playbook = "playbookarea.yml";
                output.close();
            }

            // If we have an inventory area it takes priority on the inventory file
            // We create a file and use that as the inventory
            if ((inventoryareaText != null) && (inventoryareaText.trim().length() > 0)) {


                // Same approach as the playbook area; only the relative name is put into
                // inventoryarea, for use in the -i argument.
                File f = new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + "inventoryarea.yml");
                OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(f, false));
                output.write(inventoryareaText);
                inventoryarea = "inventoryarea.yml";
                output.close();
            }


            // If we have an ssh key (pem) put it into a file
            if ((sshkeyfilename == null) || (sshkeyfilename.trim().length() == 0) ) {
                // A blank or missing key file name falls back to "sshkey.pem".
                sshkeyfilename = "sshkey.pem";
            }

            if ((sshkey != null) && (sshkey.trim().length() > 0)) {
                File file = new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + sshkeyfilename);
                OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file, false));
                output.write(sshkey);
                output.close();

                // Secure the account running the process from other accounts on the agent on the pem
                file.setExecutable(false, false);
                file.setWritable(false, false);
                file.setWritable(true, true);
                file.setReadable(false, false);
                file.setReadable(true, true);
                buildLogger.addBuildLogEntry("Generating key: " + taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + sshkeyfilename);
                // Recorded so the finally block removes the key file after the run, whether it
                // succeeds or fails.
                secrets.add(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + sshkeyfilename);
            }

            // If we have a vault password put it into a file and set on parameters
            if ((vaultpass != null) && (vaultpass.trim().length() > 0)) {
                // The vault password is written to a fixed file name in the source folder; both
                // commands reference it through --vault-password-file.
                File file = new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + ".vault-password-file");
                OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file, false));
                output.write(vaultpass);
                output.close();

                // Secure the account running the process from other accounts on the agent on the vault password
                file.setExecutable(false, false);
                file.setWritable(false, false);
                file.setWritable(true, true);
                file.setReadable(false, false);
                file.setReadable(true, true);
                buildLogger.addBuildLogEntry("Generating vault password file: " + taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + ".vault-password-file");
                // Also registered for deletion in the finally block.
                secrets.add(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + ".vault-password-file");
            }

            // Starts with a space, so every "-i" fragment is appended with separators around it
            // before the string is tokenised.
            String args = " ";
            
            // If multiple inventories is true, inventory is applied as well as inventoryarea
            boolean useMultipleInventories = true;
            // Multiple inventories are used for any value other than null, empty or "false" (any
            // case).
            if ((multipleinventories == null) ||  (multipleinventories.isEmpty()) || (multipleinventories.equalsIgnoreCase("false"))) {
                useMultipleInventories = false;
            }
            
            // In single mode the inline inventory wins. Otherwise "-i" plus the configured
            // inventory is added even when that value is empty.
            if (useMultipleInventories == false) {
                // Areas takes precedence
                if (inventoryarea.length() > 0) {
                    args = args + " -i " + inventoryarea + " ";
                } else {
                	args = args + " -i " + inventory + " ";
                }
            }
            else {
                // In multiple mode each non-empty source adds its own -i, with the inline
                // inventory first.
                if (inventoryarea.length() > 0) {
                    args = args + " -i " + inventoryarea + " ";
                }
                if (inventory.length() > 0) {
                    args = args + " -i " + inventory + " ";
                }
            }

            // Arguments for the tag listing command
            String argsTags = args + playbook + " --limit=all " + ((vaultpass != null) && ((vaultpass.length() > 0)) ? "--vault-password-file=" + taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + ".vault-password-file" : "") + " " + other + " " + getGlobalOptions();

            // Tokenised into separate arguments, so the spaces in the concatenated string do not
            // end up inside a single argument.
            List<String> argumentsTags = CommandlineStringUtils.tokeniseCommandline(argsTags);




            // Arguments for the actual run command
            args = args + playbook + " " + ((hosts != null) && (hosts.length() > 0) ? "--limit=" + hosts : "") + " " + ((tags != null) && (tags.length() > 0) ? "--tags=" + tags : "")+ " " + ((vaultpass != null) && ((vaultpass.length() > 0)) ? "--vault-password-file=" + taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source + File.separator + ".vault-password-file" : "") + " " + other + " " + getGlobalOptions();

            List<String> arguments = CommandlineStringUtils.tokeniseCommandline(args);

            buildLogger.addBuildLogEntry("Arguments: " + arguments.toString());

            ImmutableList.Builder<String> commandListBuilder = ImmutableList.builder();
            ImmutableList.Builder<String> tagsCommandListBuilder = ImmutableList.builder();

        // The path to ansible-playbook comes from the agent capability named by the constant; a
        // missing capability or value fails fast through the precondition checks.
        Capability taskCapability = capabilityContext.getCapabilitySet().getCapability(Constants.ANSIBLE_PLAY_CAPABILITY_KEY);
        Preconditions.checkNotNull(taskCapability, "Capability system.builder.ansible-playbook.ansible-playbook is missing");
        final String buildExecutable = taskCapability.getValue();

        Preconditions.checkNotNull(buildExecutable, "Could not find capability, system.builder.ansible-playbook.ansible-playbook point to nowhere");
        // Relative capability values are resolved against the agent process's current directory,
        // not the task's working directory.
        final String execAbsolutePath = new File(buildExecutable).getAbsolutePath();
        commandListBuilder.add(execAbsolutePath).addAll(arguments);
        tagsCommandListBuilder.add(execAbsolutePath).addAll(argumentsTags);
        // These two flags make the second command report the playbook's tags and hosts.
        tagsCommandListBuilder.add("--list-tags");
        tagsCommandListBuilder.add("--list-hosts");

        // Save the original desires
        taskContext.getCommonContext().getCurrentResult().getCustomBuildData().put("ANSIBLE_HOSTS", hosts);
        taskContext.getCommonContext().getCurrentResult().getCustomBuildData().put("ANSIBLE_TAGS", tags);
        taskContext.getCommonContext().getCurrentResult().getCustomBuildData().put("ANSIBLE_OTHER", other);

        if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("EXTRA_VARS") &&
                    (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("EXTRA_VARS").getValue().trim().length() > 0)) {
                // Extra vars are added after tokenising as one list element, so their spaces stay
                // inside that one argument.
                commandListBuilder.add("--extra-vars=" + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("EXTRA_VARS").getValue());
                tagsCommandListBuilder.add("--extra-vars=" + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("EXTRA_VARS").getValue());
                // EXTRA_VARS is recorded in the result data only when it was actually added to the
                // commands.
                taskContext.getCommonContext().getCurrentResult().getCustomBuildData().put("EXTRA_VARS", taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("EXTRA_VARS").getValue());
        }

        // The builder starts from the context's default state; only the skip path or
        // checkReturnCode below change its outcome.
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);
        
        
            if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("AUTO_UPDATE_HOSTS_AND_TAGS") &&
                    taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("AUTO_UPDATE_HOSTS_AND_TAGS").getValue().equalsIgnoreCase("YES")) {
                // The listing run happens only when AUTO_UPDATE_HOSTS_AND_TAGS is YES (any case).
                // Its return code is not checked; its output still passes through the log mutator.
                processService.executeExternalProcess(taskContext,
                        new ExternalProcessBuilder()
                                .command(tagsCommandListBuilder.build())
                                .env(extraEnvironmentVariables)
                                .workingDirectory(new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source)));
        }
            // Skip deployment if requested
      if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("SKIP_DEPLOYMENT") &&
              (!(taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("SKIP_DEPLOYMENT")) ||
              !taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("SKIP_DEPLOYMENT").getValue().equalsIgnoreCase("NO"))) {
          // Reached when SKIP_DEPLOYMENT is defined with any value other than NO (any case). The
          // task succeeds without running the playbook, and the skip is recorded in the result
          // data.
          taskResultBuilder.success();
          taskContext.getCommonContext().getCurrentResult().getCustomBuildData().put("SKIP_DEPLOYMENT", "YES");

      } else
      {
          // Runs the real playbook command in the source folder with the extra environment
          // variables.
          ExternalProcess process = processService.executeExternalProcess(taskContext,
                  new ExternalProcessBuilder()
                          .command(commandListBuilder.build())
                          .env(extraEnvironmentVariables)
                          .workingDirectory(new File(taskContext.getWorkingDirectory().getAbsolutePath() + File.separator + source)));

          // Derives the task's outcome from the process's return code.
          taskResultBuilder.checkReturnCode(process);
      }


        // Saving requires AUTO_UPDATE_HOSTS_AND_TAGS to be YES and
        // custom_deployment_environment_id to be defined. The hosts and tags the mutator gathered
        // are stored under global keys suffixed with that id, replacing any earlier values.
        if (taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("AUTO_UPDATE_HOSTS_AND_TAGS") &&
                taskContext.getCommonContext().getVariableContext().getEffectiveVariables().containsKey("custom_deployment_environment_id") &&
                taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("AUTO_UPDATE_HOSTS_AND_TAGS").getValue().equalsIgnoreCase("YES")) {
            buildLogger.addBuildLogEntry( "Found hosts: " + logMutator.getHosts());
            buildLogger.addBuildLogEntry( "Found tags: " + logMutator.getTags());
            getBandanaManager().setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.hosts." + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("custom_deployment_environment_id").getValue(), logMutator.getHosts());
            getBandanaManager().setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, "com.ixmezo.environment.tags." + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("custom_deployment_environment_id").getValue(), logMutator.getTags());
            buildLogger.addBuildLogEntry("Saved tags: com.ixmezo.environment.tags." + taskContext.getCommonContext().getVariableContext().getEffectiveVariables().get("custom_deployment_environment_id").getValue());
        }

        // Runs after the external processes finish, on the success path; the catch block repeats
        // it for failures.
        processManagement.killOrphanPids();



        final TaskResult taskResult = taskResultBuilder.build();
        // Logs every entry of the final result data as a MAP line.
        logMap (buildLogger, "getResultData", taskResult.getResultData());

        return taskResult;

    } catch (Exception e) {
        // processManagement is assigned before the try, so it is available here. Any failure,
        // including a failed precondition check or a file write, is rethrown as a TaskException.
        processManagement.killOrphanPids();
		throw new TaskException("Failed to execute task", e);
	} finally {
            // Deletes the key and vault password files even when the task throws; delete errors
            // are ignored. The inline playbook and inventory files are not in this list and stay
            // in the source folder.
            for (String secret: secrets) {
                // Delete the secreted keys
                try {
                    new File(secret).delete();
                }
                catch (Exception ignored) {
                }
            }
        }

    }
}
