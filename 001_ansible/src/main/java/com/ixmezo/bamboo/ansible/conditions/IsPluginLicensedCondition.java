/*
 * Shows or hides plugin web items and web resources by license state, asking the injected
 * evaluator for the LICENSED check; both the web-fragment and URL-reading paths use that one
 * result.
 */
package com.ixmezo.bamboo.ansible.conditions;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;

import java.util.Map;

public class IsPluginLicensedCondition extends SimpleUrlReadingCondition implements Condition {
    private ConditionEvaluator conditionEvaluator;

    public IsPluginLicensedCondition(ConditionEvaluator conditionEvaluator) {
        this.conditionEvaluator = conditionEvaluator;
    }

    @Override
    protected boolean isConditionTrue() {
        return this.conditionEvaluator.evaluate(ConditionType.LICENSED);
    }

    @Override
    protected String queryKey() {
        // Query parameter key under which the condition's result is carried in web-resource URLs.
        return "cvsansibleplugin";
    }

    /**
     * Ignores the context map and evaluates again on each call.
     */
    public boolean shouldDisplay(Map<String, Object> context) {
        return isConditionTrue();
    }
}
