// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.CommonContext;

import java.io.File;
import java.util.Map;

/**
 * What the host hands a running task.
 */
public interface CommonTaskContext
{
    BuildLogger getBuildLogger();

    ConfigurationMap getConfigurationMap();

    CommonContext getCommonContext();

    File getWorkingDirectory();

    Map<String, String> getRuntimeTaskContext();
}
