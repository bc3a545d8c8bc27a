/*
 * Maps the Bamboo form of the plain ansible task to its stored string configuration and back. On
 * save, generateTaskConfigMap copies the playbook, inventory, hosts, tags, other and source
 * fields. It takes the SSH key from an uploaded file or the pasted text, or keeps the stored key
 * when an edit supplies nothing new. The populate methods fill the form with defaults on create
 * and with stored values on edit and view; the edit and view contexts leave the key out.
 * calculateRequirements limits the task to agents that have the ansible capability.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskRequirementSupport;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnsibleTaskConfigurator extends AbstractTaskConfigurator implements TaskRequirementSupport
{
	private static final Logger log = Logger.getLogger (AnsiblePlaybookTaskConfigurator.class);

	/**
	 * Builds on the superclass map so the framework's entries survive, then stores the plain
	 * task's fields only: no area, multiple-inventory or vault settings.
	 */
	@Override
	public Map<String, String> generateTaskConfigMap (@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
	{
		final Map<String, String> config = super.generateTaskConfigMap (params, previousTaskDefinition);

		config.put ("playbook", params.getString ("playbook"));
		config.put ("inventory", params.getString ("inventory"));
		config.put ("hosts", params.getString ("hosts"));
		config.put ("tags", params.getString ("tags"));
		config.put ("other", params.getString ("other"));
		config.put ("source", params.getString ("source"));

		// The uploaded file wins over the pasted text. A null result from readPrivateKey leaves
		// the text field's value in place.
		String paramKey = params.getString ("sshkey");
		String tmpKey = readPrivateKey (params);
		if (tmpKey != null)
			paramKey = tmpKey;

		// Falls back to the stored key only on an edit whose new key is null or blank. Example:
		// saving an edited task without touching the key field keeps the earlier key, while on
		// create a blank key is stored blank.
		if (previousTaskDefinition != null && (paramKey == null || paramKey.trim ().length () <= 0))
		{
			// Nothing new entered, so set to previous value
			if (previousTaskDefinition != null)
				config.put ("sshkey", previousTaskDefinition.getConfiguration ().get ("sshkey"));
		}
		else
		{
			// Otherwise use the entered or uploaded key
			config.put ("sshkey", paramKey);
		}
		config.put ("sshkeyfilename", params.getString ("sshkeyfilename"));

		return config;
	}

	/**
	 * Reads the file posted as private_key with the platform default charset. A missing file or a
	 * read error is logged and returns null, which the caller treats as no upload.
	 */
	private String readPrivateKey (final ActionParametersMap params)
	{
		final File private_key_file = (File) params.getFiles ().get ("private_key");
		if (private_key_file != null)
		{
			try
			{
				return FileUtils.readFileToString (private_key_file);
			}
			catch (final IOException e)
			{
				log.error ("Cannot read uploaded ssh key file", e);
			}
		}
		else
		{
			log.error ("Unable to load key from config submission!");
		}
		return null;
	}

	/**
	 * A new task starts with main.yml, inventories/development and all. The tags, other, source
	 * and both key fields start empty.
	 */
	@Override
	public void populateContextForCreate (@NotNull final Map<String, Object> context)
	{
		super.populateContextForCreate (context);
		context.put ("playbook", "main.yml");
		context.put ("inventory", "inventories/development");
		context.put ("hosts", "all");
		context.put ("tags", "");
		context.put ("other", "");
		context.put ("source", "");
		context.put ("sshkey", "");
		context.put ("sshkeyfilename", "");
	}

	/**
	 * sshkey is not put in the context, so the key field starts empty. Saving it blank keeps the
	 * stored key through the fallback in generateTaskConfigMap.
	 */
	@Override
	public void populateContextForEdit (@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
	{
		super.populateContextForEdit (context, taskDefinition);
		context.put ("playbook", taskDefinition.getConfiguration ().get ("playbook"));
		context.put ("inventory", taskDefinition.getConfiguration ().get ("inventory"));
		context.put ("hosts", taskDefinition.getConfiguration ().get ("hosts"));
		context.put ("tags", taskDefinition.getConfiguration ().get ("tags"));
		context.put ("other", taskDefinition.getConfiguration ().get ("other"));
		context.put ("source", taskDefinition.getConfiguration ().get ("source"));
		context.put ("sshkeyfilename", taskDefinition.getConfiguration ().get ("sshkeyfilename"));
	}

	/**
	 * Like the edit form, the view omits the stored key and shows only its file name.
	 */
	@Override
	public void populateContextForView (@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
	{
		super.populateContextForView (context, taskDefinition);
		context.put ("playbook", taskDefinition.getConfiguration ().get ("playbook"));
		context.put ("inventory", taskDefinition.getConfiguration ().get ("inventory"));
		context.put ("hosts", taskDefinition.getConfiguration ().get ("hosts"));
		context.put ("tags", taskDefinition.getConfiguration ().get ("tags"));
		context.put ("other", taskDefinition.getConfiguration ().get ("other"));
		context.put ("source", taskDefinition.getConfiguration ().get ("source"));
		context.put ("sshkeyfilename", taskDefinition.getConfiguration ().get ("sshkeyfilename"));
	}

	/**
	 * Adds no plugin checks, so only the superclass validation applies.
	 */
	@Override
	public void validate (@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
	{
		super.validate (params, errorCollection);
	}

	/**
	 * The pattern .* accepts any value, so the agent only needs to report the ansible capability
	 * key.
	 */
	@Override
	public Set<Requirement> calculateRequirements (final TaskDefinition td)
	{
		return ImmutableSet.of (new RequirementImpl (Constants.ANSIBLE_CAPABILITY_KEY, true, ".*"));
	}
}
