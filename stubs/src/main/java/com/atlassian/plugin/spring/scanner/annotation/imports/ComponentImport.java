// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.plugin.spring.scanner.annotation.imports;

/**
 * Marks a constructor parameter the host's container supplies.
 */
public @interface ComponentImport
{
}
