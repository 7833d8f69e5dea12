/*
 * Runs CrossFrameProtectionFilter with init parameters served by a proxied FilterConfig and a GET
 * request that may carry an Origin header. It checks the X-FRAME-OPTIONS and X-UA-Compatible
 * headers the filter sets, and every run asserts the chain was still called.
 */
package com.selnolia.dcm.core.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnolia.dcm.Fakes;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;

import org.junit.Test;

public class CrossFrameProtectionFilterTest {

  private Fakes.Res run(Map<String, String> params, String origin) throws Exception {
    CrossFrameProtectionFilter f = new CrossFrameProtectionFilter();
    f.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {FilterConfig.class},
        (p, m, a) -> m.getName().equals("getInitParameter") ? params.get((String) a[0]) : null));
    Map<String, String> headers = new HashMap<>();
    if (origin != null) {
      headers.put("Origin", origin);
    }
    Fakes.Res res = new Fakes.Res();
    // A one-element array lets the lambda record the call, because a lambda cannot assign a local
    // variable.
    boolean[] passed = {false};
    f.doFilter(Fakes.request(headers, null), Fakes.response(res), (FilterChain) (q, r) -> passed[0] = true);
    assertTrue("the chain goes on", passed[0]);
    return res;
  }

  @Test
  public void headersFollowInitParams() throws Exception {
    // With no init parameters the defaults apply whatever the Origin: SAMEORIGIN and
    // IE=EmulateIE8.
    Fakes.Res res = run(new HashMap<>(), "http://evil.example");
    assertEquals("SAMEORIGIN", res.headers.get("X-FRAME-OPTIONS"));
    assertEquals("IE=EmulateIE8", res.headers.get("X-UA-Compatible"));

    Map<String, String> p = new HashMap<>();
    p.put("option", "DENY");
    p.put("compatibilityMode", "skip");
    p.put("allowedOrigins", "http://127.0.0.1:8080, *.shop.test");
    assertEquals("ALLOW-FROM HTTP://127.0.0.1:8080", run(p, "HTTP://127.0.0.1:8080").headers.get("X-FRAME-OPTIONS"));
    assertEquals("ALLOW-FROM http://a.shop.test", run(p, "http://a.shop.test").headers.get("X-FRAME-OPTIONS"));
    Fakes.Res other = run(p, "http://other.test");
    assertEquals("DENY", other.headers.get("X-FRAME-OPTIONS"));
    assertFalse(other.headers.containsKey("X-UA-Compatible"));
    // A blank Origin matches nothing, so the configured option is used.
    assertEquals("DENY", run(p, " ").headers.get("X-FRAME-OPTIONS"));

    // "Skip" in mixed case must still drop the header, as "skip" did for compatibilityMode.
    p.put("option", "Skip");
    assertFalse(run(p, "http://a.shop.test").headers.containsKey("X-FRAME-OPTIONS"));
  }
}
