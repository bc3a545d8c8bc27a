// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.v2.build.agent.capability.Requirement;

import java.util.Set;

public interface TaskRequirementSupport
{
    Set<Requirement> calculateRequirements(TaskDefinition taskDefinition);
}
