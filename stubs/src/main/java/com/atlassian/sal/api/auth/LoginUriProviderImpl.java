// Stand-in for the host's sign-in (SAL's login URI provider): no login page is served here.
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProviderImpl implements LoginUriProvider
{
    /**
     * Bamboo's login page, with the address to return to as its destination.
     */
    public URI getLoginUri(URI returnUri)
    {
        return URI.create("/userlogin.action?destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
