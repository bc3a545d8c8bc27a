// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.utils.process;

/**
 * A finished process.
 */
public class ExternalProcess
{
    private final int exitCode;

    public ExternalProcess(int exitCode)
    {
        this.exitCode = exitCode;
    }

    public int getExitCode()
    {
        return exitCode;
    }
}
