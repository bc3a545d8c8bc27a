// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.plan.trigger;

import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

import java.util.Map;

public class TriggerManagerImpl implements TriggerManager
{
    public TriggerReason getTriggerReason(String triggerReasonKey, Map<String, String> parameters)
    {
        return new TriggerReason(triggerReasonKey, parameters);
    }
}
