// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.upm.api.license;

public interface PluginLicense
{
    boolean isValid();
}
