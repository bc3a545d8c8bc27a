// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

public interface LogMutator
{
    LogEntry mutate(LogEntry logEntry);

    LogEntry mutateError(LogEntry logEntry);
}
