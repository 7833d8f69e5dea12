<?xml version="1.0" encoding="UTF-8"?>
<!-- cXML 1.2 Index (catalog import) to a dXML 4.0 Catalog: each IndexItemAdd becomes a
     ProductUpdate that inserts the product or updates the fields it names. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>

  <xsl:template match="/">
    <dXML>
      <MessageHeader>
        <MessageType>Catalog</MessageType>
        <MessageVersion>4.0</MessageVersion>
        <MessageID><xsl:value-of select="/cXML/@payloadID"/></MessageID>
        <SessionID/>
      </MessageHeader>
      <Catalog>
        <CatalogHeader>
          <Description>cXML Index</Description>
          <DefaultSettings>
            <Language><xsl:value-of select="/cXML/@xml:lang"/></Language>
          </DefaultSettings>
          <Supplier>
            <xsl:for-each select="/cXML/Index/SupplierID">
              <SupplierID Domain="{@domain}"><xsl:value-of select="."/></SupplierID>
            </xsl:for-each>
          </Supplier>
        </CatalogHeader>
        <CatalogItems>
          <xsl:apply-templates select="/cXML/Index/IndexItem/IndexItemAdd"/>
        </CatalogItems>
      </Catalog>
    </dXML>
  </xsl:template>

  <xsl:template match="IndexItemAdd">
    <ProductUpdate Action="IncUpdateOrInsert">
      <ProductID ManufacturerName="{ItemDetail/ManufacturerName}" ManufacturerSKU="{ItemDetail/ManufacturerPartID}"><xsl:value-of select="ItemID/SupplierPartID"/></ProductID>
      <xsl:if test="ItemDetail/Description/ShortName">
        <Name><xsl:value-of select="ItemDetail/Description/ShortName"/></Name>
      </xsl:if>
      <Description><xsl:value-of select="normalize-space(ItemDetail/Description/text())"/></Description>
      <UnitOfMeasure><xsl:value-of select="ItemDetail/UnitOfMeasure"/></UnitOfMeasure>
      <LeadTime><xsl:value-of select="IndexItemDetail/LeadTime"/></LeadTime>
      <UnitPrice Currency="{ItemDetail/UnitPrice/Money/@currency}"><xsl:value-of select="ItemDetail/UnitPrice/Money"/></UnitPrice>
    </ProductUpdate>
  </xsl:template>
</xsl:stylesheet>
