// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.configuration;

import java.util.HashMap;

/**
 * A task's saved configuration.
 */
public class ConfigurationMap extends HashMap<String, String>
{
}
