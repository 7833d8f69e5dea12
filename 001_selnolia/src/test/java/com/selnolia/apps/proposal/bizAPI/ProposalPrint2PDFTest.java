package com.selnolia.apps.proposal.bizAPI;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A proposal's XML printed to PDF through an XSL-FO stylesheet (public API; no page of the program calls it). */
public class ProposalPrint2PDFTest {

  @Test
  public void proposalXmlPrintsToPdf() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ProposalPrint2PDF().generateOutput(out, 42L, "<RdProposal><Name>Q-1</Name></RdProposal>",
        getClass().getResource("/proposal/ProposalToFO.xsl").toString());
    assertTrue(out.toString("ISO-8859-1").startsWith("%PDF"));
  }
}
