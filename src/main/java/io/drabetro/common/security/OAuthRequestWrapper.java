/*
 * Wraps an HTTP servlet request and overrides nothing, so each call goes straight to the wrapped
 * request.
 */
package io.drabetro.common.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class OAuthRequestWrapper extends HttpServletRequestWrapper {

    public OAuthRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
