// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Describes a command to run: its arguments, extra environment and working directory.
 */
public class ExternalProcessBuilder
{
    private List<String> command;
    private Map<String, String> env;
    private File workingDirectory;

    public ExternalProcessBuilder command(List<String> command)
    {
        this.command = command;
        return this;
    }

    public ExternalProcessBuilder env(Map<String, String> env)
    {
        this.env = env;
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory)
    {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public List<String> getCommand()
    {
        return command;
    }

    public Map<String, String> getEnv()
    {
        return env;
    }

    public File getWorkingDirectory()
    {
        return workingDirectory;
    }
}
