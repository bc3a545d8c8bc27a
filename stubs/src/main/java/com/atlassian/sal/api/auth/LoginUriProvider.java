// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider
{
    /**
     * The login page that returns to the given address once signed in.
     */
    URI getLoginUri(URI returnUri);
}
