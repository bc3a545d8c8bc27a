// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.build.logger;

import java.util.List;

/**
 * The log of one build; every entry passes through the mutator stack before it is kept.
 */
public interface BuildLogger
{
    void addBuildLogEntry(String log);

    void addErrorLogEntry(String log);

    List<LogMutator> getMutatorStack();
}
