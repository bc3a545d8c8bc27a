/*
 * Shared by the Ansible task tests. Each runner owns an in-memory Bandana store registered in the
 * container and a build logger read back as text; the detected capability set is computed once per
 * JVM. A test calls configure, then run, which replaces commonContext so the last run's result can
 * be read from it.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.BuildLoggerImpl;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskContextImpl;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bandana.BandanaManagerImpl;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Does the agent's part for a test: saves a form through a configurator and runs a task with it.
 */
class TaskRunner
{
    /**
     * Filled once and reused by every test; read and written only inside the synchronized
     * capabilities().
     */
    private static CapabilitySet detected;

    final BandanaManagerImpl bandana = new BandanaManagerImpl();
    final BuildLoggerImpl buildLogger = new BuildLoggerImpl();
    CommonContext commonContext;

    TaskRunner()
    {
        // Makes this runner's store the container's bandanaManager, so tests can inspect what the
        // task saved through the bandana field.
        ContainerManager.registerComponent("bandanaManager", bandana);
    }

    static synchronized CapabilitySet capabilities()
    {
        if (detected == null)
            detected = new AnsiblePlaybookCapabilityDefaultsHelper().addDefaultCapabilities(new CapabilitySet());
        return detected;
    }

    /**
     * The create form's defaults with the given fields typed over them, saved by the configurator.
     */
    static ConfigurationMap configure(AbstractTaskConfigurator configurator, Map<String, String> typed)
    {
        Map<String, Object> form = new HashMap<>();
        configurator.populateContextForCreate(form);
        Map<String, String> fields = new HashMap<>();
        // The cast expects every create-form default to be a String; any other value throws
        // ClassCastException here.
        form.forEach((name, value) -> fields.put(name, (String) value));
        fields.putAll(typed);
        ConfigurationMap configuration = new ConfigurationMap();
        // Passing no previous definition saves the form as a new task, and the parameters carry no
        // uploaded files.
        configuration.putAll(configurator.generateTaskConfigMap(new ActionParametersMap(fields, new HashMap<>()), null));
        return configuration;
    }

    TaskResult run(CommonTaskType task, File workingDirectory, ConfigurationMap configuration, Map<String, String> variables) throws TaskException
    {
        commonContext = new CommonContext("Test build", "TEST-BUILD-1", new VariableContext(variables));
        return task.execute(new CommonTaskContextImpl(commonContext, workingDirectory, configuration, buildLogger));
    }

    String log()
    {
        return buildLogger.getEntries().stream().map(LogEntry::getUnstyledLog).collect(Collectors.joining("\n"));
    }
}
