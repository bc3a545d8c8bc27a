/*
 * Holds the capability keys that bind tasks to agents, plus the Bandana setting keys and
 * custom-data key names used across the plugin.
 */
package com.ixmezo.bamboo.ansible;

public class Constants
{
	public static final String ANSIBLE_CAPABILITY_KEY_PREFIX = "system.builder.ansible";
	/**
	 * The value of this capability is the executable path that AnsibleTask runs, and
	 * AnsibleTaskConfigurator requires it on agents.
	 */
	public static final String ANSIBLE_CAPABILITY_KEY = ANSIBLE_CAPABILITY_KEY_PREFIX + ".ansible";
	public static final String ANSIBLE_VERSION_CAPABILITY_KEY = ANSIBLE_CAPABILITY_KEY_PREFIX + ".ansible-version";
	public static final String ANSIBLE_PLAY_CAPABILITY_KEY_PREFIX = "system.builder.ansible-playbook";
	/**
	 * AnsiblePlaybookTaskConfigurator requires this key on agents.
	 */
	public static final String ANSIBLE_PLAY_CAPABILITY_KEY = ANSIBLE_PLAY_CAPABILITY_KEY_PREFIX + ".ansible-playbook";
	public static final String ANSIBLE_PLAY_VERSION_CAPABILITY_KEY = ANSIBLE_PLAY_CAPABILITY_KEY_PREFIX + ".ansible-playbook-version";

	/**
	 * AnsibleTask reads these settings through literal strings equal to these values, so renaming
	 * a key means changing both places.
	 */
	public static final String ANSIBLE_FORKS = "ansible.plugin.forks";
	public static final String ANSIBLE_KNOWNHOSTS = "ansible.plugin.knownhosts";
	public static final String ANSIBLE_SSHMUX = "ansible.plugin.sshmux";
	public static final String ANSIBLE_SSHOPTS = "ansible.plugin.sshopts";
	public static final String ANSIBLE_CYPHER = "ansible.plugin.cypher";
	public static final String ANSIBLE_SEDFILTER = "ansible.plugin.sedfilter";
	public static final String ANSIBLE_ANSIBLEGLOBALS = "ansible.plugin.ansibleglobals";

	/**
	 * Prefix joined onto the names below, giving for example com.ixmezo.ansible.deploy.mask.
	 */
	public static final String PREFIX = "com.ixmezo.ansible.";

	public static final String CUSTOM_DEPLOY_KEY = PREFIX + "deploy.mask";

	public static final String CUSTOM_DEPLOY_ENV_FILTER = PREFIX + "environment.filter";

	public static final String CUSTOM_DEPLOY_ENV_EXTRAVARS = PREFIX + "environment.extravars";
}
