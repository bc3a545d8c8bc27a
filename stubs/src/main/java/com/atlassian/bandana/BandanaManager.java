// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bandana;

/**
 * Settings store: a value per context and key.
 */
public interface BandanaManager
{
    Object getValue(BandanaContext context, String key);

    void setValue(BandanaContext context, String key, Object value);
}
