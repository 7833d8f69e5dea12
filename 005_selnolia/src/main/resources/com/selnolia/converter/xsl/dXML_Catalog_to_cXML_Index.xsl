<?xml version="1.0" encoding="UTF-8"?>
<!-- dXML 4.0 Catalog (catalog export) to a cXML 1.2 Index. Parameter indexswitch is the export
     type: "punchout" gives IndexItemPunchout entries that lead to the supplier's URL, any other
     value IndexItemAdd entries with price and unit. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:param name="indexswitch"/>

  <xsl:variable name="header" select="/dXML/Catalog/CatalogHeader"/>
  <xsl:variable name="lang" select="$header/DefaultSettings/Language"/>

  <xsl:template match="/">
    <cXML version="1.2.014" payloadID="{/dXML/MessageHeader/MessageID}" xml:lang="{$lang}">
      <Index>
        <xsl:for-each select="$header/Supplier/SupplierID">
          <SupplierID domain="{@Domain}"><xsl:value-of select="."/></SupplierID>
        </xsl:for-each>
        <IndexItem>
          <xsl:apply-templates select="/dXML/Catalog/CatalogItems/*[ProductID]"/>
        </IndexItem>
      </Index>
    </cXML>
  </xsl:template>

  <xsl:template match="*">
    <xsl:choose>
      <xsl:when test="$indexswitch = 'punchout'">
        <IndexItemPunchout>
          <ItemID><SupplierPartID><xsl:value-of select="ProductID"/></SupplierPartID></ItemID>
          <PunchoutDetail>
            <xsl:call-template name="description"/>
            <URL><xsl:value-of select="$header/Supplier/URL"/></URL>
            <xsl:call-template name="classification"/>
          </PunchoutDetail>
        </IndexItemPunchout>
      </xsl:when>
      <xsl:otherwise>
        <IndexItemAdd>
          <ItemID><SupplierPartID><xsl:value-of select="ProductID"/></SupplierPartID></ItemID>
          <ItemDetail>
            <UnitPrice><Money currency="{UnitPrice/@Currency}"><xsl:value-of select="UnitPrice"/></Money></UnitPrice>
            <xsl:call-template name="description"/>
            <UnitOfMeasure><xsl:value-of select="UnitOfMeasure"/></UnitOfMeasure>
            <xsl:call-template name="classification"/>
            <ManufacturerPartID><xsl:value-of select="ProductID/@ManufacturerSKU"/></ManufacturerPartID>
            <ManufacturerName><xsl:value-of select="ProductID/@ManufacturerName"/></ManufacturerName>
          </ItemDetail>
          <IndexItemDetail><LeadTime><xsl:value-of select="LeadTime"/></LeadTime></IndexItemDetail>
        </IndexItemAdd>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="description">
    <Description xml:lang="{$lang}"><xsl:value-of select="Description"/><ShortName><xsl:value-of select="Name"/></ShortName></Description>
  </xsl:template>

  <xsl:template name="classification">
    <Classification domain="Category"><xsl:value-of select="Path"/></Classification>
  </xsl:template>
</xsl:stylesheet>
