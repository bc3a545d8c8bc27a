package com.ixmezo.bamboo.ansible.conditions;

import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Evaluates a condition kind against the plug-in's licence.
 */
public class ConditionEvaluator
{
    private final PluginLicenseManager licenseManager;

    public ConditionEvaluator(PluginLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * LICENSED holds only while the licence manager has a valid licence for this plug-in.
     */
    public boolean evaluate(ConditionType conditionType)
    {
        // Every other condition kind is false, and an absent licence counts as not valid.
        return conditionType == ConditionType.LICENSED && licenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }
}
