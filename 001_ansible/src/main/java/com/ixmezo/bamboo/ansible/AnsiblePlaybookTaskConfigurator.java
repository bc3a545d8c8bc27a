/*
 * Maps the Bamboo form of the ansible-playbook task to its stored string configuration and back.
 * When a task is saved, Bamboo calls generateTaskConfigMap, which copies each form field into the
 * map the superclass builds. The SSH key comes from an uploaded file if one is present, otherwise
 * from the text field. On an edit, a blank key keeps the key already stored. The populate methods
 * fill the template context with defaults on create and with stored values on edit and view.
 * calculateRequirements limits the task to agents that offer the playbook capability.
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

public class AnsiblePlaybookTaskConfigurator extends AbstractTaskConfigurator implements TaskRequirementSupport
{
	private static final Logger log = Logger.getLogger (AnsiblePlaybookTaskConfigurator.class);

	/**
	 * Starts from the superclass map so the framework's own entries are kept, then overlays every
	 * plugin field, including the area, multiple-inventory and vault fields that the plain ansible
	 * configurator does not store.
	 */
	@Override
	public Map<String, String> generateTaskConfigMap (@NotNull final ActionParametersMap params, @Nullable final TaskDefinition previousTaskDefinition)
	{
		final Map<String, String> config = super.generateTaskConfigMap (params, previousTaskDefinition);

		config.put ("playbook", params.getString ("playbook"));
		config.put ("inventory", params.getString ("inventory"));
		config.put ("playbookarea", params.getString ("playbookarea"));

		config.put ("multipleinventories", params.getString ("multipleinventories"));

		config.put ("inventoryarea", params.getString ("inventoryarea"));

		config.put ("hosts", params.getString ("hosts"));
		config.put ("tags", params.getString ("tags"));
		config.put ("other", params.getString ("other"));

		config.put ("source", params.getString ("source"));

		// An uploaded file wins over the pasted text. readPrivateKey returns null when no file was
		// posted or the file could not be read, and in that case the text field's value stays.
		String paramKey = params.getString ("sshkey");
		String tmpKey = readPrivateKey (params);
		if (tmpKey != null)
			paramKey = tmpKey;

		// Only an edit (previousTaskDefinition not null) whose key is null or whitespace-only
		// falls back to the stored key. On create, a blank key is stored as it was entered.
		// Example: editing with the field left empty and no upload keeps the earlier key, while
		// pasting or uploading a new key replaces it.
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
		config.put ("vaultpass", params.getString ("vaultpass"));

		return config;

	}

	/**
	 * Reads the file posted under the form name private_key into a string, using FileUtils'
	 * platform default charset. A missing file and a read failure are both logged and both return
	 * null, so the caller treats either one as if no upload had been made.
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
	 * Seeds each form key so a new task starts with main.yml as playbook, inventories/development
	 * as inventory and all as hosts. Every other field, the key fields included, starts empty.
	 */
	@Override
	public void populateContextForCreate (@NotNull final Map<String, Object> context)
	{
		super.populateContextForCreate (context);
		context.put ("playbook", "main.yml");
		context.put ("playbookarea", "");
		context.put ("inventory", "inventories/development");
		context.put ("inventoryarea", "");
		context.put ("hosts", "all");
		context.put ("tags", "");
		context.put ("other", "");
		context.put ("source", "");
		context.put ("multipleinventories", "");
		context.put ("sshkey", "");
		context.put ("sshkeyfilename", "");
		context.put ("vaultpass", "");
	}

	/**
	 * Reads each field back from the saved configuration. A key added to generateTaskConfigMap
	 * must also be added here, or the edit form will not show it.
	 */
	@Override
	public void populateContextForEdit (@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
	{
		super.populateContextForEdit (context, taskDefinition);
		context.put ("playbook", taskDefinition.getConfiguration ().get ("playbook"));
		context.put ("inventory", taskDefinition.getConfiguration ().get ("inventory"));
		context.put ("playbookarea", taskDefinition.getConfiguration ().get ("playbookarea"));
		context.put ("inventoryarea", taskDefinition.getConfiguration ().get ("inventoryarea"));
		context.put ("hosts", taskDefinition.getConfiguration ().get ("hosts"));
		context.put ("tags", taskDefinition.getConfiguration ().get ("tags"));
		context.put ("other", taskDefinition.getConfiguration ().get ("other"));
		context.put ("source", taskDefinition.getConfiguration ().get ("source"));
		// The stored key is not sent back to the form: the field starts blank, and saving it blank
		// keeps the stored key (see generateTaskConfigMap), as in AnsibleTaskConfigurator.
		context.put ("sshkey", "");
		context.put ("multipleinventories", taskDefinition.getConfiguration ().get ("multipleinventories"));
		context.put ("sshkeyfilename", taskDefinition.getConfiguration ().get ("sshkeyfilename"));
		context.put ("vaultpass", taskDefinition.getConfiguration ().get ("vaultpass"));
	}

	/**
	 * Unlike the edit form, the view context receives the stored sshkey value too.
	 */
	@Override
	public void populateContextForView (@NotNull final Map<String, Object> context, @NotNull final TaskDefinition taskDefinition)
	{
		super.populateContextForView (context, taskDefinition);
		context.put ("playbook", taskDefinition.getConfiguration ().get ("playbook"));
		context.put ("inventory", taskDefinition.getConfiguration ().get ("inventory"));
		context.put ("playbookarea", taskDefinition.getConfiguration ().get ("playbookarea"));
		context.put ("inventoryarea", taskDefinition.getConfiguration ().get ("inventoryarea"));
		context.put ("hosts", taskDefinition.getConfiguration ().get ("hosts"));
		context.put ("tags", taskDefinition.getConfiguration ().get ("tags"));
		context.put ("multipleinventories", taskDefinition.getConfiguration ().get ("multipleinventories"));
		context.put ("other", taskDefinition.getConfiguration ().get ("other"));
		context.put ("source", taskDefinition.getConfiguration ().get ("source"));
		context.put ("sshkey", taskDefinition.getConfiguration ().get ("sshkey"));
		context.put ("sshkeyfilename", taskDefinition.getConfiguration ().get ("sshkeyfilename"));
		context.put ("vaultpass", taskDefinition.getConfiguration ().get ("vaultpass"));
	}

	/**
	 * Adds no checks of its own, so any field values pass as long as the superclass validation
	 * passes.
	 */
	@Override
	public void validate (@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
	{
		super.validate (params, errorCollection);
	}

	/**
	 * Every task of this type requires the playbook capability key. With the regular-expression
	 * pattern .* any value of that capability matches, so only its presence on the agent matters.
	 */
	@Override
	public Set<Requirement> calculateRequirements (final TaskDefinition td)
	{
		return ImmutableSet.of (new RequirementImpl (Constants.ANSIBLE_PLAY_CAPABILITY_KEY, true, ".*"));
	}
}
