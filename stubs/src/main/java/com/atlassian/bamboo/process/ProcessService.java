// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.utils.process.ExternalProcess;

/**
 * Runs a command for a task, its output going to the task's build log.
 */
public interface ProcessService
{
    ExternalProcess executeExternalProcess(CommonTaskContext taskContext, ExternalProcessBuilder builder);
}
