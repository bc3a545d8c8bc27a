// Stand-in for the host's sign-in (Bamboo's and SAL's user services): no real authentication.
package com.atlassian.bamboo.user;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

import javax.servlet.http.HttpServletRequest;

/**
 * The one user the host says is signed in, on every request, or nobody when the name is null.
 */
public class BambooAuthenticationContextImpl implements BambooAuthenticationContext, UserManager
{
    private final String userName;

    public BambooAuthenticationContextImpl(String userName)
    {
        this.userName = userName;
    }

    public User getUser()
    {
        return userName == null ? null : () -> userName;
    }

    /**
     * The request is ignored here, unlike SAL's UserManager, which gives the user signed in on
     * that request.
     */
    public String getRemoteUsername(HttpServletRequest request)
    {
        return userName;
    }
}
