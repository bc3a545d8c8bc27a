// Stand-in for Bamboo (the host): a plain working implementation of what it hands the plug-ins.
package com.atlassian.bandana;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps settings in memory for as long as the host runs.
 */
public class BandanaManagerImpl implements BandanaManager
{
    private final Map<BandanaContext, Map<String, Object>> values = new HashMap<>();

    public synchronized Object getValue(BandanaContext context, String key)
    {
        return values.getOrDefault(context, Map.of()).get(key);
    }

    public synchronized void setValue(BandanaContext context, String key, Object value)
    {
        values.computeIfAbsent(context, c -> new HashMap<>()).put(key, value);
    }
}
