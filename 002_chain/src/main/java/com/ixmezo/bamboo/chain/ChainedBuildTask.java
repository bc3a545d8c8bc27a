/*
 * Gathers the running task's effective variables, runtime task context, display name, entity key
 * and configuration into one string map and publishes it as a TriggeringEvent. If the configured
 * branch value contains commas, one event is published per branch with that branch written into
 * the map. Otherwise a single event carries the map as built. Any failure is rethrown as a
 * TaskException, so success is reported only after publishing.
 */
package com.ixmezo.bamboo.chain;

import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;

public class ChainedBuildTask implements CommonTaskType {

    EventPublisher eventPublisher;

    /**
     * Fetches the publisher from the container on first use and caches it in the field, so later
     * calls reuse it.
     */
    public EventPublisher getEventPublisher() {
        if (eventPublisher == null) {
            eventPublisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
        }
        return eventPublisher;
    }

    public TaskResult execute(final CommonTaskContext taskContext) throws TaskException {
        try {
            final String key = taskContext.getConfigurationMap().get(Constants.BUILD_PLUGIN_KEY);
            final String branchName = taskContext.getConfigurationMap().get(Constants.BUILD_BRANCH_NAME);
            final String revision = taskContext.getConfigurationMap().get(Constants.BUILD_REVISION_NAME);
            final String variables = taskContext.getConfigurationMap().get(Constants.BUILD_VARIABLES_NAME);

            HashMap<String, String> data = new HashMap<String, String>();
            for (String name : taskContext.getCommonContext().getVariableContext().getEffectiveVariables().keySet()) {
                // Variables whose names contain "planRepository" anywhere are left out of the
                // event data.
                if (!name.contains("planRepository")) {
                    data.put(name, taskContext.getCommonContext().getVariableContext()
                            .getEffectiveVariables().get(name).getValue());
                }
            }
            // Later puts overwrite earlier ones, so runtime values replace variables of the same
            // name, and configuration entries, copied last, win over both.
            for (String name : taskContext.getRuntimeTaskContext().keySet()) {
                data.put(name, taskContext.getRuntimeTaskContext().get(name));
            }
            data.put("displayName", taskContext.getCommonContext().getDisplayName());
            data.put("entityKey", taskContext.getCommonContext().getEntityKey().toString());
            for (String name : taskContext.getConfigurationMap().keySet()) {
                data.put(name, taskContext.getConfigurationMap().get(name));
            }
            // A null branch value throws here and surfaces as a TaskException. Splitting is not
            // trimmed, so "a, b" publishes events for "a" and " b".
            if (branchName.contains(",")) {
                for (String branch : branchName.split(",")) {
                    data.put(Constants.BUILD_BRANCH_NAME, branch);
                    // The configuration copy above already put these same revision and variables
                    // values, so these puts write identical values again.
                    if (revision != null && revision.trim().length() > 0) {
                        data.put(Constants.BUILD_REVISION_NAME, revision);
                    }
                    if (variables != null && variables.trim().length() > 0) {
                        data.put(Constants.BUILD_VARIABLES_NAME, variables);
                    }
                    // The same map object goes to every event and is changed before the next one
                    // is built.
                    getEventPublisher().publish(new TriggeringEvent(data));
                }
            } else {
                getEventPublisher().publish(new TriggeringEvent(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No event was published, so the build must not go on as if the chain were triggered.
            throw new TaskException("Failed to publish the chained build event", e);
        }
        return TaskResultBuilder.newBuilder(taskContext).success().build();
    }
}
