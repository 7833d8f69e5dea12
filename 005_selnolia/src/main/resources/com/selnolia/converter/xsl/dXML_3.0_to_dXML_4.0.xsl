<?xml version="1.0" encoding="UTF-8"?>
<!-- dXML 3.0 message (LeadCreateListRequest from the lead upload) to dXML 4.0: the message is
     copied as it is and its header names version 4.0. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="/dXML/MessageHeader/MessageVersion">
    <MessageVersion>4.0</MessageVersion>
  </xsl:template>
</xsl:stylesheet>
