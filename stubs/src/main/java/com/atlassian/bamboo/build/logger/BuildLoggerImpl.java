// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a build's log in memory; each entry goes through the mutator stack first.
 */
public class BuildLoggerImpl implements BuildLogger
{
    private final List<LogMutator> mutatorStack = new ArrayList<>();
    private final List<LogEntry> entries = new ArrayList<>();

    public synchronized void addBuildLogEntry(String log)
    {
        LogEntry entry = new LogEntry(log);
        for (LogMutator mutator : mutatorStack)
            entry = mutator.mutate(entry);
        entries.add(entry);
    }

    public synchronized void addErrorLogEntry(String log)
    {
        LogEntry entry = new LogEntry(log);
        for (LogMutator mutator : mutatorStack)
            entry = mutator.mutateError(entry);
        entries.add(entry);
    }

    public List<LogMutator> getMutatorStack()
    {
        return mutatorStack;
    }

    public synchronized List<LogEntry> getEntries()
    {
        return new ArrayList<>(entries);
    }
}
