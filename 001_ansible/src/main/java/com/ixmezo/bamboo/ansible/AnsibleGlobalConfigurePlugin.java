/*
 * Lets an admin view and save plugin-wide Ansible defaults, keeping each setting as a string under
 * a fixed key in Bandana's global context. doDefault copies all nine stored values into fields and
 * returns "input" to show the form; execute writes the fields back and returns SUCCESS. Each
 * per-field getter calls doDefault when its field is still null. Every read and write first checks
 * the license: when unlicensed, reads return the text "License not found" and writes are silently
 * skipped.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bamboo.configuration.GlobalAdminAction;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.ixmezo.bamboo.ansible.conditions.ConditionEvaluator;
import com.ixmezo.bamboo.ansible.conditions.ConditionType;

import org.apache.log4j.Logger;

/**
 * Form Screen that deals with global default settings for Ansible process execution
 */
public class AnsibleGlobalConfigurePlugin extends GlobalAdminAction {

    private final static Logger log = Logger.getLogger(AnsibleGlobalConfigurePlugin.class);
    /**
     * Store for the settings; all reads and writes use the global context, so the values are
     * shared by every plan.
     */
    private BandanaManager bandanaManager;
    private PluginLicenseManager licenseManager;

    private String forks;
    private String knownhosts;
    private String sshmux;
    private String sshopts;
    private String cypher;
    private String ansibleglobals;
    private String sedfilter;
    private String globalEnvironmentFilter;
    private String customExtraVars;

    public AnsibleGlobalConfigurePlugin(PluginLicenseManager licenseManager, BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        this.licenseManager = licenseManager;
    }


    /**
     * Always reloads all nine fields, replacing any values already set on this action; it only
     * fails if the Bandana lookup throws.
     */
    public String doDefault()
            throws Exception {

        forks = getValueAsString("ansible.plugin.forks");
        ansibleglobals = getValueAsString("ansible.plugin.ansibleglobals");
        knownhosts = getValueAsString("ansible.plugin.knownhosts");
        sshmux = getValueAsString("ansible.plugin.sshmux");
        sshopts = getValueAsString("ansible.plugin.sshopts");
        cypher = getValueAsString("ansible.plugin.cypher");
        sedfilter = getValueAsString("ansible.plugin.sedfilter");
        globalEnvironmentFilter = getValueAsString("com.ixmezo.ansible.environment.filter");
        customExtraVars = getValueAsString("com.ixmezo.ansible.environment.extravars");

        return "input";
    }

    /**
     * Writes every field, including null ones. It still returns SUCCESS when unlicensed, even
     * though setValue then stores nothing.
     */
    public String execute() throws Exception {

        setValue("ansible.plugin.ansibleglobals", ansibleglobals);
        setValue("ansible.plugin.forks", forks);
        setValue("ansible.plugin.knownhosts", knownhosts);
        setValue("ansible.plugin.sshmux", sshmux);
        setValue("ansible.plugin.sshopts", sshopts);
        setValue("ansible.plugin.cypher", cypher);
        setValue("ansible.plugin.sedfilter", sedfilter);
        setValue("com.ixmezo.ansible.environment.filter", globalEnvironmentFilter);
        setValue("com.ixmezo.ansible.environment.extravars", customExtraVars);

        return SUCCESS;
    }

    public String getCustomExtraVars() {
        return customExtraVars;
    }

    public void setCustomExtraVars(String customExtraVars) {
        this.customExtraVars = customExtraVars;
    }

    /**
     * Re-reads the stored value on every call and overwrites the field, so a value set on the
     * field but not yet saved is not returned.
     */
    public String getGlobalEnvironmentFilter() {
        globalEnvironmentFilter = getValueAsString("com.ixmezo.ansible.environment.filter");
        return globalEnvironmentFilter;
    }

    /**
     * Unlike the other setters, this persists at once, so the filter is stored even if execute
     * never runs; execute then stores it a second time.
     */
    public void setGlobalEnvironmentFilter(String globalEnvironmentFilter) {
        this.globalEnvironmentFilter = globalEnvironmentFilter;
        setValue("com.ixmezo.ansible.environment.filter", this.globalEnvironmentFilter);
    }

    /**
     * Builds a fresh ConditionEvaluator on each call, so the license is checked per key; an
     * unlicensed write returns without any error.
     */
    private void setValue(String key, Object obj) {
        ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if (!eval.evaluate(ConditionType.LICENSED)) return;
        bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key, obj);
    }

    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Key matching for defaults ignores case. An unsaved "ansible.plugin.sedfilter" yields
     * ".*secret.*", an unsaved key with no default yields "", and a stored value is cast to
     * String, so a non-String value would throw ClassCastException.
     */
    public String getValueAsString(String key) {
        ConditionEvaluator eval = new ConditionEvaluator(getLicenseManager());
        if (!eval.evaluate(ConditionType.LICENSED)) return "License not found";

        Object o = bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key);
        if (o == null) {
            if (key.equalsIgnoreCase("ansible.plugin.sshopts"))
                return " -o TCPKeepAlive=yes -o ServerAliveInterval=10 -o ConnectTimeout=20 -o ConnectionAttempts=3 ";
            if (key.equalsIgnoreCase("ansible.plugin.cypher"))
                return " aes128-gcm@openssh.com,aes128-ctr ";
            if (key.equalsIgnoreCase("ansible.plugin.sedfilter"))
                return ".*secret.*";
            return "";
        } else {
            return (String) o;
        }
    }

    /**
     * Lazy load: if forks is null, doDefault reloads every field, not just this one. Exceptions
     * are only printed, so the field can still be null afterwards.
     */
    public String getForks() {
        if (forks == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return forks;
    }

    public void setForks(String forks) {
        this.forks = forks;
    }

    /**
     * Same lazy load as getForks.
     */
    public String getKnownhosts() {
        if (knownhosts == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return knownhosts;
    }

    public void setKnownhosts(String knownhosts) {
        this.knownhosts = knownhosts;
    }

    public String getSshmux() {
        if (sshmux == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sshmux;
    }

    public void setSshmux(String sshmux) {
        this.sshmux = sshmux;
    }

    public String getAnsibleglobals() {
        if (ansibleglobals == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ansibleglobals;
    }

    public void setAnsibleglobals(String ansibleglobals) {
        this.ansibleglobals = ansibleglobals;
    }

    /**
     * Same lazy load as getForks; an unsaved value comes back as the keep-alive and timeout option
     * string from getValueAsString.
     */
    public String getSshopts() {
        if (sshopts == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sshopts;
    }

    public void setSshopts(String sshopts) {
        this.sshopts = sshopts;
    }

    public String getCypher() {
        if (cypher == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cypher;
    }

    public void setCypher(String cypher) {
        this.cypher = cypher;
    }

    /**
     * Same lazy load as getForks; an unsaved value comes back as ".*secret.*".
     */
    public String getSedfilter() {
        if (sedfilter == null) {
            try {
                doDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sedfilter;
    }

    public void setSedfilter(String sedfilter) {
        this.sedfilter = sedfilter;
    }
}
