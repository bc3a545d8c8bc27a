package com.ixmezo.bamboo.ansible;

/**
 * A deployment variable offered on the deployment version screen: its key and default value.
 */
public class AnsibleVariableDefinition
{
    private final String key;
    private final String value;

    public AnsibleVariableDefinition(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Renders as key=value: key "env" with value "qa" gives "env=qa"; a null part prints as
        // "null".
        return key + "=" + value;
    }
}
