// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.configuration;

/**
 * Empty here, unlike Bamboo's interface, which gives the administration configuration.
 */
public interface AdministrationConfigurationAccessor
{
}
