package com.selnolia.dcm.messaging.soap;

import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.msgService.RequestMessage;
import com.selnolia.api.msgService.SoapObject;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.dcm.bizlet.ParameterAccessor;
import com.selnolia.dcm.messaging.XMLRequest;
import com.selnolia.dcm.messaging.XMLResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Writes SOAP responses and failure replies; the SOAP version comes from the request given to
 * setRequest.
 */
public class SoapResponse extends XMLResponse
{
  Logger             log                = Logger.getLogger(SoapResponse.class);
  SoapRequest        m_request          = null;
  String SOAP_11_CONTENT_TYPE = "text/xml; charset=utf-8";
  String SOAP_12_CONTENT_TYPE = "application/soap+xml; charset=utf-8";
  /**
   * Set by setRequest from a SoapRequest, or by setSoapVersion. Any value other than "1.1"
   * selects the SOAP 1.2 content type.
   */
  private String     m_soapVersion      = null;

  public SoapResponse(HttpServletResponse response)
  {
    super(response);
    
    // Placeholder generator with no category; setRequest replaces it with one built from the
    // request's category.
    responseGenerator = new SoapResponseGenerator();
  }

  /**
   * setRequest must run first, because m_soapVersion is compared here.
   */
  public void generateResponse(ParameterAccessor parameterAccessor, String messageDTD)
      throws ICCException, IOException, SelnoliaException
  {
      Document respMsg = getResponseGenerator().generateResponse(getSelnoliaMessageType(), parameterAccessor);

      SoapObject soapObj = null;
      soapObj = new SoapObject(respMsg);
      soapObj.setSoapVersion(m_soapVersion);
      
      // Content type depends on the SOAP version (1.1 or 1.2)
      if ( m_soapVersion.equals("1.1") ) {
        setContentType(SOAP_11_CONTENT_TYPE);
      } else {
        setContentType(SOAP_12_CONTENT_TYPE);
      }

      if ( log.isDebugEnabled() ) { log.debug("SOAP Response Message:\n" + soapObj.getEnvelope().toString()); }
      // UTF8 encoding matches the charset=utf-8 declared in both content types. The writer buffers
      // and is never closed, so the flush below is what sends the body.
      OutputStreamWriter out = new OutputStreamWriter(getOutputStream(), "UTF8");
      try {
        soapObj.marshal(out);
      } catch ( Exception ee ) {
        // Any marshalling failure is reported as a plain SelnoliaException.
        throw new SelnoliaException();
      }
      out.flush();
  }

  /**
   * The generator writes the error into memory, and it is parsed back into a DOM so it can be
   * wrapped in a SOAP envelope. Every failure here is caught and only printed, so nothing
   * propagates to the caller.
   */
  public void sendProcessingFailureReply(long statusCode, Throwable t)
      throws ICCException, IOException
  {
    Document errMsg = null;
    try
    {
      ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
      getResponseGenerator().sendProcessingFailureReply(statusCode, t, tempOut);
      ByteArrayInputStream errStream = new ByteArrayInputStream(tempOut.toByteArray());

      XMLParser parser = new XMLParser();

      errMsg = parser.parse(errStream);
      SoapObject soapErr = new SoapObject(errMsg);
      soapErr.setSoapVersion(m_soapVersion);
      
      if ( m_soapVersion.equals("1.1") ) {
        setContentType(SOAP_11_CONTENT_TYPE);
      } else {
        setContentType(SOAP_12_CONTENT_TYPE);
      }
      
      if (log.isDebugEnabled())  { log.debug("SOAP Error Message:\n" + soapErr.getEnvelope().toString());}
      OutputStreamWriter out = new OutputStreamWriter(getOutputStream(), "UTF8");
      soapErr.marshal(out);
      out.flush();
    }
    catch (Throwable tt)
    {
      tt.printStackTrace();
    }
  }
  
  public void setRequest( XMLRequest request )
  {
    // xrequest must be set before the generator is built from its message category.
    this.xrequest = request;
    // The other message types set the message type. Since SOAP
    // is multi purpose, this type is known only for the request.
    // Hence, the ResponseGenerator for Soap is created here,
    // set it to be session keep alive, if needed.
    this.responseGenerator = new SoapResponseGenerator ( xrequest.getMessageCategory() );
    RequestMessage reqMsg = xrequest.getRequestMessage();
    if ( reqMsg != null ) {
      MessageHeader mh = reqMsg.getMessageHeader();
      if ( mh != null ) {
        // If request is set to keep the session alive, let the response tell the
        // client that it is keeping this connection alive.
        ( ( SoapResponseGenerator ) responseGenerator ).setSessionKeepAlive( mh.isSessionKeepAlive() );
      }
    }

    // The version of soap is derived from the request object. The request
    // object needs to be a SoapRequest object;
    if ( xrequest instanceof SoapRequest ) {
      // Only a SoapRequest supplies a version. For other requests m_soapVersion keeps its earlier
      // value, null on a new response, and that value is passed to the generator.
      m_soapVersion = ( (SoapRequest) xrequest ).getSoapVersion();
    }
    ((SoapResponseGenerator)responseGenerator).setSoapVersion( m_soapVersion );
    if ( log.isDebugEnabled() ) {
      log.debug( "Response Soap version = " + m_soapVersion );
    }
  }

  public String getSoapVersion()
  {
    return m_soapVersion;
  }

  /**
   * The version for a reply without a request, when the envelope could not be read.
   */
  public void setSoapVersion(String soapVersion)
  {
    m_soapVersion = soapVersion;
  }

}
