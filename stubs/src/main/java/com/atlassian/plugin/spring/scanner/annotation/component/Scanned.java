// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.plugin.spring.scanner.annotation.component;

/**
 * Marks a class whose constructor the plug-in's container fills.
 */
public @interface Scanned
{
}
