// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.utils.error;

public class SimpleErrorCollection implements ErrorCollection
{
}
