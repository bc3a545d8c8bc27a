// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.build;

/**
 * One line of a build log.
 */
public class LogEntry
{
    private final String log;

    public LogEntry(String log)
    {
        this.log = log;
    }

    public String getUnstyledLog()
    {
        return log;
    }

    public LogEntry cloneAndMutate(String newLog)
    {
        return new LogEntry(newLog);
    }
}
