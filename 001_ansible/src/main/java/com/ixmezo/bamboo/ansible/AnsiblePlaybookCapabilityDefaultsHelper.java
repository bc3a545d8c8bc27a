/*
 * Adds agent capabilities for the ansible and ansible-playbook executables that CapabilityHelper
 * can locate. Each executable found gets a capability holding its absolute path. When the first
 * line of its "--version" output starts with the tool name, it also gets a version-suffixed path
 * capability and a capability holding the version text. The two tools are handled by identical,
 * independent blocks.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilityDefaultsHelper;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AnsiblePlaybookCapabilityDefaultsHelper implements CapabilityDefaultsHelper {


    @NotNull
    @Override
    public CapabilitySet addDefaultCapabilities(CapabilitySet capabilitySet) {
        File defaultPath;

        // A null location means ansible was not found, so none of its three capabilities are
        // added.
        defaultPath = CapabilityHelper.getLocation("ansible");

        if (defaultPath != null)
        {
            CapabilityImpl capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible.ansible", defaultPath.getAbsolutePath());
            capabilitySet.addCapability(capability);

            try {
                // Only the first output line is used; its second space-separated token is taken as
                // the version. For example, "ansible 2.9.6" gives keys ending in "ansible-2.9.6"
                // (path) and "ansible-version" (value "2.9.6").
                String versionString = ProcessManagement.executeCommand("ansible --version").get(0);
                if (versionString.startsWith("ansible")) {
                    String version = versionString.split(" ")[1];
                    capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible.ansible-" + version, defaultPath.getAbsolutePath());
                    capabilitySet.addCapability(capability);
                    capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible.ansible-version", version);
                    capabilitySet.addCapability(capability);
                }
            }
            catch (Exception e) {
                // version capabilities are optional
            }

        }


        defaultPath = CapabilityHelper.getLocation("ansible-playbook");

        if (defaultPath != null)
        {
            CapabilityImpl capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible-playbook.ansible-playbook", defaultPath.getAbsolutePath());
            capabilitySet.addCapability(capability);

            try {
                // The prefix check requires "ansible-playbook", so output from a different tool
                // adds no version capabilities.
                String versionString = ProcessManagement.executeCommand("ansible-playbook --version").get(0);
                if (versionString.startsWith("ansible-playbook")) {
                    String version = versionString.split(" ")[1];
                    capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible-playbook.ansible-playbook-" + version, defaultPath.getAbsolutePath());
                    capabilitySet.addCapability(capability);
                    capability = new CapabilityImpl(CapabilityDefaultsHelper.CAPABILITY_BUILDER_PREFIX + ".ansible-playbook.ansible-playbook-version", version);
                    capabilitySet.addCapability(capability);
                }
            }
            catch (Exception e) {
                // version capabilities are optional
            }
        }


        // Returns the same set it was given, now with any added capabilities.
        return capabilitySet;
    }



}
