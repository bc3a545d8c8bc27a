// Stand-in for the host's licence manager (UPM): it never holds a licence.
package com.atlassian.upm.api.license;

import java.util.Optional;

/**
 * Holds no licence, always: the plug-ins' licence checks stay in force wherever the host runs.
 */
public class PluginLicenseManagerImpl implements PluginLicenseManager
{
    public Optional<PluginLicense> getLicense()
    {
        return Optional.empty();
    }
}
