// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * A capability an agent must have; matching it against agents is the host's work, not done here.
 */
public class RequirementImpl implements Requirement
{
    private final String key;

    /**
     * regexMatch and match are ignored in this stub; Bamboo's RequirementImpl keeps both.
     */
    public RequirementImpl(String key, boolean regexMatch, String match)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
