// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

public interface CommonTaskType
{
    TaskResult execute(CommonTaskContext taskContext) throws TaskException;
}
