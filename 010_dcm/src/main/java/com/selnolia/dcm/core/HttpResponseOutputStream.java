/*
 * Adapts a servlet response to a plain OutputStream for an application object and keeps the front
 * servlet for callers that need it.
 */
package com.selnolia.dcm.core;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Output of an application object: writes to the response's output stream, opened on first
 * write, and carries the front servlet serving the request.
 */
public class HttpResponseOutputStream extends OutputStream {

  protected HttpServletResponse m_response;

  protected Listener m_listener;

  private OutputStream m_out = null;

  public HttpResponseOutputStream(HttpServletResponse response) {
    this(response, Listener.getInstance());
  }

  public HttpResponseOutputStream(HttpServletResponse response, Listener listener) {
    m_response = response;
    m_listener = listener;
  }

  public Listener getListener() {
    return m_listener;
  }

  /**
   * The servlet stream is fetched once and reused; with a null response each write fails with an
   * IOException.
   */
  private OutputStream out() throws IOException {
    if (m_out == null) {
      if (m_response == null) {
        throw new IOException("No response to write to");
      }
      m_out = m_response.getOutputStream();
    }
    return m_out;
  }

  public void write(int b) throws IOException {
    out().write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out().write(b, off, len);
  }

  /**
   * Before any write no stream exists, so flush does nothing and does not open the response
   * stream.
   */
  public void flush() throws IOException {
    if (m_out != null) {
      m_out.flush();
    }
  }
}
