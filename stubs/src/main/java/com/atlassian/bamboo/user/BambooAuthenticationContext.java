// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.user;

import com.atlassian.user.User;

/**
 * Tells who is signed in.
 */
public interface BambooAuthenticationContext
{
    User getUser();
}
