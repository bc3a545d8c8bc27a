// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.ww2;

/**
 * Base of web actions: the host binds request fields to setters, calls the action's method and
 * renders the template of the result it returns.
 */
public class BambooActionSupport
{
    public static final String SUCCESS = "success";
}
