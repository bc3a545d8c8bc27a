// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    /**
     * The name of the user signed in on this request, or null.
     */
    String getRemoteUsername(HttpServletRequest request);
}
