package com.selnolia.apps.proposal.bizAPI;

import com.selnolia.api.apps.proposal.IProposalPrint2Type;
import com.selnolia.api.exception.ICCException;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProposalPrint2PDF implements IProposalPrint2Type {
  private static final Logger log = LogManager.getLogger(ProposalPrint2PDF.class );


  /**
   * Print the proposal into PDF and this function
   * will be overwritten to generate other print out
   * @param out OutputStream the PDF is written to
   * @param proposalKey Long proposal key
   * @param xml String RD_PROPOSAL XML
   * @param style String stylesheet location
   * @throws ICCException
   */
  public OutputStream generateOutput(OutputStream out, Long proposalKey,String xml, String style) throws ICCException {
    log.info("Proposal to PDF Generator: execute." + new Date());
    // Built from the prefix and the key, so key 42 gives "Proposal42.pdf". A null proposalKey
    // throws NullPointerException here, before any rendering starts.
    String pdfFile = m_prefix+proposalKey.toString()+".pdf";
    try {
      //create the transformer
      TransformerFactory factory = TransformerFactory.newInstance();
      // The stylesheet is compiled again on every call. A missing or invalid style fails here with
      // a TransformerException, which reaches the caller as ICCException.
      Templates xslT = factory.newTemplates(new StreamSource(style));

      Driver driver = new Driver();
      org.apache.avalon.framework.logger.Logger logger = new org.apache.avalon.framework.logger.ConsoleLogger(org.apache.avalon.framework.logger.ConsoleLogger.LEVEL_INFO);
      driver.setLogger(logger);
      driver.setRenderer(Driver.RENDER_PDF);
      driver.setOutputStream(out);;
      // The XSLT result feeds FOP's SAX handler directly, so the stylesheet must emit XSL-FO. The
      // PDF is written into out while the transform runs.
      Result res = new SAXResult(driver.getContentHandler());
      //call transform
      StringReader reader = new StringReader(xml);
      Source src = new StreamSource(reader);
      Transformer transformer = xslT.newTransformer();
      transformer.transform(src, res);
    } catch (TransformerException e)  {
      throw new ICCException(e);
    }
    // Returns the caller's own stream. It is neither flushed nor closed here.
    return out;
  }

  /**
   * Subclasses can set this to change the start of the generated file name.
   */
  protected String m_prefix = "Proposal";

}
