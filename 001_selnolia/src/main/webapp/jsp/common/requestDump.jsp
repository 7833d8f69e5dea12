<%@ page import="java.util.*, java.lang.reflect.*" %>
<%-- prints the request attributes a controller set (the plainest form of its
     page). Lists (anything with getIterator()/iterator()) print one row per element, beans print their
     no-argument getters. --%>
<%!
  static String esc(Object o) {
    if (o == null) return "";
    String s = String.valueOf(o);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;"); else if (c == '&') b.append("&amp;"); else b.append(c);
    }
    return b.toString();
  }
  static Iterator rows(Object o) {
    if (o instanceof Collection) return ((Collection) o).iterator();
    if (o instanceof Map) return ((Map) o).entrySet().iterator();
    if (o instanceof Object[]) return Arrays.asList((Object[]) o).iterator();
    if (o == null || o instanceof String || o instanceof Number) return null;
    String[] names = { "getIterator", "iterator" };
    for (int i = 0; i < names.length; i++) {
      try {
        Method m = o.getClass().getMethod(names[i], new Class[0]);
        Object it = m.invoke(o, new Object[0]);
        if (it instanceof Iterator) return (Iterator) it;
      } catch (Exception e) { }
    }
    return null;
  }
  static String bean(Object o) {
    if (o == null) return "";
    if (!o.getClass().getName().startsWith("com.selnolia.")) return esc(o);
    StringBuffer b = new StringBuffer();
    Method[] ms = o.getClass().getMethods();
    TreeMap props = new TreeMap();
    for (int i = 0; i < ms.length; i++) {
      Method m = ms[i];
      String n = m.getName();
      if (m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class) continue;
      if (!(n.startsWith("get") || n.startsWith("is")) || n.equals("getClass") || n.endsWith("Iterator")) continue;
      Class r = m.getReturnType();
      if (!(r.isPrimitive() || r == String.class || Number.class.isAssignableFrom(r) || r == Boolean.class
          || java.util.Date.class.isAssignableFrom(r))) continue;
      try { props.put(n.startsWith("get") ? n.substring(3) : n.substring(2), m.invoke(o, new Object[0])); } catch (Exception e) { }
    }
    if (props.isEmpty()) return esc(o);
    for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      b.append(esc(e.getKey())).append('=').append(esc(e.getValue())).append(it.hasNext() ? ", " : "");
    }
    return b.toString();
  }
%>
<table border="1">
<% for (Enumeration en = request.getAttributeNames(); en.hasMoreElements();) {
     String name = (String) en.nextElement();
     if (name.startsWith("javax.") || name.startsWith("jakarta.") || name.startsWith("org.apache.")) continue;
     Object value = request.getAttribute(name);
     Iterator it = rows(value); %>
  <tr><th valign="top" id="attr_<%= esc(name) %>"><%= esc(name) %></th><td>
  <% if (it == null) { %><%= bean(value) %><% } else { int n = 0; %>
    <ol><% while (it.hasNext()) { n++; %><li><%= bean(it.next()) %></li><% } %></ol>
    <span class="rowCount"><%= n %> rows</span>
  <% } %>
  </td></tr>
<% } %>
</table>
