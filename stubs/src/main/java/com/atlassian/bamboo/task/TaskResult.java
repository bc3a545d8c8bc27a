// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

import java.util.Map;

public class TaskResult
{
    private final boolean successful;
    private final Map<String, String> resultData;

    public TaskResult(boolean successful, Map<String, String> resultData)
    {
        this.successful = successful;
        this.resultData = resultData;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public Map<String, String> getResultData()
    {
        return resultData;
    }
}
