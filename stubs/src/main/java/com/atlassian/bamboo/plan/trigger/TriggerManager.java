// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.plan.trigger;

import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

import java.util.Map;

public interface TriggerManager
{
    TriggerReason getTriggerReason(String triggerReasonKey, Map<String, String> parameters);
}
