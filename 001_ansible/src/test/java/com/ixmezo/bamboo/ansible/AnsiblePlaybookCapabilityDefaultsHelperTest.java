/*
 * Checks capability detection against the real machine: both Ansible capability keys must be
 * filled with paths to files that can be executed, so the test passes only where those programs
 * are installed where the helper looks.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AnsiblePlaybookCapabilityDefaultsHelperTest
{
    @Test
    public void findsBothExecutablesOnThePath()
    {
        CapabilitySet capabilities = new AnsiblePlaybookCapabilityDefaultsHelper().addDefaultCapabilities(new CapabilitySet());

        assertTrue(new File(capabilities.getCapability(Constants.ANSIBLE_CAPABILITY_KEY).getValue()).canExecute());
        assertTrue(new File(capabilities.getCapability(Constants.ANSIBLE_PLAY_CAPABILITY_KEY).getValue()).canExecute());
    }
}
