/*
 * Configuration keys read by the task, each formed by prefixing "custom.bamboo." to a short name.
 */
package com.ixmezo.bamboo.chain;

public class Constants {
    public static final String PREFIX = "custom.bamboo.";
    public static final String BUILD_PLUGIN_KEY = PREFIX + "plan.key";
    public static final String BUILD_BRANCH_NAME = PREFIX + "branchName";
    public static final String BUILD_VARIABLES_NAME = PREFIX + "variables";
    public static final String BUILD_REVISION_NAME = PREFIX + "revision";
}
