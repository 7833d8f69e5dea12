<%-- Service contract picks from an order's configuration (LaunchModel). --%>
<html><body><p>Model <%= request.getAttribute("maintModelName") %>, state <%= request.getAttribute("stateFlag") %></p>
<pre id="MaintConfigXML"><%= request.getAttribute("MaintConfigXML") == null ? "" : request.getAttribute("MaintConfigXML").toString().replace("<", "&lt;") %></pre>
</body></html>
