// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.spring.container;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's components by name.
 */
public class ContainerManager
{
    private static final Map<String, Object> components = new HashMap<>();

    public static Object getComponent(String key)
    {
        return components.get(key);
    }

    public static void registerComponent(String key, Object component)
    {
        components.put(key, component);
    }
}
