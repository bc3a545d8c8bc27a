package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.LogMutator;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Custom LogMutator implement that cleansed logs replacing all occurrences of the configured Regular Expression with
 * a fixed string without going into details. It also collects all hosts and tags that were targeted by the Ansible run
 *
 */
public class AnsibleLogMutator implements LogMutator {

    private final String regexp;
    Set<String> hosts;
    Set<String> tags;

    public Set<String> getHosts() {
        return hosts;
    }

    public void setHosts(Set<String> hosts) {
        this.hosts = hosts;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * Takes the text inside the brackets at the end of a line containing " TAGS: ", for example "x
     * TAGS: [a, b]" gives "a, b".
     */
    Pattern pTags = Pattern.compile(".* TAGS: \\[(.*)\\]$");
    /**
     * Takes the text inside [u'...'], which starts a line after leading spaces; the host names in
     * it are split on ':'.
     */
    Pattern pHosts = Pattern.compile("^ +pattern: \\[u'(.*)'\\]");

    public AnsibleLogMutator(String regexp) {
        hosts = new HashSet<>();
        tags = new HashSet<>();
        this.regexp = regexp;
    }

    @Override
    public LogEntry mutate(@NotNull LogEntry logEntry) {
        return createMutatedLog(logEntry);
    }

    @Override
    public LogEntry mutateError(@NotNull LogEntry logEntry) {
        return createMutatedLog(logEntry);
    }

    /**
     * Returns a log entry of the same format and metadata as the original one but with cleansed log
     */
    private LogEntry createMutatedLog(LogEntry originalLogEntry) {

        String modifiedLog;
        // Tags and hosts are gathered from the unstyled text before masking, so a masked value can
        // still appear in these sets.
        Matcher m = pTags.matcher(originalLogEntry.getUnstyledLog());
        if (m.find()) {
            for (String s : m.group(1).split(","))
                if (s.trim().length() > 0) tags.add(s.trim());
        }
        m = pHosts.matcher(originalLogEntry.getUnstyledLog());
        if (m.find()) {
            for (String s : m.group(1).split(":"))
                if (s.trim().length() > 0) hosts.add(s.trim());
        }

        try {
            // The setting is used as a regex, so an invalid pattern throws here; the whole line is
            // then swapped for a notice so the raw text is never shown.
            modifiedLog = originalLogEntry.getUnstyledLog().replaceAll(regexp, "***MASKED***");
        } catch (Exception e) {
            return originalLogEntry.cloneAndMutate("Global REGEXP is invalid");
        }
        return originalLogEntry.cloneAndMutate(modifiedLog);
    }
}
