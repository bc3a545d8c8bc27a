// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.user;

public interface User
{
    String getName();
}
