// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.utils.process.ExternalProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

/**
 * Runs the command in its working directory with its extra environment; each stdout line goes to
 * the task's build log as a build entry and each stderr line as an error entry.
 */
public class ProcessServiceImpl implements ProcessService
{
    public ExternalProcess executeExternalProcess(CommonTaskContext taskContext, ExternalProcessBuilder builder)
    {
        BuildLogger buildLogger = taskContext.getBuildLogger();
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder(builder.getCommand()).directory(builder.getWorkingDirectory());
            if (builder.getEnv() != null)
                processBuilder.environment().putAll(builder.getEnv());
            Process process = processBuilder.start();
            Thread errors = new Thread(() -> copyLines(process.getErrorStream(), buildLogger::addErrorLogEntry));
            errors.start();
            copyLines(process.getInputStream(), buildLogger::addBuildLogEntry);
            errors.join();
            return new ExternalProcess(process.waitFor());
        }
        catch (IOException | InterruptedException e)
        {
            buildLogger.addErrorLogEntry("Could not run " + builder.getCommand() + ": " + e.getMessage());
            return new ExternalProcess(-1);
        }
    }

    private static void copyLines(InputStream stream, Consumer<String> log)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
        {
            reader.lines().forEach(log);
        }
        catch (IOException ignored)
        {
            // the process closed its stream
        }
    }
}
