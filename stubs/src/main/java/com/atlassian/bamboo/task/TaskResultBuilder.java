// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import com.atlassian.utils.process.ExternalProcess;

import java.util.HashMap;

/**
 * Builds a task's result; it fails unless success() is called or a process ends with exit code 0.
 */
public class TaskResultBuilder
{
    private boolean successful;

    public static TaskResultBuilder newBuilder(CommonTaskContext taskContext)
    {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success()
    {
        successful = true;
        return this;
    }

    public TaskResultBuilder checkReturnCode(ExternalProcess process)
    {
        successful = process.getExitCode() == 0;
        return this;
    }

    public TaskResult build()
    {
        return new TaskResult(successful, new HashMap<>());
    }
}
