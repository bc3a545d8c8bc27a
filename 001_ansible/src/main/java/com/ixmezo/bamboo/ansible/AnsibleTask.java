/*
 * Runs the Ansible executable configured on the build agent as an external process. execute reads
 * the task configuration and, if a key is stored, writes the SSH private key into the source
 * directory with owner-only permissions. It then builds a command line from the inventory,
 * playbook, hosts, extra arguments and global options read from Bandana's global context, and runs
 * it from the source directory. Before the run, a log mutator built from a configured filter is
 * added to the build logger. Orphan processes are killed after success or failure, and the finally
 * block deletes any key file that was written.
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

public class AnsibleTask implements CommonTaskType
{
	private final ProcessService processService;

	private final EnvironmentVariableAccessor environmentVariableAccessor;

	private final CapabilityContext capabilityContext;

	/**
	 * Set through the setter, or looked up lazily from the Spring container the first time
	 * getBandanaManager is called.
	 */
	private BandanaManager bandanaManager;

	/**
	 * Replaced on every execute call by a new instance bound to that call's build logger.
	 */
	private ProcessManagement processManagement;

	public AnsibleTask (final ProcessService processService, final EnvironmentVariableAccessor environmentVariableAccessor, final CapabilityContext capabilityContext)
	{
		this.processService = processService;
		this.environmentVariableAccessor = environmentVariableAccessor;
		this.capabilityContext = capabilityContext;
	}

	/**
	 * Looks the component up by the name bandanaManager only while the field is null, then reuses
	 * the cached instance.
	 */
	public BandanaManager getBandanaManager ()
	{
		if (bandanaManager == null)
		{

			bandanaManager = (BandanaManager) ContainerManager.getComponent ("bandanaManager");
		}
		return bandanaManager;
	}

	public static Logger getLog ()
	{
		return log;
	}

	private static final Logger log = Logger.getLogger (String.valueOf (AnsibleTask.class));

	public void setBandanaManager (final BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
	}

	/**
	 * Reads a plugin setting from the global Bandana context, matching the key case-insensitively
	 * when choosing a fallback. If nothing is stored, the SSH options, cipher and log filter keys
	 * get built-in defaults and every other key yields an empty string. A stored value is logged
	 * and cast to String.
	 */
	public String getValueAsString (final String key)
	{
		final Object value = getBandanaManager ().getValue (PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
		if (value == null)
		{
			if (key.equalsIgnoreCase ("ansible.plugin.sshopts"))
				return " -o TCPKeepAlive=yes -o ServerAliveInterval=10 -o ConnectTimeout=20 -o ConnectionAttempts=3 ";

			if (key.equalsIgnoreCase ("ansible.plugin.cypher"))
				return " aes128-gcm@openssh.com,aes128-ctr ";

			if (key.equalsIgnoreCase ("ansible.plugin.sedfilter"))
				return ".*secret.*";

			return "";
		}
		else
		{
			getLog ().info ("Bandana provided " + value);
			return (String) value;
		}
	}

	/**
	 * Builds the extra command-line options: --forks=N when the forks setting is a positive
	 * integer, then, if any SSH option is present, the ansibleglobals text and an -e
	 * 'ansible_ssh_args=...' assignment. Example with nothing stored: forks is empty, so no
	 * --forks is added, and knownhosts and sshmux are not true. The default cipher and SSH options
	 * still produce an assignment of -c with the default cipher list followed by the keepalive and
	 * timeout options.
	 */
	public String getGlobalOptions ()
	{
		final String forks = getValueAsString ("ansible.plugin.forks");
		final String knownhosts = getValueAsString ("ansible.plugin.knownhosts");
		final String sshmux = getValueAsString ("ansible.plugin.sshmux");
		final String sshopts = getValueAsString ("ansible.plugin.sshopts");
		final String cypher = getValueAsString ("ansible.plugin.cypher");
		final String ansibleglobals = getValueAsString ("ansible.plugin.ansibleglobals");

		String gopts = "";
		String gsshopts = "";

		try
		{
			// Any parse failure, such as an empty or non-numeric setting, leaves gopts empty. A
			// zero or negative count is skipped as well.
			final int forkCount = Integer.parseInt (forks);
			if (forkCount > 0)
				gopts = "--forks=" + forks;
		}
		catch (final Exception e)
		{
			// no action, no valid value
		}

		if (knownhosts.trim ().equalsIgnoreCase ("true"))
		{
			gsshopts = gsshopts + " -o StrictHostKeyChecking=no";
		}
		if (sshmux.trim ().equalsIgnoreCase ("true"))
			gsshopts = gsshopts + " -o ControlMaster=auto -o ControlPersist=30s ";
		if (!cypher.trim ().equalsIgnoreCase (""))
			gsshopts = gsshopts + " -c " + cypher;
		if (!sshopts.trim ().equalsIgnoreCase (""))
			gsshopts = gsshopts + sshopts;

		// The ansibleglobals text is emitted only when at least one SSH option exists. With no SSH
		// options it is dropped even if it is set.
		if (gsshopts.trim ().length () > 0)
			gopts = gopts + " " + ansibleglobals + "  -e 'ansible_ssh_args=" + gsshopts + "'";

		return gopts;
	}

	@Override
	public TaskResult execute (final CommonTaskContext taskContext) throws TaskException
	{
		final BuildLogger buildLogger = taskContext.getBuildLogger ();
		processManagement = new ProcessManagement (buildLogger);

		// The filter comes from Bandana, falling back to the default pattern. The mutator is added
		// before the process starts, so the process output goes through it.
		final String sedfilter = getValueAsString ("ansible.plugin.sedfilter");

		final AnsibleLogMutator mut = new AnsibleLogMutator (sedfilter);
		taskContext.getBuildLogger ().getMutatorStack ().add (mut);

		// Paths of the files written for this run, which the finally block deletes.
		final ArrayList<String> secrets = new ArrayList<String> ();

		try
		{
			final ConfigurationMap configurationMap = taskContext.getConfigurationMap ();
			// The task's environmentVariables text is split into a map that becomes extra
			// environment for the Ansible process.
			final Map<String, String> extraEnvironmentVariables = environmentVariableAccessor.splitEnvironmentAssignments (configurationMap.get ("environmentVariables"), false);

			final String playbook = taskContext.getConfigurationMap ().get ("playbook");
			final String inventory = taskContext.getConfigurationMap ().get ("inventory");

			final String hosts = taskContext.getConfigurationMap ().get ("hosts");
			final String tags = taskContext.getConfigurationMap ().get ("tags");
			final String other = taskContext.getConfigurationMap ().get ("other");

			final String source = taskContext.getConfigurationMap ().get ("source");
			final String sshkey = taskContext.getConfigurationMap ().get ("sshkey");
			// A blank or missing file name falls back to sshkey.pem.
			String sshkeyfilename = taskContext.getConfigurationMap ().get ("sshkeyfilename");
			if (sshkeyfilename == null || sshkeyfilename.trim ().length () == 0)
				sshkeyfilename = "sshkey.pem";

			// A key file is written only when a non-blank key is stored. It goes into the source
			// subdirectory of the working directory, which is also where Ansible runs.
			if (sshkey != null && sshkey.trim ().length () > 0)
			{
				// The check compares canonical paths, so a source or file name whose .. segments
				// or symbolic links resolve outside the working directory stops the task before
				// anything is written.
				final File out = new File (taskContext.getWorkingDirectory ().getAbsolutePath () + File.separator + source + File.separator + sshkeyfilename);
				final File workDir = taskContext.getWorkingDirectory ().getCanonicalFile ();
				if (!out.getCanonicalFile ().toPath ().startsWith (workDir.toPath ()))
					throw new TaskException ("SSH key file must be located inside the working directory");
				// Passing false opens the file in overwrite mode, so a file of the same name left
				// in the directory is replaced.
				final OutputStreamWriter writer = new OutputStreamWriter (new FileOutputStream (out, false));
				writer.write (sshkey);
				writer.close ();
				// restrict the key file to the owner only
				out.setExecutable (false, false);
				// Each permission is first cleared for everyone, then granted again to the owner
				// only, leaving the file readable and writable by its owner alone.
				out.setWritable (false, false);
				out.setWritable (true, true);
				out.setReadable (false, false);
				out.setReadable (true, true);

				buildLogger.addBuildLogEntry ("Generating key: " + taskContext.getWorkingDirectory ().getAbsolutePath () + File.separator + source + File.separator + sshkeyfilename);
				secrets.add (taskContext.getWorkingDirectory ().getAbsolutePath () + File.separator + source + File.separator + sshkeyfilename);
			}

			// The parts are joined with spaces and then tokenised into separate arguments.
			// Example: inventory inv/dev, playbook main.yml, hosts all and other -v give -i
			// inv/dev main.yml all -v, followed by the global options.
			final String args = "  -i " + inventory + " " + playbook + " " + hosts + " " + other + " " + getGlobalOptions ();

			final List<String> arguments = CommandlineStringUtils.tokeniseCommandline (args);

			final ImmutableList.Builder<String> commandListBuilder = ImmutableList.builder ();

			// The executable path comes from the agent's ansible capability. If the capability or
			// its value is missing, checkNotNull throws a NullPointerException, which the catch
			// block wraps in a TaskException.
			final Capability taskCapability = capabilityContext.getCapabilitySet ().getCapability (Constants.ANSIBLE_CAPABILITY_KEY);
			Preconditions.checkNotNull (taskCapability, "Capability " + Constants.ANSIBLE_CAPABILITY_KEY + " is missing");
			final String buildExecutable = taskCapability.getValue ();
			Preconditions.checkNotNull (buildExecutable, "Could not find capability, system.builder.ansible.ansible point to nowhere");
			final String execAbsolutePath = new File (buildExecutable).getAbsolutePath ();

			commandListBuilder.add (execAbsolutePath).addAll (arguments);

			final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder (taskContext);

			final ExternalProcess prc = processService.executeExternalProcess (
					taskContext,
					new ExternalProcessBuilder ().command (commandListBuilder.build ()).env (extraEnvironmentVariables)
							.workingDirectory (new File (taskContext.getWorkingDirectory ().getAbsolutePath () + File.separator + source)));

			// A non-zero exit code marks the result as failed instead of throwing an exception.
			taskResultBuilder.checkReturnCode (prc);

			processManagement.killOrphanPids ();

			return taskResultBuilder.build ();
		}
		catch (final Exception e)
		{
			// Orphan processes are also killed on the failure path, before the exception is
			// wrapped and rethrown.
			processManagement.killOrphanPids ();
			throw new TaskException ("Failed to execute task", e);
		}
		finally
		{
			// remove the generated key files
			for (final String s : secrets)
			{
				try
				{
					// Runs on both success and failure, after the return value or the
					// TaskException has been produced.
					new File (s).delete ();
				}
				catch (final Exception e)
				{
				}
			}
		}
	}
}
