// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.plan;

public class PlanResultKey
{
}
