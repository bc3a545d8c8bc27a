/*
 * Tests ChainedBuildTask with a real event publisher registered in the container. A
 * comma-separated branch list should publish one TriggeringEvent per branch carrying the target
 * plan key, the build's variables and the triggering result key. A configuration without branches
 * should end in a TaskException.
 */
package com.ixmezo.bamboo.chain;

import com.atlassian.bamboo.build.logger.BuildLoggerImpl;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContextImpl;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.event.api.EventPublisherImpl;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChainedBuildTaskTest {

    @Test
    public void publishesOneEventPerBranchWithVariablesAndSettings() throws Exception {
        List<String> published = new ArrayList<>();
        EventPublisherImpl eventPublisher = new EventPublisherImpl();
        eventPublisher.register(event -> {
            Map<String, String> data = ((TriggeringEvent) event).getData();
            // Each event is flattened to branch, plan key, ENV variable and entityKey, so one
            // assertion checks both the order and the content of every event.
            published.add(data.get(Constants.BUILD_BRANCH_NAME) + " " + data.get(Constants.BUILD_PLUGIN_KEY) + " " + data.get("ENV") + " " + data.get("entityKey"));
        });
        ContainerManager.registerComponent("eventPublisher", eventPublisher);
        ConfigurationMap configuration = new ConfigurationMap();
        configuration.putAll(Map.of(Constants.BUILD_PLUGIN_KEY, "PRJ-NEXT", Constants.BUILD_BRANCH_NAME, "main,release"));
        // planRepository.branch is x so the assertion shows that the configured branch list, not
        // the repository branch, names the events' branches.
        CommonContext commonContext = new CommonContext("Build", "PRJ-BUILD-1", new VariableContext(Map.of("ENV", "qa", "planRepository.branch", "x")));

        new ChainedBuildTask().execute(new CommonTaskContextImpl(commonContext, new File("."), configuration, new BuildLoggerImpl()));

        assertEquals(List.of("main PRJ-NEXT qa PRJ-BUILD-1", "release PRJ-NEXT qa PRJ-BUILD-1"), published);
    }

    @Test(expected = TaskException.class)
    public void failsWhenNoEventCanBePublished() throws Exception {
        ConfigurationMap configuration = new ConfigurationMap();
        configuration.put(Constants.BUILD_PLUGIN_KEY, "PRJ-NEXT");

        new ChainedBuildTask().execute(new CommonTaskContextImpl(new CommonContext("Build", "PRJ-BUILD-1", new VariableContext(Map.of())), new File("."), configuration, new BuildLoggerImpl()));
    }
}
