<%-- The default configuration settings were saved (usage 11). --%>
<html><body><p>Defaults saved.</p></body></html>
