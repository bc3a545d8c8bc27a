// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.upm.api.license;

import java.util.Optional;

/**
 * This plug-in's licence, as the host's plug-in manager holds it.
 */
public interface PluginLicenseManager
{
    Optional<PluginLicense> getLicense();
}
