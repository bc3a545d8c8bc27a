package com.ixmezo.bamboo.chain;

import java.util.Map;

/**
 * Published by ChainedBuildTask: the variables, runtime data and settings of the build that
 * triggers the chain.
 */
public class TriggeringEvent {

    private final Map<String, String> data;

    public TriggeringEvent(Map<String, String> data) {
        // The map is kept as passed, not copied, so the publisher's later changes show through
        // getData.
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
