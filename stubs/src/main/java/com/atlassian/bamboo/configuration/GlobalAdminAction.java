// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.configuration;

import com.atlassian.bamboo.ww2.BambooActionSupport;

/**
 * Base of administration screens.
 */
public class GlobalAdminAction extends BambooActionSupport
{
}
