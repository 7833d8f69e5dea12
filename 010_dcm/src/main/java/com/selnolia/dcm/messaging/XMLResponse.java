package com.selnolia.dcm.messaging;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.dcm.bizlet.ParameterAccessor;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A response that answers an XML request with an XML reply message.
 */
public class XMLResponse extends SelnoliaResponse {

  protected XMLResponseGenerator responseGenerator;

  protected XMLRequest xrequest = null;

  public XMLResponse(HttpServletResponse response) {
    super(response);
    responseGenerator = new XMLResponseGenerator(MessagingHelper.getNativeMessageCategory());
  }

  public XMLResponseGenerator getResponseGenerator() {
    return responseGenerator;
  }

  public void setRequest(XMLRequest request) {
    this.xrequest = request;
  }

  /**
   * The message type of the reply: the request's with "Request" turned into "Response"
   * ("CatalogRequest" -> "CatalogResponse"), else the request's followed by "Response".
   */
  public String getSelnoliaMessageType() {
    String mt = xrequest == null ? null : xrequest.getMessageType();
    if (mt == null) {
      return "Response";
    }
    return mt.endsWith("Request") ? mt.substring(0, mt.length() - "Request".length()) + "Response" : mt + "Response";
  }

  /**
   * Writes the reply carrying the parameters.
   *
   * @param messageDTD the DTD to name in the reply's DOCTYPE, or null
   */
  public void generateResponse(ParameterAccessor parameterAccessor, String messageDTD)
      throws ICCException, IOException, SelnoliaException {
    Document reply = getResponseGenerator().generateResponse(getSelnoliaMessageType(), parameterAccessor);
    setContentType(LocalPost.XML_CONTENT_TYPE + "; charset=UTF-8");
    XMLMessages.write(reply, getOutputStream(), messageDTD);
    getOutputStream().flush();
  }

  public void sendProcessingFailureReply(long statusCode, Throwable t) throws ICCException, IOException {
    setContentType(LocalPost.XML_CONTENT_TYPE + "; charset=UTF-8");
    getResponseGenerator().sendProcessingFailureReply(statusCode, t, getOutputStream());
  }
}
