// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.plugin.web;

import java.util.Map;

/**
 * Decides whether a web item is shown.
 */
public interface Condition
{
    boolean shouldDisplay(Map<String, Object> context);
}
