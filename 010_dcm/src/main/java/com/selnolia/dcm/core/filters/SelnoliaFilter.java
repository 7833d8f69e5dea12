package com.selnolia.dcm.core.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Base of the program's filters: executeFilter runs once per request (also when the request is
 * forwarded or included on the server); a filter passes the request on by calling
 * super.doFilter, which then goes straight down the chain.
 */
public abstract class SelnoliaFilter implements Filter {

  protected FilterConfig m_filterConfig = null;

  public void init(FilterConfig filterConfig) throws ServletException {
    m_filterConfig = filterConfig;
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
      throws IOException, ServletException {
    String marker = getClass().getName() + ".filtered";
    if (request.getAttribute(marker) != null) {
      filterChain.doFilter(request, response);
      return;
    }
    request.setAttribute(marker, Boolean.TRUE);
    executeFilter(request, response, filterChain);
  }

  /**
   * The filter's work; it ends with super.doFilter(request, response, filterChain) to go on.
   */
  protected abstract void executeFilter(ServletRequest request, ServletResponse response,
                                        FilterChain filterChain) throws IOException, ServletException;

  public void destroy() {
  }
}
