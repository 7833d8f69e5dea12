/*
 * Builds servlet request and response doubles as dynamic proxies. Each proxy handles a few methods
 * by name and answers every other call with a default from none. The response proxy records
 * content type, headers and body into a Res, which the test then inspects.
 */
package com.selnolia.dcm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Minimal servlet request/response doubles for the tests. */
public class Fakes {

  /**
   * Filled in by the response proxy. Nothing in this file changes status, so it stays 200.
   */
  public static class Res {
    public int status = 200;
    public String contentType;
    public final Map<String, String> headers = new HashMap<>();
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
  }

  /**
   * Default answer for unhandled methods: false for boolean, 0 for int and long, and null for
   * everything else, including void.
   */
  static Object none(Class<?> t) {
    if (t == boolean.class) {
      return Boolean.FALSE;
    }
    return t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
  }

  /** A POST request with the body, or a GET request with the headers when body is null. */
  public static HttpServletRequest request(Map<String, String> headers, byte[] body) {
    // Per-request attribute store, so a setAttribute is seen by a later getAttribute on the same
    // request.
    Map<String, Object> attrs = new HashMap<>();
    return (HttpServletRequest) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class[] {HttpServletRequest.class},
        (p, m, a) -> switch (m.getName()) {
          // Header names must match the test's map keys exactly.
          case "getHeader" -> headers.get((String) a[0]);
          case "getAttribute" -> attrs.get((String) a[0]);
          case "setAttribute" -> attrs.put((String) a[0], a[1]);
          case "getParameterNames" -> Collections.emptyEnumeration();
          case "getContextPath" -> "";
          // Every getInputStream call builds a new stream that starts at the beginning of the
          // body.
          case "getInputStream" -> new ServletInputStream() {
            final ByteArrayInputStream in = new ByteArrayInputStream(body);
            public int read() { return in.read(); }
          };
          default -> none(m.getReturnType());
        });
  }

  public static HttpServletResponse response(Res r) {
    return (HttpServletResponse) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class[] {HttpServletResponse.class},
        (p, m, a) -> switch (m.getName()) {
          case "setContentType" -> r.contentType = (String) a[0];
          case "containsHeader" -> r.headers.containsKey((String) a[0]);
          // addHeader and setHeader both put into the map, so a second add of a name replaces the
          // first value.
          case "addHeader", "setHeader" -> r.headers.put((String) a[0], (String) a[1]);
          case "getOutputStream" -> new ServletOutputStream() {
            public void write(int b) { r.out.write(b); }
          };
          // The writer and the output stream both write into the same r.out buffer.
          case "getWriter" -> new PrintWriter(r.out, true);
          default -> none(m.getReturnType());
        });
  }
}
