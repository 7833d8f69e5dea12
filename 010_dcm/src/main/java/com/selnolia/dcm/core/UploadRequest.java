/*
 * Parses the whole multipart body once, in the constructor, into one ordered map of name to value
 * arrays. The body's parts are added first and the container's own parameters after them. Every
 * getter answers only from that map.
 */
package com.selnolia.dcm.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart form post (a browser's file upload), read by commons-fileupload: its fields are
 * parameters beside those of the query string. Each file is kept in FileUploadCache; its upload id
 * is the parameter UploadedFileID, which the controllers read, and the file's name the parameter
 * of its field.
 */
class UploadRequest extends HttpServletRequestWrapper {

  private final Map m_parameters = new LinkedHashMap();

  UploadRequest(HttpServletRequest request) throws IOException, ControllerException {
    super(request);
    // Form fields are decoded with the request's declared charset, or with UTF-8 when it declares
    // none.
    String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
    try {
      for (Iterator it = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator(); it.hasNext(); ) {
        FileItem item = (FileItem) it.next();
        if (item.isFormField()) {
          add(item.getFieldName(), item.getString(encoding));
        } else if (item.getName() != null && item.getName().length() > 0) {
          // getSession(true) creates a session when there is none, so the saved file is always
          // tied to a session id. Each file adds one more UploadedFileID value, so with two files
          // getParameterValues returns both ids in body order and getParameter returns the first.
          add(FileUploadCache.UPLOADED_FILE_ID, FileUploadCache.save(item.getInputStream(), request.getSession(true).getId()));
          add(item.getFieldName(), item.getName());
        }
        // Runs for every part, including a file part skipped for having no name, after its content
        // has been read or saved.
        item.delete();
      }
    } catch (FileUploadException e) {
      throw new ControllerException("The upload could not be read", e);
    }
    // These come after the body's parts, so for a name present in both, the body's value is at
    // index 0 and getParameter returns it.
    for (Iterator it = request.getParameterMap().entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String[] values = (String[]) entry.getValue();
      for (int i = 0; i < values.length; i++) {
        add((String) entry.getKey(), values[i]);
      }
    }
  }

  /**
   * Grows the array by one and puts the value last; add("a","x") then add("a","y") leaves
   * ["x","y"].
   */
  private void add(String name, String value) {
    String[] old = (String[]) m_parameters.get(name);
    String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
    values[values.length - 1] = value;
    m_parameters.put(name, values);
  }

  public String getParameter(String name) {
    String[] values = (String[]) m_parameters.get(name);
    // Null for an unknown name; otherwise the first value added.
    return values == null ? null : values[0];
  }

  public String[] getParameterValues(String name) {
    return (String[]) m_parameters.get(name);
  }

  public Enumeration getParameterNames() {
    return Collections.enumeration(m_parameters.keySet());
  }

  public Map getParameterMap() {
    // A read-only view; the value arrays in it are the stored ones.
    return Collections.unmodifiableMap(m_parameters);
  }
}
