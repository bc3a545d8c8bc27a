// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.CommonContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommonTaskContextImpl implements CommonTaskContext
{
    private final CommonContext commonContext;
    private final File workingDirectory;
    private final ConfigurationMap configurationMap;
    private final BuildLogger buildLogger;
    private final Map<String, String> runtimeTaskContext = new HashMap<>();

    public CommonTaskContextImpl(CommonContext commonContext, File workingDirectory, ConfigurationMap configurationMap, BuildLogger buildLogger)
    {
        this.commonContext = commonContext;
        this.workingDirectory = workingDirectory;
        this.configurationMap = configurationMap;
        this.buildLogger = buildLogger;
    }

    public BuildLogger getBuildLogger()
    {
        return buildLogger;
    }

    public ConfigurationMap getConfigurationMap()
    {
        return configurationMap;
    }

    public CommonContext getCommonContext()
    {
        return commonContext;
    }

    public File getWorkingDirectory()
    {
        return workingDirectory;
    }

    public Map<String, String> getRuntimeTaskContext()
    {
        return runtimeTaskContext;
    }
}
