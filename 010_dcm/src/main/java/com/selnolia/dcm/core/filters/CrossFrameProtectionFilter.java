/*
 * Adds framing and browser-compatibility headers to each response, then passes the request down
 * the chain. init lets three optional filter parameters replace the defaults. doFilter writes
 * X-FRAME-OPTIONS unless option is "skip", and switches it to ALLOW-FROM the request's Origin when
 * that origin matches an entry in the comma-separated allowedOrigins list. It then writes
 * X-UA-Compatible unless compatibilityMode is "skip".
 */
package com.selnolia.dcm.core.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrossFrameProtectionFilter implements Filter {
    /**
     * Stays null when the parameter is absent, and then no Origin can change the frame option.
     */
    private String allowedOriginsString = null;
    private String option = "SAMEORIGIN";
    private String compatibilityMode = "IE=EmulateIE8";

    public void init(FilterConfig filterConfig) throws ServletException {
        if (filterConfig.getInitParameter("option") != null) {
            option = filterConfig.getInitParameter("option");
        }

        if (filterConfig.getInitParameter("compatibilityMode") != null) {
            compatibilityMode = filterConfig.getInitParameter("compatibilityMode");
        }

        if (filterConfig.getInitParameter("allowedOrigins") != null) {
            allowedOriginsString = filterConfig.getInitParameter("allowedOrigins");
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        HttpServletResponse res = (HttpServletResponse) response;
        HttpServletRequest req = (HttpServletRequest) request;

        if (!option.equalsIgnoreCase("skip")) {
            // per-request value, so one request's origin does not leak into the next
            String frameOption = option;
            String origin = req.getHeader("Origin");
            if (allowedOriginsString != null && (origin != null && origin.trim().length() > 0)) {
                String[] allowedOrigins = allowedOriginsString.split(",");
                // The first matching entry wins. Entries that start with neither "*" nor "http"
                // never match.
                for (String allowedOrigin : allowedOrigins) {
                    allowedOrigin = allowedOrigin.trim();

                    if (allowedOrigin.startsWith("*")) {
                        if (origin.endsWith(allowedOrigin.substring(1))) {
                            frameOption = "ALLOW-FROM " + origin;
                            break;
                        }
                    } else if (allowedOrigin.startsWith("http") && origin.equalsIgnoreCase(allowedOrigin)) {
                        // we found the origin in the list of allowed origins
                        // Change the policy to ALLOW-FROM this URL
                        frameOption = "ALLOW-FROM " + origin;
                        break;
                    }
                }
            }

            // addHeader is used when the header is absent, and setHeader replaces an existing
            // value, so the response carries one value.
            if (!res.containsHeader("X-FRAME-OPTIONS")) {
                res.addHeader("X-FRAME-OPTIONS", frameOption);
            } else {
                res.setHeader("X-FRAME-OPTIONS", frameOption);
            }
        }

        if (!compatibilityMode.equalsIgnoreCase("skip")) {
            if (!res.containsHeader("X-UA-Compatible")) {
                res.addHeader("X-UA-Compatible", compatibilityMode);
            } else {
                res.setHeader("X-UA-Compatible", compatibilityMode);
            }
        }

        // The headers are set before the chain runs, while the response is not yet committed.
        filterChain.doFilter(request, response);
    }

    public void destroy() {}
}
