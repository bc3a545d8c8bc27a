/*
 * Eagerly created singleton that lists a fixed set of Ansible deployment variable names, each with
 * an empty value.
 */
package com.ixmezo.bamboo.ansible;

import java.util.ArrayList;
import java.util.List;

public class AnsibleVariableDefinitionManager
{

    private static AnsibleVariableDefinitionManager ourInstance = new AnsibleVariableDefinitionManager();

    public static AnsibleVariableDefinitionManager getInstance()
    {
        return ourInstance;
    }

    private AnsibleVariableDefinitionManager()
    {

    }

    /**
     * Builds a new list on every call, always holding the same six names in the same order.
     * environmentId is never read, so every environment gets identical definitions.
     */
    public List<AnsibleVariableDefinition> getDeploymentEnvironmentVariables(Long environmentId)
    {
        ArrayList<AnsibleVariableDefinition> v = new ArrayList<AnsibleVariableDefinition>();
        v.add (new AnsibleVariableDefinition ("ANSIBLE_HOSTS", ""));
        v.add (new AnsibleVariableDefinition ("ANSIBLE_TAGS", ""));
        v.add (new AnsibleVariableDefinition ("EXTRA_VARS", ""));
        v.add (new AnsibleVariableDefinition ("ANSIBLE_DEBUG", ""));
        v.add (new AnsibleVariableDefinition ("AUTO_UPDATE_HOSTS_AND_TAGS", ""));
        v.add (new AnsibleVariableDefinition ("SKIP_DEPLOYMENT", ""));
        return v;
    }
}
