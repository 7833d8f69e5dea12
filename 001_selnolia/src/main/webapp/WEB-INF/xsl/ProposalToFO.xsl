<?xml version="1.0" encoding="UTF-8"?>
<!-- the print of a proposal (page ProposalPrint, ProposalPrint2PDF): the proposal's XML
     (Proposal and its lines) as XSL-FO pages: name, key, expiry date, then one row per line. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:template match="/Proposal">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt">Proposal <xsl:value-of select="Name"/></fo:block>
          <fo:block>Number <xsl:value-of select="ShoppingCartKey"/>, valid until <xsl:value-of select="ExpiryDate"/></fo:block>
          <xsl:for-each select="LineItemList/LineItem">
            <fo:block><xsl:value-of select="SKU"/> quantity <xsl:value-of select="Quantity"/></fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
